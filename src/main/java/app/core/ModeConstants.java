/*
 * Holds one compile-time int constant, MODE, which the compiler inlines at each use.
 */
package app.core;

public final class ModeConstants {
    public static final int MODE = 2;
}
