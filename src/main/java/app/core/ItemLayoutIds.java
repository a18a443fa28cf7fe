/*
 * Holds two integer layout identifiers, fixed once in a static initializer.
 */
package app.core;

public final class ItemLayoutIds {

    public static final int rowLayout;
    public static final int headerLayout;

    static {
        rowLayout = 2131558711;
        headerLayout = 2131558712;
    }
}
