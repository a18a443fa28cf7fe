/*
 * Holds twelve int constants and three arrays of Android framework attribute ids, all assigned
 * once in the static initializer when the class is first loaded. Several constants share the same
 * value.
 */
package app.core;

public final class AttrIds2 {

  public static final int ATTR_ONE;
  public static final int ATTR_FIVE;
  public static final int ATTR_TWO;
  public static final int ATTR_THREE;
  public static final int ATTR_ZERO_A;
  public static final int ATTR_ZERO_B;
  public static final int ATTR_TWO_B;
  public static final int ATTR_ONE_B;
  public static final int ATTR_ONE_C;
  public static final int ATTR_THREE_B;
  public static final int ATTR_ZERO_C;
  public static final int ATTR_FOUR;
  public static final int[] ANIMATED_ATTRS;
  public static final int[] IDENTITY_ATTRS;
  public static final int[] IMAGE_ATTRS;
  
  static {
    ATTR_ONE = 1;
    ATTR_FIVE = 5;
    ATTR_TWO = 2;
    ATTR_THREE = 3;
    ATTR_ZERO_A = 0;
    ATTR_ZERO_B = 0;
    ATTR_TWO_B = 2;
    ATTR_ONE_B = 1;
    ATTR_ONE_C = 1;
    ATTR_THREE_B = 3;
    ATTR_ZERO_C = 0;
    ATTR_FOUR = 4;
    ANIMATED_ATTRS = (new int[] {
    android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding, android.R.attr.constantSize,
    android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration
    });
    // android.R.attr.drawable appears both here and in IMAGE_ATTRS, and each array keeps the order
    // written here.
    IDENTITY_ATTRS = (new int[] {
    android.R.attr.id, android.R.attr.drawable
    });
    IMAGE_ATTRS = (new int[] {
    android.R.attr.drawable, android.R.attr.toId, android.R.attr.fromId, android.R.attr.reversible
    });
  }
}
