/*
 * Constants for two attribute id arrays and a sequence of style levels from 0 to 6; several names
 * share a value, for example STYLE_NONE and STYLE_NORMAL are both 0, and STYLE_SMALL and
 * STYLE_LARGE are both 1.
 */
package app.core;

public final class StyleIds {
    public static final int[] ATTRS_ALL = { 16842931, 2130969084, 2130969085, 2130969086, 2130969131, 2130969143, 2130969144 };
    public static final int[] ATTRS_PRIMARY = { 2130969074, 2130969389 };

    public static final int STYLE_NONE = 0;
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_SMALL = 1;
    public static final int STYLE_LARGE = 1;
    public static final int STYLE_MEDIUM = 2;
    public static final int STYLE_XLARGE = 3;
    public static final int STYLE_TINY = 4;
    public static final int STYLE_HUGE = 5;
    public static final int STYLE_MAX = 6;
}
