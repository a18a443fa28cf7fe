/*
 * Holds named integer ids as static final fields, all assigned in one static initializer. None of
 * them is therefore a compile-time constant, so referencing classes read them at run time and
 * cannot use them as switch case labels.
 */
package app.core;

public final class ViewIds4 {
    /**
     * Despite the keyword names these are plain int fields; each gets its value in the second run
     * of assignments in the static block.
     */
    public static final int keywordAbstract;
    public static final int keywordBreak;
    public static final int keywordCase;
    public static final int keywordCatch;
    public static final int keywordClass;
    public static final int keywordConst;
    public static final int keywordContinue;
    public static final int keywordDefault;
    public static final int keywordDo;
    public static final int keywordElse;
    public static final int keywordExtends;
    public static final int keywordFinal;
    public static final int keywordFinally;
    public static final int keywordFor;
    public static final int keywordGoto;
    public static final int keywordIf;
    public static final int keywordImplements;
    public static final int keywordImport;
    public static final int keywordInstanceof;
    public static final int keywordInterface;
    public static final int keywordNative;
    public static final int keywordNew;
    public static final int keywordPackage;
    public static final int keywordPrivate;
    public static final int keywordProtected;
    public static final int keywordPublic;
    public static final int keywordReturn;
    public static final int keywordStatic;
    public static final int keywordStrictfp;
    public static final int keywordSuper;
    public static final int keywordSwitch;
    public static final int keywordSynchronized;
    public static final int keywordThis;
    public static final int keywordThrow;
    public static final int keywordThrows;
    public static final int keywordTransient;
    public static final int keywordTry;
    public static final int keywordVolatile;
    public static final int keywordWhile;
    /**
     * Several of the following fields hold runs of neighboring values, as traced in the static
     * block.
     */
    public static final int groupViewIdSecond;
    public static final int adjacentViewIdUpper;
    public static final int groupViewIdThird;
    public static final int pairViewIdUpper;
    public static final int groupViewIdFirst;
    public static final int pairViewIdLower;
    public static final int adjacentViewIdLower;
    public static final int highestViewId;
    public static final int separateViewId;

    static {
        // Traced values: groupViewIdFirst, Second and Third are 2131362853, 2131362854 and
        // 2131362855; pairViewIdLower and Upper are 2131362817 and 2131362818; adjacentViewIdLower
        // and Upper are 2131362783 and 2131362784, so each Lower is one less than its Upper.
        groupViewIdSecond = 2131362854;
        adjacentViewIdUpper = 2131362784;
        groupViewIdThird = 2131362855;
        pairViewIdUpper = 2131362818;
        groupViewIdFirst = 2131362853;
        pairViewIdLower = 2131362817;
        adjacentViewIdLower = 2131362783;
        // 2131362864 is the largest value assigned anywhere in this class, larger than every
        // keyword id as well.
        highestViewId = 2131362864;
        separateViewId = 2131362760;
        // Keyword ids do not follow declaration order: the smallest, 2131361851, goes to
        // keywordDo, while keywordAbstract gets 2131362694.
        keywordAbstract = 2131362694;
        keywordBreak = 2131361870;
        keywordCase = 2131361859;
        keywordCatch = 2131361890;
        keywordClass = 2131361967;
        keywordConst = 2131362062;
        keywordContinue = 2131362695;
        keywordDefault = 2131362473;
        keywordDo = 2131361851;
        keywordElse = 2131361863;
        keywordExtends = 2131362576;
        keywordFinal = 2131362064;
        keywordFinally = 2131362686;
        keywordFor = 2131361853;
        keywordGoto = 2131361865;
        keywordIf = 2131361852;
        keywordImplements = 2131362704;
        keywordImport = 2131362099;
        keywordInstanceof = 2131362730;
        keywordInterface = 2131362701;
        keywordNative = 2131362146;
        keywordNew = 2131361856;
        keywordPackage = 2131362687;
        keywordPrivate = 2131362688;
        keywordProtected = 2131362702;
        keywordPublic = 2131362226;
        keywordReturn = 2131362288;
        keywordStatic = 2131362311;
        keywordStrictfp = 2131362698;
        keywordSuper = 2131362087;
        keywordSwitch = 2131362326;
        keywordSynchronized = 2131362749;
        keywordThis = 2131361866;
        keywordThrow = 2131362088;
        keywordThrows = 2131362438;
        keywordTransient = 2131362703;
        keywordTry = 2131361857;
        keywordVolatile = 2131362699;
        keywordWhile = 2131362097;
    }
}
