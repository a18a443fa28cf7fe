/*
 * Holds two resource id integers under names, so callers refer to them by constant.
 */
package app.core;

// Resource ID constants.
public final class LayoutIds4 {
    public static final int layoutIdPrimary = 2131427336;
    public static final int layoutIdSecondary = 2131427337;
}
