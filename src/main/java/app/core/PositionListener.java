/*
 * Callbacks that hand over an x and y integer pair when an offset or a size changes.
 */
package app.core;

public interface PositionListener {
    void onOffsetChanged(int dx, int dy);

    void onSizeChanged(int dx, int dy);
}
