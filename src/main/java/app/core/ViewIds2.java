/*
 * View resource id constants, kept as named ints so code can refer to a name rather than a literal
 * number.
 */
package app.core;

/** View resource ids. */
public final class ViewIds2 {
  public static final int BUTTON_VIEW = 2131231277;
  public static final int CONTAINER_VIEW = 2131231279;
  public static final int DIVIDER_VIEW = 2131231296;
  public static final int ICON_VIEW = 2131230963;
  public static final int PROGRESS_VIEW = 2131231297;
  public static final int SUBTITLE_VIEW = 2131231305;
  public static final int TITLE_VIEW = 2131231299;

}
