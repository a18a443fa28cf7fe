/*
 * Holds fixed data and no behaviour: a long run of int constants whose values lie between 0 and
 * 109, and ten int arrays of large id values, each listed in ascending order. Nothing is computed
 * or changed at run time; the arrays are built once when the class is initialized and callers read
 * every field directly. The small constants fit within the length of the longest arrays, so they
 * can serve as positions into them, but the code itself ties no constant to a particular array.
 */
package app.core;

// Attribute indices and attribute id arrays used when reading styled attributes.
public final class ResourceIds3
{
	/**
	 * Each of these is a compile-time constant, so Java copies its value into every class that
	 * reads it; after a value changes, every class that uses it must be recompiled or it keeps the
	 * old number. Many names share one value: attr5, attr23, attr27 and doAttr are all 0, and
	 * attr17 and attr20 are both 72. Each name is still a separate field, so editing one never
	 * moves the others.
	 */
	public static final int attr1 = 5;
	public static final int attr2 = 102;
	public static final int attr3 = 98;
	public static final int attr4 = 41;
	public static final int attr5 = 0;
	public static final int attr6 = 9;
	public static final int attr7 = 4;
	public static final int attr8 = 97;
	public static final int attr9 = 20;
	public static final int attr10 = 6;
	public static final int attr11 = 23;
	public static final int attr12 = 1;
	public static final int attr13 = 21;
	public static final int attr14 = 28;
	public static final int attr15 = 58;
	public static final int attr16 = 3;
	public static final int attr17 = 72;
	public static final int attr18 = 22;
	public static final int attr19 = 4;
	public static final int attr20 = 72;
	public static final int attr21 = 75;
	public static final int attr22 = 101;
	public static final int attr23 = 0;
	public static final int attr24 = 5;
	public static final int attr25 = 45;
	public static final int attr26 = 1;
	public static final int attr27 = 0;
	public static final int attr28 = 1;
	public static final int attr29 = 94;
	public static final int attr30 = 20;
	public static final int attr31 = 2;
	public static final int attr32 = 95;
	public static final int attr33 = 19;
	public static final int attr34 = 8;
	public static final int attr35 = 66;
	public static final int attr36 = 3;
	public static final int attr37 = 91;
	public static final int attr38 = 4;
	public static final int attr39 = 13;
	public static final int attr40 = 62;
	public static final int attr41 = 4;
	public static final int attr42 = 6;
	public static final int attr43 = 74;
	public static final int attr44 = 37;
	public static final int attr45 = 77;
	public static final int attr46 = 5;
	public static final int attr47 = 65;
	public static final int attr48 = 47;
	public static final int attr49 = 6;
	public static final int attr50 = 73;
	public static final int attr51 = 0;
	public static final int attr52 = 18;
	public static final int attr53 = 78;
	public static final int attr54 = 18;
	public static final int attr55 = 7;
	public static final int attr56 = 96;
	public static final int attr57 = 8;
	public static final int attr58 = 56;
	public static final int attr59 = 3;
	public static final int attr60 = 83;
	public static final int attr61 = 9;
	public static final int attr62 = 63;
	public static final int attr63 = 85;
	public static final int attr64 = 10;
	public static final int attr65 = 0;
	public static final int attr66 = 7;
	public static final int attr67 = 1;
	public static final int attr68 = 39;
	public static final int attr69 = 85;
	public static final int attr70 = 82;
	public static final int attr71 = 90;
	public static final int attr72 = 2;
	public static final int attr73 = 99;
	public static final int attr74 = 80;
	public static final int attr75 = 3;
	public static final int attr76 = 17;
	public static final int attr77 = 68;
	public static final int attr78 = 79;
	public static final int attr79 = 10;
	public static final int attr80 = 93;
	public static final int attr81 = 4;
	public static final int attr82 = 86;
	public static final int attr83 = 38;
	public static final int attr84 = 7;
	public static final int attr85 = 84;
	public static final int attr86 = 27;
	public static final int attr87 = 17;
	public static final int attr88 = 14;
	public static final int attr89 = 40;
	public static final int attr90 = 26;
	public static final int attr91 = 62;
	public static final int attr92 = 39;
	public static final int attr93 = 59;
	public static final int attr94 = 40;
	public static final int attr95 = 105;
	public static final int abstractAttr = 34;
	public static final int attr96 = 87;
	public static final int attr97 = 41;
	public static final int attr98 = 20;
	public static final int attr99 = 70;
	public static final int attr100 = 8;
	public static final int breakAttr = 13;
	public static final int attr101 = 42;
	public static final int caseAttr = 5;
	public static final int catchAttr = 14;
	public static final int classAttr = 15;
	public static final int constAttr = 16;
	public static final int continueAttr = 53;
	public static final int attr102 = 15;
	public static final int attr103 = 43;
	public static final int attr104 = 90;
	public static final int defaultAttr = 28;
	public static final int doAttr = 0;
	public static final int attr105 = 1;
	public static final int attr106 = 68;
	public static final int attr107 = 44;
	public static final int attr108 = 83;
	public static final int attr109 = 9;
	public static final int attr110 = 53;
	public static final int attr111 = 21;
	public static final int elseAttr = 6;
	public static final int attr112 = 0;
	public static final int extendsAttr = 29;
	public static final int attr113 = 45;
	public static final int attr114 = 36;
	public static final int attr115 = 84;
	public static final int attr116 = 1;
	public static final int finalAttr = 17;
	public static final int finallyAttr = 30;
	public static final int attr117 = 64;
	public static final int forAttr = 2;
	public static final int attr118 = 57;
	public static final int attr119 = 46;
	public static final int attr120 = 19;
	public static final int attr121 = 5;
	public static final int attr122 = 71;
	public static final int attr123 = 69;
	public static final int gotoAttr = 7;
	public static final int attr124 = 81;
	public static final int attr125 = 47;
	public static final int attr126 = 89;
	public static final int attr127 = 107;
	public static final int attr128 = 22;
	public static final int attr129 = 48;
	public static final int attr130 = 11;
	public static final int attr131 = 19;
	public static final int ifAttr = 1;
	public static final int implementsAttr = 59;
	public static final int importAttr = 21;
	public static final int instanceofAttr = 60;
	public static final int interfaceAttr = 56;
	public static final int attr132 = 81;
	public static final int attr133 = 49;
	public static final int attr134 = 65;
	public static final int attr135 = 50;
	public static final int attr136 = 67;
	public static final int attr137 = 23;
	public static final int attr138 = 60;
	public static final int attr139 = 79;
	public static final int attr140 = 35;
	public static final int attr141 = 51;
	public static final int attr142 = 24;
	public static final int attr143 = 73;
	public static final int attr144 = 80;
	public static final int attr145 = 8;
	public static final int attr146 = 25;
	public static final int attr147 = 29;
	public static final int attr148 = 55;
	public static final int attr149 = 6;
	public static final int attr150 = 55;
	public static final int attr151 = 15;
	public static final int attr152 = 76;
	public static final int attr153 = 3;
	public static final int attr154 = 56;
	public static final int attr155 = 7;
	public static final int attr156 = 108;
	public static final int nativeAttr = 22;
	public static final int attr157 = 2;
	public static final int newAttr = 3;
	public static final int attr158 = 57;
	public static final int attr159 = 13;
	public static final int attr160 = 58;
	public static final int attr161 = 75;
	public static final int attr162 = 63;
	public static final int packageAttr = 31;
	public static final int privateAttr = 32;
	public static final int protectedAttr = 57;
	public static final int publicAttr = 23;
	public static final int attr163 = 59;
	public static final int attr164 = 51;
	public static final int attr165 = 87;
	public static final int attr166 = 44;
	public static final int attr167 = 60;
	public static final int attr168 = 92;
	public static final int attr169 = 70;
	public static final int attr170 = 88;
	public static final int attr171 = 89;
	public static final int returnAttr = 24;
	public static final int attr172 = 52;
	public static final int attr173 = 61;
	public static final int attr174 = 88;
	public static final int attr175 = 0;
	public static final int staticAttr = 25;
	public static final int strictfpAttr = 54;
	public static final int superAttr = 18;
	public static final int switchAttr = 26;
	public static final int attr176 = 43;
	public static final int synchronizedAttr = 61;
	public static final int attr177 = 62;
	public static final int attr178 = 78;
	public static final int attr179 = 16;
	public static final int thisAttr = 8;
	public static final int throwAttr = 19;
	public static final int throwsAttr = 27;
	public static final int transientAttr = 58;
	public static final int attr180 = 86;
	public static final int tryAttr = 4;
	public static final int attr181 = 63;
	public static final int attr182 = 82;
	public static final int attr183 = 30;
	public static final int attr184 = 0;
	public static final int attr185 = 69;
	public static final int attr186 = 18;
	public static final int attr187 = 49;
	public static final int attr188 = 61;
	public static final int attr189 = 10;
	public static final int volatileAttr = 55;
	public static final int attr190 = 100;
	public static final int attr191 = 46;
	public static final int attr192 = 1;
	public static final int attr193 = 103;
	public static final int attr194 = 64;
	public static final int attr195 = 77;
	public static final int whileAttr = 20;
	public static final int attr196 = 34;
	public static final int attr197 = 2;
	public static final int attr198 = 16;
	public static final int attr199 = 50;
	public static final int attr200 = 54;
	public static final int attr201 = 48;
	public static final int attr202 = 12;
	public static final int attr203 = 104;
	public static final int attr204 = 28;
	public static final int attr205 = 27;
	public static final int attr206 = 71;
	public static final int attr207 = 3;
	public static final int attr208 = 74;
	public static final int attr209 = 76;
	public static final int attr210 = 67;
	public static final int attr211 = 4;
	public static final int attr212 = 66;
	public static final int attr213 = 2;
	public static final int attr214 = 42;
	/**
	 * At 109 this is the largest value among the int constants. It equals the last position of
	 * doAttrIds, which has 110 entries, and it is also valid for forAttrIds, which has 112. It
	 * lies past the end of every other array here, for example ifAttrIds with 91 entries or
	 * tryAttrIds with 68, so it is only a usable position for those two longer arrays.
	 */
	public static final int attr215 = 109;
	public static final int attr216 = 24;

