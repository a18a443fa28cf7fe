/*
 * Holds a single layout resource id as an integer constant.
 */
package app.core;

public final class LayoutResIds {
    public static final int layoutId = 2131099796;
}
