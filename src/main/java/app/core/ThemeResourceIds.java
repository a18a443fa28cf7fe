/*
 * Two named int constants whose values differ by one, with no behaviour.
 */
package app.core;

public final class ThemeResourceIds {
    public static final int firstId = 2131231056;
    public static final int secondId = 2131231057;
}
