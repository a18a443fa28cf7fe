/*
 * Holds one compile-time int constant, which the compiler inlines wherever it is read.
 */
package app.core;

public final class LayoutIds3 {
    public static final int layoutId = 2130968813;
}
