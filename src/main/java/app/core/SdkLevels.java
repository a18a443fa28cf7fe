/*
 * Static checks of the running device's API level, each true when Build.VERSION.SDK_INT is at
 * least the named release: 15 Ice Cream Sandwich MR1, 16 to 18 the Jelly Bean releases, 19 KitKat,
 * 20 KitKat Watch, 21 Lollipop, 24 Nougat, 26 Oreo and 28 Pie.
 */
package app.core;

import android.os.Build;

public final class SdkLevels {
    /**
     * Returns true on any device.
     */
    public static boolean alwaysTrue() { return true; }
    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= 16;
    }
    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= 17;
    }
    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }
    public static boolean isAtLeastIceCreamSandwichMr1() {
        return Build.VERSION.SDK_INT >= 15;
    }
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }
    public static boolean isAtLeastKitKatWatch() {
        return Build.VERSION.SDK_INT >= 20;
    }
    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isAtLeastPie() { return Build.VERSION.SDK_INT >= 28; }
}
