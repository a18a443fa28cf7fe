/*
 * Carries a display name that toString returns, "identity" unless reassigned, plus a static array
 * of four easing names filled when the class loads.
 */
package app.core;

public class EasingType {
    public String name = "identity";
    public static String[] easingNames;

    static {
        new EasingType();
        easingNames = new String[]{"standard", "accelerate", "decelerate", "linear"};
    }

    @Override
    public String toString() {
        return name;
    }

}
