/*
 * Holds ten named integer ids as static final fields set once in the static initializer. Because
 * they are assigned there and not in their declarations, they are not compile-time constants:
 * other classes read them at run time and cannot use them as switch case labels.
 */
package app.core;

public final class ResourceIds9 {
    public static final int resourceIdBreak;
    public static final int resourceIdCase;
    public static final int resourceIdDo;
    public static final int resourceIdElse;
    public static final int resourceIdFor;
    public static final int resourceIdGoto;
    public static final int resourceIdIf;
    public static final int resourceIdNew;
    public static final int resourceIdThis;
    public static final int resourceIdTry;

    static {
        resourceIdBreak = 2131099935;
        resourceIdCase = 2131099881;
        resourceIdDo = 2131099776;
        resourceIdElse = 2131099912;
        resourceIdFor = 2131099781;
        resourceIdGoto = 2131099931;
        resourceIdIf = 2131099780;
        resourceIdNew = 2131099782;
        resourceIdThis = 2131099932;
        resourceIdTry = 2131099783;
    }
}
