/*
 * Holds fixed lookup data with no behaviour: 302 int constants, ATTR_1 to ATTR_302, whose values
 * run from 0 to 62, and 35 int arrays, ATTR_IDS_1 to ATTR_IDS_35. The constant values are small
 * enough to act as positions into the arrays. The largest value, 62, is exactly the last position
 * of the longest array, ATTR_IDS_34. Nothing here records which constant goes with which array, so
 * that pairing lives wholly with the code that reads them. There are no methods, no mutable fields
 * of its own and no required call order; all values are fixed once the class is initialized.
 */
package app.core;

/**
 * Style attribute indices and the attribute id arrays they index into.
 */
public final class AttrIds {

  /**
   * Each constant is a static final int set from a literal, so it is a compile-time constant, and
   * Java copies its value into every class that uses it. After changing a value here, recompile
   * all users, or they keep the old number.
   */
  public static final int ATTR_1 = 8;
  /**
   * A value of 42 or more, like this 46, can only be a valid position in ATTR_IDS_34, the one
   * array with more than 42 entries. ATTR_IDS_5 comes next with 42 entries, so its positions stop
   * at 41.
   */
  public static final int ATTR_2 = 46;
  /**
   * Many names share one value; 34 of them are 0. A value therefore cannot tell the constants
   * apart, and two of them with equal values used as case labels in one switch would not compile.
   */
  public static final int ATTR_3 = 0;
  public static final int ATTR_4 = 5;
  public static final int ATTR_5 = 0;
  public static final int ATTR_6 = 9;
  public static final int ATTR_7 = 47;
  public static final int ATTR_8 = 1;
  public static final int ATTR_9 = 0;
  public static final int ATTR_10 = 4;
  public static final int ATTR_11 = 1;
  public static final int ATTR_12 = 0;
  public static final int ATTR_13 = 2;
  public static final int ATTR_14 = 10;
  public static final int ATTR_15 = 48;
  public static final int ATTR_16 = 2;
  public static final int ATTR_17 = 7;
  public static final int ATTR_18 = 0;
  public static final int ATTR_19 = 12;
  public static final int ATTR_20 = 49;
  public static final int ATTR_21 = 20;
  public static final int ATTR_22 = 1;
  public static final int ATTR_23 = 14;
  public static final int ATTR_24 = 50;
  public static final int ATTR_25 = 7;
  public static final int ATTR_26 = 23;
  public static final int ATTR_27 = 1;
  public static final int ATTR_28 = 0;
  public static final int ATTR_29 = 51;
  public static final int ATTR_30 = 0;
  public static final int ATTR_31 = 2;
  public static final int ATTR_32 = 0;
  public static final int ATTR_33 = 52;
  public static final int ATTR_34 = 1;
  public static final int ATTR_35 = 55;
  public static final int ATTR_36 = 2;
  public static final int ATTR_37 = 56;
  public static final int ATTR_38 = 1;
  public static final int ATTR_39 = 16;
  public static final int ATTR_40 = 3;
  public static final int ATTR_41 = 57;
  public static final int ATTR_42 = 2;
  public static final int ATTR_43 = 0;
  public static final int ATTR_44 = 0;
  public static final int ATTR_45 = 14;
  public static final int ATTR_46 = 4;
  public static final int ATTR_47 = 58;
  public static final int ATTR_48 = 40;
  public static final int ATTR_49 = 2;
  public static final int ATTR_50 = 5;
  public static final int ATTR_51 = 1;
  public static final int ATTR_52 = 5;
  public static final int ATTR_53 = 59;
  public static final int ATTR_54 = 5;
  public static final int ATTR_55 = 9;
  public static final int ATTR_56 = 5;
  public static final int ATTR_57 = 25;
  public static final int ATTR_58 = 6;
  public static final int ATTR_59 = 60;
  public static final int ATTR_60 = 13;
  public static final int ATTR_61 = 4;
  public static final int ATTR_62 = 7;
  public static final int ATTR_63 = 61;
  public static final int ATTR_64 = 8;
  public static final int ATTR_65 = 1;
  public static final int ATTR_66 = 14;
  public static final int ATTR_67 = 26;
  public static final int ATTR_68 = 7;
  public static final int ATTR_69 = 8;
  /**
   * The largest of all 302 values. ATTR_IDS_34 holds 63 entries, numbered 0 to 62, so 62 is its
   * last valid position, and no other array is long enough to take it.
   */
  public static final int ATTR_70 = 62;
  public static final int ATTR_71 = 3;
  public static final int ATTR_72 = 9;
  public static final int ATTR_73 = 0;
  public static final int ATTR_74 = 15;
  public static final int ATTR_75 = 1;
  public static final int ATTR_76 = 20;
  public static final int ATTR_77 = 10;
  public static final int ATTR_78 = 1;
  public static final int ATTR_79 = 2;
  public static final int ATTR_80 = 33;
  public static final int ATTR_81 = 11;
  public static final int ATTR_82 = 2;
  public static final int ATTR_83 = 12;
  public static final int ATTR_84 = 6;
  public static final int ATTR_85 = 13;
  public static final int ATTR_86 = 0;
  public static final int ATTR_87 = 1;
  public static final int ATTR_88 = 30;
  public static final int ATTR_89 = 4;
  public static final int ATTR_90 = 14;
  public static final int ATTR_91 = 6;
  public static final int ATTR_92 = 28;
  public static final int ATTR_93 = 15;
  public static final int ATTR_94 = 6;
  public static final int ATTR_95 = 3;
  public static final int ATTR_96 = 14;
  public static final int ATTR_97 = 9;
  public static final int ATTR_98 = 0;
  public static final int ATTR_99 = 16;
  public static final int ATTR_100 = 2;
  public static final int ATTR_101 = 6;
  public static final int ATTR_102 = 0;
  public static final int ATTR_103 = 32;
  public static final int ATTR_104 = 6;
  public static final int ATTR_105 = 17;
  public static final int ATTR_106 = 8;
  public static final int ATTR_107 = 18;
  public static final int ATTR_108 = 11;
  public static final int ATTR_109 = 1;
  public static final int ATTR_110 = 5;
  public static final int ATTR_111 = 19;
  public static final int ATTR_112 = 10;
  public static final int ATTR_113 = 7;
  public static final int ATTR_114 = 0;
  public static final int ATTR_115 = 8;
  public static final int ATTR_116 = 20;
  public static final int ATTR_117 = 0;
  public static final int ATTR_118 = 0;
  public static final int ATTR_119 = 35;
  public static final int ATTR_120 = 9;
  public static final int ATTR_121 = 21;
  public static final int ATTR_122 = 9;
  public static final int ATTR_123 = 5;
  public static final int ATTR_124 = 0;
  public static final int ATTR_125 = 1;
  public static final int ATTR_126 = 10;
  public static final int ATTR_127 = 22;
  public static final int ATTR_128 = 5;
  public static final int ATTR_129 = 0;
  public static final int ATTR_130 = 1;
  public static final int ATTR_131 = 2;
  public static final int ATTR_132 = 1;
  public static final int ATTR_133 = 12;
  public static final int ATTR_134 = 11;
  public static final int ATTR_135 = 23;
  public static final int ATTR_136 = 39;
  public static final int ATTR_137 = 7;
  public static final int ATTR_138 = 0;
  public static final int ATTR_139 = 9;
  public static final int ATTR_140 = 16;
  public static final int ATTR_141 = 12;
  public static final int ATTR_142 = 24;
  public static final int ATTR_143 = 31;
  public static final int ATTR_144 = 8;
  public static final int ATTR_145 = 10;
  public static final int ATTR_146 = 0;
  public static final int ATTR_147 = 6;
  public static final int ATTR_148 = 8;
  public static final int ATTR_149 = 8;
  public static final int ATTR_150 = 13;
  public static final int ATTR_151 = 25;
  public static final int ATTR_152 = 4;
  public static final int ATTR_153 = 0;
  public static final int ATTR_154 = 2;
  public static final int ATTR_155 = 3;
  public static final int ATTR_156 = 9;
  public static final int ATTR_157 = 12;
  public static final int ATTR_158 = 2;
  public static final int ATTR_159 = 16;
  public static final int ATTR_160 = 14;
  public static final int ATTR_161 = 26;
  public static final int ATTR_162 = 15;
  public static final int ATTR_163 = 1;
  public static final int ATTR_164 = 19;
  public static final int ATTR_165 = 17;
  public static final int ATTR_166 = 7;
  public static final int ATTR_167 = 16;
  /**
   * Equal values under different names, as here and in the line above, are independent. Editing
   * one leaves the other unchanged even where both once pointed at the same spot.
   */
  public static final int ATTR_168 = 15;
  public static final int ATTR_169 = 27;
  public static final int ATTR_170 = 3;
  public static final int ATTR_171 = 1;
  public static final int ATTR_172 = 3;
  public static final int ATTR_173 = 16;
  public static final int ATTR_174 = 28;
  public static final int ATTR_175 = 3;
  public static final int ATTR_176 = 8;
  public static final int ATTR_177 = 1;
  public static final int ATTR_178 = 7;
  public static final int ATTR_179 = 0;
  public static final int ATTR_180 = 8;
  public static final int ATTR_181 = 4;
  public static final int ATTR_182 = 29;
  public static final int ATTR_183 = 17;
  public static final int ATTR_184 = 29;
  public static final int ATTR_185 = 0;
  public static final int ATTR_186 = 18;
  public static final int ATTR_187 = 30;
  public static final int ATTR_188 = 15;
  public static final int ATTR_189 = 4;
  public static final int ATTR_190 = 1;
  public static final int ATTR_191 = 27;
  public static final int ATTR_192 = 3;
  public static final int ATTR_193 = 19;
  public static final int ATTR_194 = 31;
  public static final int ATTR_195 = 5;
  public static final int ATTR_196 = 21;
  public static final int ATTR_197 = 15;
  public static final int ATTR_198 = 7;
  public static final int ATTR_199 = 4;
  public static final int ATTR_200 = 0;
  public static final int ATTR_201 = 20;
  public static final int ATTR_202 = 32;
  public static final int ATTR_203 = 0;
  public static final int ATTR_204 = 12;
  public static final int ATTR_205 = 6;
  public static final int ATTR_206 = 11;
  public static final int ATTR_207 = 1;
  public static final int ATTR_208 = 21;
  public static final int ATTR_209 = 33;
  public static final int ATTR_210 = 1;
  public static final int ATTR_211 = 2;
  public static final int ATTR_212 = 1;
  public static final int ATTR_213 = 0;
  public static final int ATTR_214 = 3;
  public static final int ATTR_215 = 22;
  public static final int ATTR_216 = 34;
  public static final int ATTR_217 = 10;
  public static final int ATTR_218 = 23;
  public static final int ATTR_219 = 35;
  public static final int ATTR_220 = 10;
  public static final int ATTR_221 = 11;
  public static final int ATTR_222 = 10;
  public static final int ATTR_223 = 11;
  public static final int ATTR_224 = 5;
  public static final int ATTR_225 = 2;
  public static final int ATTR_226 = 24;
  public static final int ATTR_227 = 36;
  public static final int ATTR_228 = 8;
  public static final int ATTR_229 = 1;
  public static final int ATTR_230 = 1;
  public static final int ATTR_231 = 25;
  public static final int ATTR_232 = 37;
  public static final int ATTR_233 = 41;
  public static final int ATTR_234 = 18;
  public static final int ATTR_235 = 36;
  public static final int ATTR_236 = 37;
  public static final int ATTR_237 = 3;
  public static final int ATTR_238 = 9;
  public static final int ATTR_239 = 0;
  public static final int ATTR_240 = 38;
  public static final int ATTR_241 = 2;
  public static final int ATTR_242 = 4;
  public static final int ATTR_243 = 4;
  public static final int ATTR_244 = 2;
  public static final int ATTR_245 = 4;
  public static final int ATTR_246 = 5;
  public static final int ATTR_247 = 0;
  public static final int ATTR_248 = 9;
  public static final int ATTR_249 = 1;
  public static final int ATTR_250 = 39;
  public static final int ATTR_251 = 13;
  public static final int ATTR_252 = 7;
  public static final int ATTR_253 = 0;
  public static final int ATTR_254 = 5;
  public static final int ATTR_255 = 6;
  public static final int ATTR_256 = 6;
  public static final int ATTR_257 = 34;
  public static final int ATTR_258 = 4;
  public static final int ATTR_259 = 2;
  public static final int ATTR_260 = 40;
  public static final int ATTR_261 = 19;
  public static final int ATTR_262 = 1;
  public static final int ATTR_263 = 3;
  public static final int ATTR_264 = 41;
  public static final int ATTR_265 = 4;
  public static final int ATTR_266 = 9;
  public static final int ATTR_267 = 6;
  public static final int ATTR_268 = 0;
  public static final int ATTR_269 = 2;
  public static final int ATTR_270 = 3;
  public static final int ATTR_271 = 0;
  public static final int ATTR_272 = 3;
  public static final int ATTR_273 = 4;
  public static final int ATTR_274 = 42;
  public static final int ATTR_275 = 1;
  public static final int ATTR_276 = 0;
  public static final int ATTR_277 = 12;
  public static final int ATTR_278 = 6;
  public static final int ATTR_279 = 2;
  public static final int ATTR_280 = 5;
  public static final int ATTR_281 = 43;
  public static final int ATTR_282 = 13;
  public static final int ATTR_283 = 7;
  public static final int ATTR_284 = 11;
  public static final int ATTR_285 = 5;
  public static final int ATTR_286 = 4;
  public static final int ATTR_287 = 2;
  public static final int ATTR_288 = 7;
  public static final int ATTR_289 = 6;
  public static final int ATTR_290 = 6;
  public static final int ATTR_291 = 6;
  public static final int ATTR_292 = 44;
  public static final int ATTR_293 = 22;
  public static final int ATTR_294 = 24;
  public static final int ATTR_295 = 2;
  public static final int ATTR_296 = 7;
  public static final int ATTR_297 = 45;
  public static final int ATTR_298 = 1;
  public static final int ATTR_299 = 0;
  public static final int ATTR_300 = 1;
  public static final int ATTR_301 = 3;
  /**
   * Last of the constants; the names run from ATTR_1 to ATTR_302 with no gaps. Their declaration
   * order is the only grouping the class shows.
   */
  public static final int ATTR_302 = 3;