	/**
	 * Holds 110 ids in ascending order, so valid positions run from 0 to 109. The index constants
	 * hold positions, not ids, so inserting or removing an id shifts every later entry by one, and
	 * any constant that names a later slot would then read a different id. Keeping the ascending
	 * order also keeps a binary search such as Arrays.binarySearch over the array correct.
	 */
	public static final int[] doAttrIds = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968623, 2130968656,
			2130968657, 2130968658, 2130968711, 2130968791, 2130968792, 2130968900, 2130968966, 2130968967,
			2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975,
			2130968976, 2130968977, 2130968978, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984,
			2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096,
			2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
			2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112,
			2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120,
			2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128,
			2130969129, 2130969130, 2130969132, 2130969133, 2130969137, 2130969138, 2130969139, 2130969140,
			2130969141, 2130969142, 2130969232, 2130969233, 2130969271, 2130969279, 2130969532, 2130969534,
			2130969549};

	/**
	 * Holds 91 entries, still ascending, so positions run from 0 to 90. It shares its first id and
	 * many later ones with doAttrIds but is not a subset of it: 16842965, for example, appears
	 * only here among these arrays.
	 */
	public static final int[] ifAttrIds = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
			16843071, 16843072, 16843699, 16843700, 16843840, 2130968656, 2130968657, 2130968658, 2130968711,
			2130968788, 2130968791, 2130968792, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970,
			2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978,
			2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130969080, 2130969089, 2130969090,
			2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098,
			2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106,
			2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114,
			2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
			2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130,
			2130969132, 2130969133, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142,
			2130969149};

	/**
	 * Holds 112 entries: the ids of doAttrIds plus 16843189, 16843190 and 2130968885, minus
	 * 2130969549, which gives 110 + 3 - 1. The first two additions come right after 16843072, so
	 * from there on the same id sits at a higher position here. For example, 16843551 is at
	 * position 13 in doAttrIds but at 15 in this array, so a position taken from one array does
	 * not name the same id in the other.
	 */
	public static final int[] forAttrIds = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968623, 2130968656, 2130968657, 2130968658, 2130968711, 2130968791, 2130968792, 2130968885,
			2130968900, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972,
			2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968980, 2130968981,
			2130968982, 2130968983, 2130968984, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093,
			2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101,
			2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109,
			2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117,
			2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125,
			2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969132, 2130969133, 2130969137,
			2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969232, 2130969233, 2130969271,
			2130969279, 2130969532, 2130969534};

	/**
	 * Nine ascending ids, all at or above 2130968631, and none of them appears in any other array
	 * in this class.
	 */
	public static final int[] newAttrIds = new int[]{2130968631, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871,
			2130968873, 2130968874};

	/**
	 * Holds 68 ascending entries, so positions run from 0 to 67. It ends with four ids,
	 * 2130969210, 2130969215, 2130969218 and 2130969222, that no other array here contains.
	 */
	public static final int[] tryAttrIds = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
			2130968656, 2130968657, 2130968658, 2130968711, 2130968791, 2130968792, 2130969089, 2130969090,
			2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098,
			2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106,
			2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114,
			2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969121, 2130969122, 2130969123,
			2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969132,
			2130969133, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969210,
			2130969215, 2130969218, 2130969222};

	/**
	 * Six ascending ids. Five of them also appear in doAttrIds, while 2130969231 appears only in
	 * this array.
	 */
	public static final int[] caseAttrIds = new int[]{2130968623, 2130968900, 2130969231, 2130969233, 2130969271, 2130969532};

	/**
	 * Five ids, each of which is also an entry of doAttrIds. Their positions still differ between
	 * the two arrays: 16843551 is at position 1 here but at 13 in doAttrIds.
	 */
	public static final int[] elseAttrIds = new int[]{16842972, 16843551, 2130969120, 2130969232, 2130969549};

	/**
	 * The shortest array, with two entries, so only positions 0 and 1 are valid. Its second id,
	 * 2130968793, is also the first entry of breakAttrIds.
	 */
	public static final int[] gotoAttrIds = new int[]{16842960, 2130968793};

	/**
	 * Eleven ids, all of which also appear in doAttrIds and keep the same relative order. They are
	 * the nine consecutive values from 16843552 to 16843560, followed by 16843770 and 16843840.
	 * The two doAttrIds entries that fall between those runs are left out, so positions here do
	 * not line up with positions there.
	 */
	public static final int[] thisAttrIds = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
			16843770, 16843840};

	/**
	 * Five ascending ids. After 2130968793, which it shares with gotoAttrIds, come four
	 * consecutive values, 2130969306 to 2130969309, that are found in no other array here.
	 */
	public static final int[] breakAttrIds = new int[]{2130968793, 2130969306, 2130969307, 2130969308, 2130969309};

}
