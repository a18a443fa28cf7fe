/*
 * Holds one integer resource identifier, assigned once when the class loads.
 */
package app.core;

public final class LayoutIds2 {
    public static final int layoutId;

    static {
        layoutId = 2130968710;
    }
}
