package app.core;

/**
 * Provides the "measurement.ga.ga_app_id" flag value.
 */
public final class GaAppIdFlagProvider implements /* Feature flag */ GaAppIdFeature {
    public static final ConfigFlag<Boolean> gaAppIdFlag = new ConfigFlagFactory(ConfigSources.fromPackage("com.google.android.gms.measurement"))
        .createFlag("measurement.ga.ga_app_id", false);

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isGaAppIdEnabled() {
        return gaAppIdFlag.get().booleanValue();
    }
}
