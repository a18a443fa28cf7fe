/*
 * Holds resource ids as int constants. All 46 values are distinct, unlike those in AttributeIds,
 * so each id can be told apart from the others and they can serve together as switch case labels.
 * The class has only static final fields and does no work of its own.
 */
package app.core;

public final class ResourceIds8 {
    public static final int abstractId = 2131362504;
    public static final int breakId = 2131362455;
    public static final int caseId = 2131362110;
    public static final int catchId = 2131362457;
    public static final int classId = 2131362458;
    public static final int constId = 2131362460;
    public static final int continueId = 2131362508;
    public static final int defaultId = 2131362496;
    public static final int doId = 2131362008;
    public static final int elseId = 2131362111;
    public static final int extendsId = 2131362497;
    /**
     * The extraId values 2131362844 to 2131362848 are consecutive, but the number words in the
     * names do not follow that numeric order (Three, Seven, Five, Two, One), so the names cannot
     * be used to step through the values.
     */
    public static final int extraIdFive = 2131362846;
    public static final int extraIdFour = 2131362961;
    public static final int extraIdOne = 2131362848;
    public static final int extraIdSeven = 2131362845;
    public static final int extraIdSix = 2131362867;
    public static final int extraIdThree = 2131362844;
    public static final int extraIdTwo = 2131362847;
    public static final int finalId = 2131362461;
    public static final int finallyId = 2131362498;
    public static final int forId = 2131362053;
    public static final int gotoId = 2131362453;
    public static final int ifId = 2131362037;
    public static final int implementsId = 2131362743;
    public static final int importId = 2131362486;
    public static final int instanceofId = 2131362838;
    public static final int interfaceId = 2131362671;
    public static final int nativeId = 2131362487;
    public static final int newId = 2131362070;
    public static final int packageId = 2131362501;
    public static final int privateId = 2131362503;
    public static final int protectedId = 2131362713;
    public static final int publicId = 2131362488;
    public static final int returnId = 2131362489;
    public static final int staticId = 2131362493;
    public static final int strictfpId = 2131362510;
    public static final int superId = 2131362463;
    public static final int switchId = 2131362494;
    public static final int synchronizedId = 2131362843;
    public static final int thisId = 2131362454;
    public static final int throwId = 2131362471;
    public static final int throwsId = 2131362495;
    public static final int transientId = 2131362742;
    public static final int tryId = 2131362108;
    public static final int volatileId = 2131362514;
    public static final int whileId = 2131362484;
}
