/*
 * Exposes a boolean flag, defaulting to false, as a feature that always reports itself supported
 * and reads its enabled state from the flag on each call.
 */
package app.core;

/**
 * Provides the "measurement.ga.ga_app_id" flag value.
 */
public final class GaAppIdFlagProvider implements /* Feature flag */ GaAppIdFeature {
    public static final Flag<Boolean> gaAppIdFlag = new FlagFactory2(FlagNamespace.of("com.google.android.gms.measurement"))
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
