/*
 * Exposes static feature checks that each read a FeatureGate from one shared INSTANCE. The
 * provider wraps a new SettingsImpl, passed through Providers.memoize.
 */
package app.core;

public final class FeatureGate2 implements Lazy<FeatureGate> {
    public static final FeatureGate2 INSTANCE = new FeatureGate2();
    public final Lazy<FeatureGate> provider;

    public FeatureGate2() {
        final Lazy<FeatureGate> monitoredProvider = Providers.of(new SettingsImpl());

        provider = Providers.memoize(monitoredProvider);
    }

    @Override
    public final FeatureGate get() {
        return provider.get();
    }

    /**
     * Each static check goes through INSTANCE.get() rather than caching a FeatureGate itself.
     */
    public static boolean isSupported() {
        return INSTANCE.get().isAvailable();
    }

    // The flag is read but the result is ignored; the feature always reports as enabled.
    public static boolean enableFeature() {
        INSTANCE.get().isEnabled();
        return true;
    }

    public static boolean isActive() {
        return INSTANCE.get().isActive();
    }

    /**
     * Returns isReady(), not a separate permission flag.
     */
    public static boolean isAllowed() {
        return INSTANCE.get().isReady();
    }
}
