/*
 * Declares 22 named int constants with no behaviour. Every value is distinct, so each one maps
 * back to a single name. Most lie between 2131558401 and 2131558428; staticId is the only value
 * outside that range, and declaration order does not follow numeric order.
 */
package app.core;

public final class KeywordResourceIds {
    public static final int breakId = 2131558415;
    public static final int caseId = 2131558408;
    public static final int catchId = 2131558416;
    public static final int classId = 2131558417;
    public static final int constId = 2131558418;
    public static final int doId = 2131558401;
    public static final int elseId = 2131558412;
    public static final int finalId = 2131558419;
    public static final int forId = 2131558404;
    public static final int gotoId = 2131558413;
    public static final int ifId = 2131558403;
    public static final int importId = 2131558424;
    public static final int nativeId = 2131558425;
    public static final int newId = 2131558406;
    public static final int publicId = 2131558426;
    public static final int returnId = 2131558428;
    public static final int staticId = 2131558690;
    public static final int superId = 2131558420;
    public static final int thisId = 2131558414;
    public static final int throwId = 2131558422;
    public static final int tryId = 2131558407;
    public static final int whileId = 2131558423;
}
