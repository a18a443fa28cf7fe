/*
 * Holds five constant int arrays and a set of named int constants; there is no behaviour, so
 * callers only read these values. Each array lists its values in ascending order, and 16843173
 * appears in both attrsGroup1 and attrsGroup5.
 */
package app.core;

public final class AttrIds3 {
    /**
     * The arrays run from two to twelve entries; attrsGroup4 has twelve, so valid indices into it
     * run from 0 to 11.
     */
    public static final int[] attrsGroup1 = new int[]{16843173, 16843551, 2130968620};
    public static final int[] attrsGroup2 = new int[]{2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992};
    public static final int[] attrsGroup3 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968985, 2130968993, 2130968994, 2130968995, 2130969539};
    public static final int[] attrsGroup4 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsGroup5 = new int[]{16843173, 16844052};
    /**
     * The named constants range from 0 to 11 and many share a value: breakValue, doValue,
     * newValue, publicValue and strictfpValue are all 0, for example. So a value cannot be mapped
     * back to a single name.
     */
    public static final int abstractValue = 10;
    public static final int breakValue = 0;
    public static final int caseValue = 2;
    public static final int catchValue = 1;
    public static final int classValue = 2;
    public static final int constValue = 3;
    public static final int continueValue = 11;
    public static final int defaultValue = 5;
    public static final int doValue = 0;
    public static final int elseValue = 3;
    public static final int extendsValue = 6;
    public static final int finalValue = 4;
    public static final int finallyValue = 7;
    public static final int forValue = 2;
    public static final int gotoValue = 4;
    public static final int ifValue = 1;
    public static final int importValue = 8;
    public static final int nativeValue = 9;
    public static final int newValue = 0;
    public static final int packageValue = 8;
    public static final int privateValue = 9;
    public static final int publicValue = 0;
    public static final int returnValue = 1;
    public static final int staticValue = 2;
    public static final int strictfpValue = 0;
    public static final int superValue = 5;
    public static final int switchValue = 3;
    public static final int thisValue = 5;
    public static final int throwValue = 6;
    public static final int throwsValue = 4;
    public static final int tryValue = 1;
    public static final int volatileValue = 1;
    public static final int whileValue = 7;
}
