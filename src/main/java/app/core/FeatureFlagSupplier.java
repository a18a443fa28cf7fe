/*
 * Supplies FeatureOptions through a delegate built around one FeatureDefaults created along with
 * INSTANCE; isEnabled reads the flag through that shared INSTANCE.
 */
package app.core;

public final class FeatureFlagSupplier implements Lazy<FeatureOptions> {
    public static final FeatureFlagSupplier INSTANCE = new FeatureFlagSupplier();

    public final Lazy<FeatureOptions> delegate = Providers.memoize(
            Providers.ofInstance(new FeatureDefaults()));

    @Override
    public FeatureOptions get() {
        return delegate.get();
    }

    public static boolean isEnabled() {
        return INSTANCE.get().isEnabled();
    }
}
