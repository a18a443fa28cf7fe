/*
 * Holds fixed integer data: named small values from 0 to 32, several of which share a value, and
 * four int arrays of large values, each sorted in ascending order. Nothing here computes anything;
 * every member is a static final constant.
 */
package app.core;

public final class AttributeIds {
    /**
     * Values repeat across names (abstractValue and classValue are both 10, doValue and ifValue
     * both 0), so a value cannot tell these names apart, and a switch using two of them as case
     * labels would not compile.
     */
    public static final int abstractValue = 10;
    public static final int breakValue = 8;
    public static final int caseValue = 4;
    public static final int catchValue = 9;
    public static final int classValue = 10;
    public static final int constValue = 11;
    public static final int continueValue = 13;
    public static final int defaultValue = 21;
    public static final int doValue = 0;
    public static final int elseValue = 5;
    public static final int extendsValue = 2;
    public static final int finalValue = 12;
    public static final int finallyValue = 6;
    public static final int forValue = 1;
    public static final int gotoValue = 6;
    public static final int ifValue = 0;
    public static final int implementsValue = 30;
    public static final int importValue = 9;
    public static final int instanceofValue = 31;
    public static final int interfaceValue = 24;
    public static final int nativeValue = 15;
    public static final int newValue = 2;
    public static final int packageValue = 8;
    public static final int privateValue = 9;
    public static final int protectedValue = 25;
    public static final int publicValue = 16;
    public static final int returnValue = 17;
    public static final int staticValue = 18;
    public static final int strictfpValue = 15;
    public static final int superValue = 4;
    public static final int switchValue = 19;
    public static final int synchronizedValue = 32;
    public static final int thisValue = 7;
    public static final int throwValue = 5;
    public static final int throwsValue = 20;
    public static final int transientValue = 26;
    public static final int tryValue = 3;
    public static final int volatileValue = 22;
    public static final int whileValue = 8;
    /**
     * One-entry array; its value also appears in allAttrs but not in longAttrs.
     */
    public static final int[] singleAttrs = {2130969311};
    /**
     * Thirteen ascending entries, each of which also appears in longAttrs.
     */
    public static final int[] shortAttrs = {2130968611, 2130968612, 2130968655, 2130968688, 2130969284, 2130969285, 2130969322,
            2130969323, 2130969324, 2130969325, 2130969326, 2130969521, 2130969540};
    /**
     * Twenty-four ascending entries; a few of them are not in allAttrs.
     */
    public static final int[] longAttrs = {2130968611, 2130968612, 2130968655, 2130968688, 2130968812, 2130968961, 2130969284,
            2130969285, 2130969310, 2130969313, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
            2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969358, 2130969497, 2130969521,
            2130969540};
    /**
     * Thirty-three ascending entries, so positions 0 to 32 cover every named value declared above.
     */
    public static final int[] allAttrs = {2130968611, 2130968612, 2130968639, 2130968655, 2130968688, 2130968812, 2130968882,
            2130968961, 2130969013, 2130969014, 2130969071, 2130969284, 2130969285, 2130969286, 2130969310,
            2130969311, 2130969313, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969351,
            2130969356, 2130969358, 2130969361, 2130969404, 2130969497, 2130969521, 2130969540, 2130969543,
            2130969544, 2130969545};
}
