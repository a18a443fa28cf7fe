/*
 * Four drawable resource ids kept as named int constants.
 */
package app.core;

/** Drawable resource ids. */
public final class DrawableIds {
  public static final int CHECK_MARK_ICON = 2130837505;
  public static final int ERROR_ICON = 2130837522;
  public static final int INFO_ICON = 2130837506;
  public static final int WARNING_ICON = 2130837523;
}
