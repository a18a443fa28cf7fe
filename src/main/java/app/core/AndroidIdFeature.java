/*
 * Defines a boolean flag in a fixed namespace and reports the feature as enabled when that flag
 * reads true; the flags are registered once, in the static initializer.
 */
package app.core;

/**
 * {@link Flag}s controlling Android ID feature.
 */
public final class AndroidIdFeature implements Enableable {
    /**
     * Controls deletion of the Android ID.
     */
    public static final Flag<Boolean> androidIdDeleteFeature;

    static {
        FlagFactory2 factoryBool = new FlagFactory2(FlagNamespace.of("com.google.android.gms.measurement"));
        // The default is true, so the feature counts as on unless the flag source supplies another
        // value.
        androidIdDeleteFeature = factoryBool.createFlag("measurement.androidId.delete_feature", true);
        factoryBool.createFlag("measurement.log_androidId_enabled", false);
    }

    @Override
    public final boolean isEnabled() {
        return androidIdDeleteFeature.get();
    }
}
