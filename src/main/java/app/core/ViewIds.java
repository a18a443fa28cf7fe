/*
 * Holds a fixed set of named integer constants and nothing else. Each is a compile-time static
 * final int, so code that reads one gets the value inlined at compile time.
 */
package app.core;

/**
 * Every value here is distinct, so any constant can be told apart from the others by value alone.
 * Changing a value reaches only code compiled after the change, because earlier callers keep their
 * inlined copies.
 */
public final class ViewIds {
    public static final int res7f0d00df = 2131558623;
    public static final int res7f0d0095 = 2131558549;
    public static final int res7f0d00e0 = 2131558624;
    public static final int res7f0d00e2 = 2131558626;
    public static final int res7f0d00e3 = 2131558627;
    public static final int res7f0d008a = 2131558538;
    public static final int res7f0d0096 = 2131558550;
    public static final int res7f0d00e4 = 2131558628;
    public static final int res7f0d008c = 2131558540;
    public static final int res7f0d0097 = 2131558551;
    public static final int res7f0d008b = 2131558539;
    public static final int res7f0d00f4 = 2131558644;
    public static final int res7f0d00f7 = 2131558647;
    public static final int res7f0d008d = 2131558541;
    public static final int res7f0d00f8 = 2131558648;
    public static final int res7f0d00f9 = 2131558649;
    public static final int res7f0d00fa = 2131558650;
    public static final int res7f0d00ef = 2131558639;
    public static final int res7f0d00fc = 2131558652;
    public static final int res7f0d00de = 2131558622;
    public static final int res7f0d00f0 = 2131558640;
    public static final int res7f0d00fd = 2131558653;
    public static final int res7f0d008e = 2131558542;
    public static final int res7f0d00f2 = 2131558642;
}
