/*
 * Holds twelve int constants named after Java keywords. As compile-time constants, their values
 * are copied into the code that reads them, so changing one requires rebuilding any dependent
 * code.
 */
package app.core;

public final class StyleIds3 {
  public static final int styleBreak = 2131886292;

  public static final int styleCase = 2131886280;

  public static final int styleCatch = 2131886293;

  public static final int styleClass = 2131886294;

  public static final int styleDo = 2131886173;

  public static final int styleElse = 2131886281;

  public static final int styleFor = 2131886277;

  public static final int styleGoto = 2131886282;

  public static final int styleIf = 2131886194;

  public static final int styleNew = 2131886278;

  public static final int styleThis = 2131886283;

  public static final int styleTry = 2131886279;
}
