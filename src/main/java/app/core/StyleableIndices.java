/*
 * Holds an attribute array and positions into it. Each Index constant selects one entry of
 * styleableAttrs: attr0101013fIndex = 0 picks the first value and attr7f0400e8Index = 12 picks the
 * last.
 */
package app.core;

public final class StyleableIndices {
    public static final int attr7f0400e3Index = 9;
    public static final int attr7f040083Index = 5;
    public static final int attr7f0400e5Index = 10;
    public static final int attr7f0400e6Index = 11;
    public static final int attr7f0400e8Index = 12;
    public static final int attr0101013fIndex = 0;
    public static final int attr7f040084Index = 6;
    public static final int attr7f04007fIndex = 2;
    public static final int attr7f040085Index = 7;
    public static final int attr01010140Index = 1;

    /**
     * Has thirteen entries, and the thirteen Index constants cover positions 0 through 12 exactly
     * once, so reordering this array requires renumbering them.
     */
    public static final int[] styleableAttrs = {
            16843071, 16843072, 2130968703, 2130968704, 2130968705,
            2130968707, 2130968708, 2130968709, 2130968802, 2130968803,
            2130968805, 2130968806, 2130968808
    };

    public static final int attr7f040080Index = 3;
    public static final int attr7f0400e2Index = 8;
    public static final int attr7f040081Index = 4;
}
