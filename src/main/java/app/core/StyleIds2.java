package app.core;

/** Style resource ids. */
public final class StyleIds2  {
  /**
   * Must match the generated style resource id.
   */
  public static final int DEFAULT_STYLE = 2131820550;
}
