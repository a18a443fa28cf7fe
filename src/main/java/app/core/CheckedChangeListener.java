/*
 * Listener given the CheckableView whose state changed and its new checked value.
 */
package app.core;

/**
 * Called when the checked state of a {@link CheckableView} changes.
 */
public interface CheckedChangeListener {
    void onCheckedChanged(CheckableView view, boolean isChecked);
}
