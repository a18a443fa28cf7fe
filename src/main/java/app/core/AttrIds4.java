/*
 * Holds an attribute id array and int constants that give positions in it; for example
 * ITEM_SPACING = 11 selects the last of the array's entries, and NONE = 0 selects the first.
 */
package app.core;

/** Styleable attribute array and the indexes into it. */
public final class AttrIds4 {
  /**
   * Twelve entries, and each position from 0 to 11 is named by exactly one constant below, so
   * adding or reordering entries requires renumbering those constants.
   */
  public static final int[] ATTRS_LIST = new int[] {
    16842948,
    16842987,
    16842993,
    2130968956,
    2130968957,
    2130968958,
    2130968959,
    2130968960,
    2130969082,
    2130969312,
    2130969370,
    2130969376
  };
  public static final int COLUMNS = 4;
  public static final int ITEM_PADDING = 10;
  public static final int ITEM_SPACING = 11;
  public static final int MAX_WIDTH = 5;
  public static final int MIN_WIDTH = 6;
  public static final int MODE = 2;
  public static final int NONE = 0;
  public static final int ORIENTATION = 1;
  public static final int SHOW_DIVIDERS = 9;
  public static final int SIZE = 3;
  public static final int TEXT_STYLE = 8;
  public static final int TINT = 7;
}