  /**
   * final fixes only the array reference, not its contents. The elements stay writable, and since
   * each array is one shared object, a write to an element would be seen by every reader. Every
   * array here is in ascending order, so a new value has to go to its sorted spot to keep that.
   * Any insertion shifts the positions of the entries after it, and a constant that held one of
   * those positions would then name a different entry. A position p is valid only when 0 <= p <
   * length. This array has 8 entries, so 0 to 7 work, and reading index 8 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] ATTR_IDS_1 = new int[]{
      16842964, 16843919, 16844096, 2130968917, 2130968938, 2130969154, 2130969155, 2130969390
  };
  /**
   * Arrays are not compile-time constants. Unlike the ints above, they are built once when the
   * class is initialized and read through the field at run time.
   */
  public static final int[] ATTR_IDS_2 = new int[]{
      2130969151, 2130969152
  };
  public static final int[] ATTR_IDS_3 = new int[]{
      2130968641, 2130968651, 2130968653, 2130969021, 2130969208, 2130969246, 2130969547
  };
  /**
   * 13 entries, positions 0 to 12. Like most arrays here, it lists its few smaller values ahead of
   * the larger ones because of the ascending order.
   */
  public static final int[] ATTR_IDS_4 = new int[]{
      16843840, 2130968649, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968667,
      2130968668, 2130968669, 2130968999, 2130969335, 2130969338
  };
  /**
   * 42 entries, positions 0 to 41; the second-longest array. It ends with 2130969478, and the
   * largest literal in the class, 2130969569, is still below Integer.MAX_VALUE, 2147483647. That
   * leaves 16514078 of headroom before a literal would no longer compile as an int.
   */
  public static final int[] ATTR_IDS_5 = new int[]{
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968715, 2130968716,
      2130968719, 2130968720, 2130968722, 2130968723, 2130968724, 2130968726, 2130968727, 2130968728,
      2130968729, 2130968730, 2130968731, 2130968732, 2130968737, 2130968738, 2130968739, 2130968741,
      2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968929,
      2130969010, 2130969024, 2130969028, 2130969314, 2130969335, 2130969338, 2130969347, 2130969474,
      2130969478
  };
  public static final int[] ATTR_IDS_6 = new int[]{
      2130968714, 2130968733, 2130968734, 2130968735, 2130969333, 2130969363, 2130969364
  };
  public static final int[] ATTR_IDS_7 = new int[]{
      2130968746, 2130968749
  };
  public static final int[] ATTR_IDS_8 = new int[]{
      2130968747, 2130969200, 2130969334
  };
  /**
   * 17 entries, positions 0 to 16. The same count as ATTR_IDS_12, although the two arrays share no
   * values.
   */
  public static final int[] ATTR_IDS_9 = new int[]{
      2130968761, 2130968762, 2130968809, 2130968940, 2130968941, 2130968942, 2130968943,
      2130968944, 2130968945, 2130968946, 2130969213, 2130969319, 2130969321, 2130969391, 2130969500,
      2130969501, 2130969511
  };
  public static final int[] ATTR_IDS_10 = new int[]{
      2130969087, 2130969088
  };
  public static final int[] ATTR_IDS_11 = new int[]{
      2130968659, 2130968660
  };
  public static final int[] ATTR_IDS_12 = new int[]{
      16842766, 2130968649, 2130968650, 2130968670, 2130968917, 2130968929, 2130968954,
      2130968955, 2130969010, 2130969022, 2130969211, 2130969295, 2130969314, 2130969335, 2130969338,
      2130969347, 2130969541
  };
  /**
   * Its single value equals the first entry of ATTR_IDS_11. The two are still separate arrays, so
   * position 0 reads the same number from both only while neither is edited.
   */
  public static final int[] ATTR_IDS_13 = new int[]{
      2130968659
  };
  public static final int[] ATTR_IDS_14 = new int[]{
      2130969063, 2130969158, 2130969438, 2130969439, 2130969440, 2130969444, 2130969445
  };
  public static final int[] ATTR_IDS_15 = new int[]{
      16843017, 16843264, 2130968996
  };
  public static final int[] ATTR_IDS_16 = new int[]{
      16843296
  };
  /**
   * 21 entries, positions 0 to 20. It repeats the four consecutive small values that also open
   * ATTR_IDS_20.
   */
  public static final int[] ATTR_IDS_17 = new int[]{
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968649, 2130968650,
      2130968819, 2130968917, 2130969023, 2130969025, 2130969026, 2130969027, 2130969029, 2130969030,
      2130969314, 2130969335, 2130969338, 2130969392, 2130969393
  };
  /**
   * Shares 2130969333 and 2130969364 with ATTR_IDS_6 but lacks the 2130969363 found between them
   * there. Because of that, matching positions in the two arrays do not line up.
   */
  public static final int[] ATTR_IDS_18 = new int[]{
      2130968713, 2130969333, 2130969364
  };
  public static final int[] ATTR_IDS_19 = new int[]{
      16843277, 2130968875, 2130968876, 2130968877, 2130968878, 2130969245, 2130969301,
      2130969567, 2130969568, 2130969569
  };
  public static final int[] ATTR_IDS_20 = new int[]{
      16843191, 16843192, 16843193, 16843194, 2130969047, 2130969056, 2130969057, 2130969064,
      2130969065, 2130969069
  };
  /**
   * Identical contents to ATTR_IDS_22 on the next line, but a distinct object. == between them is
   * false while Arrays.equals is true, and writing to one leaves the other as it is.
   */
  public static final int[] ATTR_IDS_21 = new int[]{
      2130968701, 2130969542
  };
  public static final int[] ATTR_IDS_22 = new int[]{
      2130968701, 2130969542
  };
  /**
   * This exact pair also appears, in the same order, inside ATTR_IDS_4, ATTR_IDS_5, ATTR_IDS_12,
   * ATTR_IDS_17 and ATTR_IDS_34. In each of those it sits at its own position, not at 0 and 1.
   */
  public static final int[] ATTR_IDS_23 = new int[]{
      2130969335, 2130969338
  };
  /**
   * Differs from ATTR_IDS_25 only in its first entry; both end with 16844159 and 2130969157. So
   * positions 1 and 2 read the same values in both arrays, while position 0 does not.
   */
  public static final int[] ATTR_IDS_24 = new int[]{
      16843958, 16844159, 2130969157
  };
  public static final int[] ATTR_IDS_25 = new int[]{
      16842804, 16844159, 2130969157
  };
  public static final int[] ATTR_IDS_26 = new int[]{
      2130969241
  };
  /**
   * Its single value also sits at position 1 of ATTR_IDS_8.
   */
  public static final int[] ATTR_IDS_27 = new int[]{
      2130969200
  };
  public static final int[] ATTR_IDS_28 = new int[]{
      2130968666
  };
  public static final int[] ATTR_IDS_29 = new int[]{
      2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821,
      2130968822, 2130968823, 2130968824
  };
  public static final int[] ATTR_IDS_30 = new int[]{
      16843039, 2130968608, 2130968624, 2130968646, 2130968649, 2130968650, 2130968917,
      2130969206
  };
  /**
   * 26 entries, positions 0 to 25, in a nearly unbroken run. 2130969432 is absent, so from that
   * point on each position is one less than its value's offset from the first entry. For example,
   * 2130969433 is at position 23, not 24.
   */
  public static final int[] ATTR_IDS_31 = new int[]{
      2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415,
      2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969423,
      2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431,
      2130969433, 2130969434, 2130969435
  };
  /**
   * 16 entries, positions 0 to 15. The first twelve are the smaller values and the last four the
   * larger ones.
   */
  public static final int[] ATTR_IDS_32 = new int[]{
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
      16843107, 16843108, 16843692, 16844165, 2130968986, 2130968994, 2130969449, 2130969477
  };
  public static final int[] ATTR_IDS_33 = new int[]{
      2130969475
  };
  /**
   * The longest array: 63 entries, positions 0 to 62. This range alone covers every constant value
   * from 42 to 62.
   */
  public static final int[] ATTR_IDS_34 = new int[]{
      16842766, 16842906, 16843088, 2130968676, 2130968677, 2130968678, 2130968679,
      2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968825,
      2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968921, 2130968922, 2130968923,
      2130968924, 2130968925, 2130968926, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934,
      2130968935, 2130968936, 2130968939, 2130969005, 2130969006, 2130969007, 2130969008, 2130969015,
      2130969016, 2130969017, 2130969018, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270,
      2130969280, 2130969281, 2130969282, 2130969291, 2130969292, 2130969293, 2130969335, 2130969338,
      2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969400, 2130969401, 2130969402
  };
  /**
   * The last array. Its first entry, 16842804, is also the first entry of ATTR_IDS_5 and
   * ATTR_IDS_25, so position 0 reads the same value from all three.
   */
  public static final int[] ATTR_IDS_35 = new int[]{
      16842804, 2130968927, 2130968928
  };
}
