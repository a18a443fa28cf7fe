/*
 * Holds three compile-time int constants, which are inlined where used.
 */
package app.core;

public final class ViewIds3 {
    public static final int primaryViewId = 2131362267;
    public static final int secondaryViewId = 2131362886;
    public static final int tertiaryViewId = 2131362337;
}
