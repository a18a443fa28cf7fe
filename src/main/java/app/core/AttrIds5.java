/*
 * Pairs three int arrays with named positions into them, so a caller reads an entry by constant
 * instead of a bare index.
 */
package app.core;

// Attribute ID arrays and the indices into them.
public final class AttrIds5 {
    public static final int singleAttrIndex0 = 0;
    public static final int fiveAttrsIndex1 = 1;
    public static final int fourAttrsIndex0 = 0;
    public static final int fiveAttrsIndex2 = 2;
    public static final int fourAttrsIndex2 = 2;
    public static final int fiveAttrsIndex3 = 3;
    public static final int fourAttrsIndex1 = 1;
    public static final int fourAttrsIndex3 = 3;
    public static final int fiveAttrsIndex4 = 4;
    public static final int fiveAttrsIndex0 = 0;

    /**
     * Each index constant matches a slot: fourAttrsIndex0 to 3 cover these four, fiveAttrsIndex0
     * to 4 the five in fiveAttrs, singleAttrIndex0 the one in singleAttr; final fixes only the
     * reference, so entries stay writable.
     */
    public static final int[] fourAttrs = new int[]{2130969570, 2130969571, 2130969573, 2130969576};
    public static final int[] fiveAttrs = new int[]{2130969572, 2130969574, 2130969577, 2130969578, 2130969579};
    public static final int[] singleAttr = new int[]{2130969575};
}
