/*
 * Groups int resource IDs as compile-time constants, one per field, each field named after a Java
 * keyword.
 */
package app.core;

public final class KeywordResIds {
    /**
     * A static final int set from a literal is inlined into the classes that use it, so changing a
     * value needs those classes to be recompiled.
     */
    public static final int breakRes = 0x7f130292;
    /**
     * All 23 values are distinct, so no two names share an ID.
     */
    public static final int caseRes = 0x7f13024d;
    public static final int catchRes = 0x7f130296;
    public static final int classRes = 0x7f130297;
    public static final int constRes = 0x7f130298;
    public static final int doRes = 0x7f13016d;
    public static final int elseRes = 0x7f13028e;
    public static final int finalRes = 0x7f1302a4;
    public static final int forRes = 0x7f1301ad;
    public static final int gotoRes = 0x7f130290;
    public static final int ifRes = 0x7f1301a3;
    public static final int importRes = 0x7f1302c5;
    public static final int nativeRes = 0x7f1302c6;
    public static final int newRes = 0x7f1301ae;
    public static final int publicRes = 0x7f1302cd;
    public static final int returnRes = 0x7f1302ce;
    public static final int staticRes = 0x7f130301;
    public static final int superRes = 0x7f1302ad;
    public static final int switchRes = 0x7f130306;
    public static final int thisRes = 0x7f130291;
    public static final int throwRes = 0x7f1302bf;
    public static final int tryRes = 0x7f1301db;
    public static final int whileRes = 0x7f1302bb;
}
