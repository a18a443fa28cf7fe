/*
 * Pairs 31 keyword-named int constants with a 32-element attributeIds array. The constants take
 * every value from 0 to 31 except 12, so each one is in range as an index into that array.
 */
package app.core;

public final class TokenTypes {
  /**
   * keywordAbstract (30) and keywordContinue (31) take the two highest slots.
   */
  public static final int keywordAbstract = 30;

  public static final int keywordBreak = 9;

  public static final int keywordCase = 5;

  public static final int keywordCatch = 10;

  public static final int keywordClass = 11;

  public static final int keywordConst = 13;

  public static final int keywordContinue = 31;

  public static final int keywordDefault = 25;

  /**
   * The values do not follow name order: keywordDo is 0, keywordIf is 1, keywordFor is 2 and
   * keywordNew is 3.
   */
  public static final int keywordDo = 0;

  public static final int keywordElse = 6;

  public static final int keywordExtends = 26;

  public static final int keywordFinal = 14;

  public static final int keywordFinally = 27;

  public static final int keywordFor = 2;

  public static final int keywordGoto = 7;

  public static final int keywordIf = 1;

  public static final int keywordImport = 18;

  public static final int keywordNative = 19;

  public static final int keywordNew = 3;

  public static final int keywordPackage = 28;

  public static final int keywordPrivate = 29;

  public static final int keywordPublic = 20;

  public static final int keywordReturn = 21;

  public static final int keywordStatic = 22;

  public static final int keywordSuper = 15;

  public static final int keywordSwitch = 23;

  public static final int keywordThis = 8;

  public static final int keywordThrow = 16;

  public static final int keywordThrows = 24;

  public static final int keywordTry = 4;

  public static final int keywordWhile = 17;

  /**
   * Holds 32 consecutive ascending values, so attributeIds[keywordWhile] is attributeIds[17], the
   * eighteenth entry.
   */
  public static final int[] attributeIds = new int[] { 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968861, 2130968862 };
}
