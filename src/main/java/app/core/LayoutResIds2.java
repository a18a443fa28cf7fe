/*
 * Holds a single integer constant, LAYOUT_RES, with no other members.
 */
package app.core;

public final class LayoutResIds2 {

  public static final int LAYOUT_RES = 2131558562;
}
