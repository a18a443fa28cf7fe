/*
 * Holds twelve integer menu item identifiers, assigned once at class load. Their values run
 * consecutively from itemOne through itemTwelve, each one higher than the one before.
 */
package app.core;

public final class MenuItemIds {
    public static final int itemTen;
    public static final int itemSix;
    public static final int itemEleven;
    public static final int itemTwelve;
    public static final int itemOne;
    public static final int itemSeven;
    public static final int itemThree;
    public static final int itemEight;
    public static final int itemTwo;
    public static final int itemFour;
    public static final int itemNine;
    public static final int itemFive;

    static {
        // Assignment order differs from numeric order. For example, itemTen is assigned first yet
        // sits between itemNine and itemEleven.
        itemTen = 2131362994;
        itemSix = 2131362990;
        itemEleven = 2131362995;
        itemTwelve = 2131362996;
        itemOne = 2131362985;
        itemSeven = 2131362991;
        itemThree = 2131362987;
        itemEight = 2131362992;
        itemTwo = 2131362986;
        itemFour = 2131362988;
        itemNine = 2131362993;
        itemFive = 2131362989;
    }
}
