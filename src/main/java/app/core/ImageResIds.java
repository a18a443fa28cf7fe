/*
 * Holds a single integer constant, ICON_RES, with no other members.
 */
package app.core;

public final class ImageResIds {

  public static final int ICON_RES = 2131165270;
}
