/*
 * Holds fixed tables of integer ids and a long run of int position constants, with no behaviour
 * beyond holding them. Each array lists its ids in ascending order, so the position of an id, not
 * just its presence, is what a constant refers to. The constants are plain ints: nothing here ties
 * one to a particular array, and many share a value, so which array a constant belongs to is kept
 * only by the callers that pair them. Everything is static, so the tables are read straight from
 * the class.
 */
package app.core;

// Attribute id arrays and the attribute indices used to read values out of them.
public final class ResourceIds5
{

    /**
     * The constructor sets up nothing, because every member is static and there is no per-instance
     * state to build.
     */
    public ResourceIds5()
    {
    }

    /**
     * Holds 29 ids at positions 0 to 28; for example, position 22 holds 2130969289, the same id
     * that sits at position 17 of extendsResourceIds and position 4 of switchResourceIds, which is
     * why a position is only valid against the array it was picked for.
     */
    public static final int doResourceIds[] = {
        2130968640, 2130968647, 2130968648, 2130968796, 2130968797, 2130968798, 2130968799,
        2130968800, 2130968801, 2130968872, 2130968889, 2130968890, 2130968917, 2130969004, 2130969011,
        2130969019, 2130969020, 2130969023, 2130969036, 2130969054, 2130969175, 2130969242, 2130969289,
        2130969296, 2130969297, 2130969396, 2130969399, 2130969500, 2130969510
    };
    /**
     * A single entry, so 0 is the only usable position; its one id also opens superResourceIds.
     */
    public static final int ifResourceIds[] = {
        16842931
    };
    /**
     * Four entries, positions 0 to 3; the first id is far smaller than the other three, which
     * keeps the ascending order.
     */
    public static final int elseResourceIds[] = {
        16843033, 2130969375, 2130969498, 2130969499
    };
    /**
     * Six entries; the first two match positions 0 and 1 of doResourceIds, but 2130969004 sits at
     * position 3 here and at position 13 there, so a constant cannot be reused across the two
     * arrays.
     */
    public static final int newResourceIds[] = {
        2130968640, 2130968647, 2130968757, 2130969004, 2130969399, 2130969510
    };
    /**
     * Two entries, so only positions 0 and 1 are in range.
     */
    public static final int tryResourceIds[] = {
        2130968937, 2130969042
    };
    /**
     * One entry, at position 0.
     */
    public static final int forResourceIds[] = {
        16843071
    };
    /**
     * Eight entries, positions 0 to 7; inserting an id anywhere but the end would move every later
     * id and silently repoint each constant that targets them.
     */
    public static final int caseResourceIds[] = {
        16842994, 2130968696, 2130968697, 2130969164, 2130969165, 2130969238, 2130969350,
        2130969362
    };
    /**
     * Four entries, positions 0 to 3; its first id also appears at position 2 of
     * throwsResourceIds.
     */
    public static final int gotoResourceIds[] = {
        16843074, 2130969493, 2130969494, 2130969495
    };
    /**
     * Seven entries; its first id is also the first entry of breakResourceIds.
     */
    public static final int thisResourceIds[] = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * 21 entries, positions 0 to 20; four of its ids recur as the last four entries of
     * defaultResourceIds.
     */
    public static final int breakResourceIds[] = {
        16842804, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968901,
        2130968902, 2130968903, 2130968904, 2130968906, 2130968907, 2130968908, 2130968909, 2130968962,
        2130968986, 2130968994, 2130969078, 2130969157, 2130969449, 2130969477
    };
    /**
     * The longest table, 125 entries at positions 0 to 124, and the only one long enough for the
     * constants from index114 to index124; for example, position 84 holds 2130969263 and position
     * 120 holds 2130969562.
     */
    public static final int catchResourceIds[] = {
        16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
        2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
        2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
        2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
        2130968610, 2130968613, 2130968614, 2130968615, 2130968616, 2130968632, 2130968671, 2130968689,
        2130968690, 2130968691, 2130968692, 2130968693, 2130968699, 2130968700, 2130968712, 2130968721,
        2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968778,
        2130968779, 2130968786, 2130968811, 2130968886, 2130968887, 2130968888, 2130968894, 2130968896,
        2130968911, 2130968912, 2130968914, 2130968915, 2130968916, 2130969019, 2130969034, 2130969160,
        2130969161, 2130969162, 2130969163, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170,
        2130969171, 2130969172, 2130969173, 2130969174, 2130969263, 2130969264, 2130969265, 2130969288,
        2130969290, 2130969300, 2130969302, 2130969303, 2130969304, 2130969329, 2130969330, 2130969331,
        2130969332, 2130969372, 2130969373, 2130969407, 2130969460, 2130969462, 2130969463, 2130969464,
        2130969466, 2130969467, 2130969468, 2130969469, 2130969472, 2130969473, 2130969512, 2130969513,
        2130969514, 2130969515, 2130969548, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561,
        2130969562, 2130969563, 2130969564, 2130969565, 2130969566
    };
    /**
     * One entry, at position 0.
     */
    public static final int classResourceIds[] = {
        2130968619
    };
    /**
     * Four entries, positions 0 to 3.
     */
    public static final int constResourceIds[] = {
        16843015, 2130968694, 2130968701, 2130968702
    };
    /**
     * Nine entries, positions 0 to 8; the five smaller ids come first to keep ascending order.
     */
    public static final int finalResourceIds[] = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968890, 2130968895, 2130969216,
        2130969346
    };
    /**
     * Four entries, positions 0 to 3.
     */
    public static final int superResourceIds[] = {
        16842931, 16842996, 16842997, 16843137
    };
    /**
     * Two entries, two consecutive ids.
     */
    public static final int throwResourceIds[] = {
        16843436, 16843437
    };
    /**
     * Six entries; each of them also appears in importResourceIds, but at different positions.
     */
    public static final int whileResourceIds[] = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * 23 entries, positions 0 to 22; the second id, 16842766, is at position 1 here but position 0
     * of whileResourceIds.
     */
    public static final int importResourceIds[] = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968621, 2130968795,
        2130969029, 2130969030, 2130969247, 2130969341, 2130969517
    };
    /**
     * Nine entries, positions 0 to 8; the first id also appears at position 1 of catchResourceIds.
     */
    public static final int nativeResourceIds[] = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969294,
        2130969394
    };
    /**
     * Three entries, positions 0 to 2.
     */
    public static final int publicResourceIds[] = {
        16843126, 16843465, 2130969254
    };
    /**
     * Two entries, positions 0 and 1.
     */
    public static final int returnResourceIds[] = {
        2130969256, 2130969262
    };
    /**
     * 17 entries, positions 0 to 16; its first id also appears at position 1 of
     * finallyResourceIds.
     */
    public static final int staticResourceIds[] = {
        16842970, 16843039, 16843296, 16843364, 2130968750, 2130968787, 2130968880, 2130969000,
        2130969031, 2130969079, 2130969298, 2130969299, 2130969327, 2130969328, 2130969395, 2130969403,
        2130969550
    };
    /**
     * Five entries; 2130969289 is at position 4 here, the last slot, while it is at position 22 of
     * doResourceIds.
     */
    public static final int switchResourceIds[] = {
        16842930, 16843126, 16843131, 16843362, 2130969289
    };
    /**
     * 14 entries, positions 0 to 13.
     */
    public static final int throwsResourceIds[] = {
        16843044, 16843045, 16843074, 2130969349, 2130969374, 2130969405, 2130969406, 2130969408,
        2130969487, 2130969488, 2130969489, 2130969522, 2130969529, 2130969530
    };
    /**
     * 16 entries, positions 0 to 15; the first twelve are small ids and the last four are shared
     * with breakResourceIds.
     */
    public static final int defaultResourceIds[] = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130968986, 2130968994, 2130969449, 2130969477
    };
    /**
     * 30 entries at positions 0 to 29, the second longest after catchResourceIds, so constants
     * from 29 upward fit no other array.
     */
    public static final int extendsResourceIds[] = {
        16842927, 16843072, 2130968695, 2130968758, 2130968759, 2130968796, 2130968797,
        2130968798, 2130968799, 2130968800, 2130968801, 2130969175, 2130969176, 2130969207, 2130969217,
        2130969239, 2130969240, 2130969289, 2130969396, 2130969397, 2130969398, 2130969500, 2130969502,
        2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509
    };
    /**
     * Five entries, positions 0 to 4.
     */
    public static final int finallyResourceIds[] = {
        16842752, 16842970, 2130969258, 2130969261, 2130969479
    };
    /**
     * Three entries, positions 0 to 2.
     */
    public static final int packageResourceIds[] = {
        16842964, 2130968649, 2130968650
    };
    /**
     * Three entries, positions 0 to 2, which is the last table before the position constants
     * begin.
     */
    public static final int privateResourceIds[] = {
        16842960, 16842994, 16842995
    };
    /**
     * Being static final ints with literal values, these are compile-time constants that Java
     * copies into each class that reads them, so changing one here needs those classes rebuilt
     * before they see the new value.
     */
    public static final int index0First = 0;
    /**
     * Valid only for catchResourceIds, the one table with more than 30 entries.
     */
    public static final int index121 = 121;
    public static final int index4First = 4;
    public static final int index15First = 15;
    public static final int index11First = 11;
    public static final int index120 = 120;
    /**
     * Equal to index0First; the ordinal word in the name tells apart constants that share a value,
     * and does not encode a position or array.
     */
    public static final int index0Second = 0;
    public static final int index12First = 12;
    public static final int index11Second = 11;
    public static final int index1First = 1;
    public static final int index16First = 16;
    public static final int index15Second = 15;
    public static final int index1Second = 1;
    public static final int index10First = 10;
    public static final int index0Third = 0;
    public static final int index4Second = 4;
    /**
     * The highest position in the class, and the last slot of catchResourceIds.
     */
    public static final int index124 = 124;
    public static final int index11Third = 11;
    public static final int index2First = 2;
    public static final int index117 = 117;
    public static final int index1Third = 1;
    public static final int index118 = 118;
    public static final int index4Third = 4;
    public static final int index14First = 14;
    public static final int index1Fourth = 1;
    public static final int index114 = 114;
    public static final int index10Second = 10;
    public static final int index4Fourth = 4;
    public static final int index19First = 19;
    public static final int index3First = 3;
    public static final int index0Fourth = 0;
    public static final int index22First = 22;
    public static final int index6First = 6;
    public static final int index0Fifth = 0;
    public static final int index4Fifth = 4;
    public static final int index1Fifth = 1;
    public static final int index2Second = 2;
    public static final int index1Sixth = 1;
    public static final int index7First = 7;
    public static final int index6Second = 6;
    public static final int index119 = 119;
    public static final int index13First = 13;
    public static final int index5First = 5;
    public static final int index9First = 9;
    public static final int index20First = 20;
    public static final int index14Second = 14;
    public static final int index4Sixth = 4;
    public static final int index2Third = 2;
    public static final int index11Fourth = 11;
    public static final int index11Fifth = 11;
    public static final int index16Second = 16;
    public static final int index122 = 122;
    public static final int index9Second = 9;
    public static final int index5Second = 5;
    public static final int index7Second = 7;
    public static final int index5Third = 5;
    public static final int index7Third = 7;
    public static final int index116 = 116;
    public static final int index12Second = 12;
    /**
     * Value 23 is in range only for doResourceIds, catchResourceIds and extendsResourceIds, the
     * tables with more than 23 entries.
     */
    public static final int index23 = 23;
    public static final int index13Second = 13;
    public static final int index13Third = 13;
    public static final int index15Third = 15;
    public static final int index2Fourth = 2;
    public static final int index0Sixth = 0;
    public static final int index3Second = 3;
    public static final int index14Third = 14;
    public static final int index1Seventh = 1;
    public static final int index24 = 24;
    public static final int index16Third = 16;
    public static final int index25 = 25;
    public static final int index2Fifth = 2;
    /**
     * The constants whose names end in Value are plain ints like the rest; several share a value
     * with index constants, for example this one with index2First.
     */
    public static final int abstractValue = 2;
    public static final int index18First = 18;
    public static final int index26 = 26;
    public static final int index8First = 8;
    public static final int index0Seventh = 0;
    public static final int index1Eighth = 1;
    /**
     * Value 14, in range for any table with at least 15 entries: doResourceIds, breakResourceIds,
     * catchResourceIds, importResourceIds, staticResourceIds, defaultResourceIds and
     * extendsResourceIds.
     */
    public static final int breakValue = 14;
    public static final int index27 = 27;
    public static final int caseValue = 9;
    public static final int catchValue = 15;
    public static final int classValue = 17;
    public static final int constValue = 20;
    public static final int continueValue = 3;
    public static final int index3Third = 3;
    public static final int index28 = 28;
    /**
     * Falls in catchResourceIds only, where position 84 holds 2130969263.
     */
    public static final int index84 = 84;
    public static final int defaultValue = 5;
    public static final int doValue = 0;
    public static final int index8Second = 8;
    public static final int index3Fourth = 3;
    public static final int index29 = 29;
    public static final int index12Third = 12;
    public static final int index6Third = 6;
    public static final int index10Third = 10;
    public static final int index9Third = 9;
    public static final int elseValue = 10;
    public static final int index7Fourth = 7;
    public static final int extendsValue = 0;
    public static final int index0Eighth = 0;
    public static final int index21First = 21;
    public static final int index10Fourth = 10;
    public static final int index3Fifth = 3;
    public static final int finalValue = 22;
    public static final int finallyValue = 1;
    public static final int index3Sixth = 3;
    public static final int forValue = 2;
    public static final int index14Fourth = 14;
    public static final int index4Seventh = 4;
    public static final int index0Ninth = 0;
    public static final int index12Fourth = 12;
    public static final int index6Fourth = 6;
    public static final int index4Eighth = 4;
    public static final int gotoValue = 12;
    public static final int index7Fifth = 7;
    public static final int index0Tenth = 0;
    public static final int index15Fourth = 15;
    public static final int index3Seventh = 3;
    public static final int index2Sixth = 2;
    public static final int index1Ninth = 1;
    public static final int index2Seventh = 2;
    public static final int index7Sixth = 7;
    public static final int ifValue = 1;
    public static final int implementsValue = 2;
    /**
     * Value 28 is the last position of doResourceIds and lies within catchResourceIds and
     * extendsResourceIds; every other table is shorter.
     */
    public static final int importValue = 28;
    public static final int instanceofValue = 3;
    public static final int interfaceValue = 6;
    public static final int index10Fifth = 10;
    public static final int index2Eighth = 2;
    public static final int index22Second = 22;
    public static final int index0Eleventh = 0;
    public static final int index2Ninth = 2;
    public static final int index3Eighth = 3;
    public static final int index17First = 17;
    public static final int index8Third = 8;
    public static final int index20Second = 20;
    public static final int index1Tenth = 1;
    public static final int index4Ninth = 4;
    public static final int index2Tenth = 2;
    public static final int index6Fifth = 6;
    public static final int index5Fourth = 5;
    public static final int index13Fourth = 13;
    public static final int index17Second = 17;
    public static final int index2Eleventh = 2;
    public static final int index13Fifth = 13;
    public static final int index12Fifth = 12;
    public static final int index0Twelfth = 0;
    public static final int index2Twelfth = 2;
    public static final int index10Sixth = 10;
    public static final int index0Thirteenth = 0;
    public static final int index0Fourteenth = 0;
    /**
     * Zero is in range for every array, since none is empty.
     */
    public static final int nativeValue = 0;
    public static final int index4Tenth = 4;
    public static final int newValue = 3;
    public static final int index8Fourth = 8;
    public static final int index1Eleventh = 1;
    public static final int index2Thirteenth = 2;
    public static final int packageValue = 0;
    public static final int privateValue = 1;
    public static final int protectedValue = 7;
    public static final int publicValue = 0;
    public static final int index8Fifth = 8;
    public static final int index13Sixth = 13;
    public static final int index1Twelfth = 1;
    public static final int index115 = 115;
    public static final int index5Fifth = 5;
    public static final int index0Fifteenth = 0;
    public static final int index1Thirteenth = 1;
    public static final int returnValue = 0;
    public static final int index9Fourth = 9;
    public static final int index14Fifth = 14;
    public static final int index2Fourteenth = 2;
    public static final int staticValue = 2;
    public static final int strictfpValue = 4;
    /**
     * Value 25 is in range for the same three tables as index23.
     */
    public static final int superValue = 25;
    public static final int switchValue = 3;
    public static final int index0Sixteenth = 0;
    public static final int synchronizedValue = 0;
    public static final int index4Eleventh = 4;
    public static final int index1Fourteenth = 1;
    public static final int thisValue = 13;
    /**
     * Value 26, again only for doResourceIds, catchResourceIds and extendsResourceIds.
     */
    public static final int throwValue = 26;
    public static final int throwsValue = 4;
    public static final int transientValue = 1;
    public static final int index17Third = 17;
    public static final int tryValue = 7;
    public static final int index8Sixth = 8;
    public static final int index18Second = 18;
    public static final int index8Seventh = 8;
    public static final int index3Ninth = 3;
    public static final int index6Sixth = 6;
    public static final int index18Third = 18;
    public static final int index0Seventeenth = 0;
    public static final int volatileValue = 5;
    public static final int index123 = 123;
    public static final int index3Tenth = 3;
    public static final int index0Eighteenth = 0;
    public static final int index21Second = 21;
    public static final int index3Eleventh = 3;
    /**
     * Value 27, within those same three tables.
     */
    public static final int whileValue = 27;
    public static final int index19Second = 19;
    public static final int index0Nineteenth = 0;
    public static final int index7Seventh = 7;
    public static final int index11Sixth = 11;
    public static final int index5Sixth = 5;
    public static final int index3Twelfth = 3;
    public static final int index1Fifteenth = 1;
    public static final int index6Seventh = 6;
    public static final int index5Seventh = 5;
    public static final int index2Fifteenth = 2;
    public static final int index3Thirteenth = 3;
    public static final int index5Eighth = 5;
    public static final int index5Ninth = 5;
    public static final int index1Sixteenth = 1;
    public static final int index9Fifth = 9;
    public static final int index5Tenth = 5;
    public static final int index1Seventeenth = 1;
    /**
     * Value 12, in range for any table with at least 13 entries.
     */
    public static final int index12Sixth = 12;
}
