/*
 * Holds fifty-one named int constants and nothing else; every value is distinct, and the numbering
 * of the names doesn't follow the order of the values.
 */
package app.core;

/**
 * As static final ints set from literals these are compile-time constants: classes that read them
 * copy the value into their own bytecode, so changing a value here requires recompiling those
 * classes too.
 */
public final class ResourceIds11 {
    public static final int resId01 = 2131165603;

    public static final int resId02 = 2131165546;

    public static final int resId03 = 2131165527;

    public static final int resId04 = 2131165502;

    public static final int resId05 = 2131165477;

    public static final int resId06 = 2131165331;

    public static final int resId07 = 2131165324;

    /**
     * resId08, resId09 and resId10 hold three consecutive values, and resId39 and resId40 are
     * adjacent as well, but most neighbours by name are far apart in value, so no step arithmetic
     * between names holds.
     */
    public static final int resId08 = 2131165405;

    public static final int resId09 = 2131165406;

    public static final int resId10 = 2131165407;

    public static final int resId11 = 2131165478;

    public static final int resId12 = 2131165438;

    public static final int resId13 = 2131165285;

    public static final int resId14 = 2131165581;

    public static final int resId15 = 2131165325;

    public static final int resId16 = 2131165439;

    public static final int resId17 = 2131165419;

    public static final int resId18 = 2131165440;

    public static final int resId19 = 2131165525;

    public static final int resId20 = 2131165304;

    public static final int resId21 = 2131165602;

    public static final int resId22 = 2131165593;

    public static final int resId23 = 2131165328;

    public static final int resId24 = 2131165300;

    public static final int resId25 = 2131165499;

    public static final int resId26 = 2131165423;

    public static final int resId27 = 2131165500;

    public static final int resId28 = 2131165485;

    public static final int resId29 = 2131165558;

    public static final int resId30 = 2131165604;

    public static final int resId31 = 2131165424;

    public static final int resId32 = 2131165305;

    public static final int resId33 = 2131165524;

    public static final int resId34 = 2131165444;

    public static final int resId35 = 2131165446;

    public static final int resId36 = 2131165486;

    public static final int resId37 = 2131165425;

    public static final int resId38 = 2131165601;

    public static final int resId39 = 2131165426;

    public static final int resId40 = 2131165427;

    public static final int resId41 = 2131165480;

    public static final int resId42 = 2131165420;

    public static final int resId43 = 2131165428;

    public static final int resId44 = 2131165501;

    public static final int resId45 = 2131165330;

    public static final int resId46 = 2131165421;

    public static final int resId47 = 2131165437;

    public static final int resId48 = 2131165498;

    public static final int resId49 = 2131165310;

    public static final int resId50 = 2131165484;

    /**
     * Values run from 2131165285 to 2131165604 in no name order, so a name's number gives no hint
     * of where its value falls.
     */
    public static final int resId51 = 2131165422;
}
