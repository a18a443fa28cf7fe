/*
 * Holds one layout resource id as a compile-time constant.
 */
package app.core;

public final class LayoutIds {
    public static final int LAYOUT_ID = 2131558710;
}
