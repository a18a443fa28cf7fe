/*
 * Singleton whose get delegates to one provider: Providers.ofInstance around a single
 * DefaultSettingsSource, wrapped by Providers.memoize. The static isEnabled and initialize route
 * through that same INSTANCE.
 */
package app.core;

public final class FeatureFlags3 implements Lazy<FeatureConfig> {
  public static final FeatureFlags3 INSTANCE = new FeatureFlags3();

  public final Lazy<FeatureConfig> provider;

  public FeatureFlags3() {
    Lazy d8Switch = Providers.ofInstance(new DefaultSettingsSource());
    this.provider = Providers.memoize(d8Switch);
  }

  public static boolean isEnabled() {
    return INSTANCE.get().isEnabled();
  }

  public static boolean initialize() {
    INSTANCE.get().initialize();
    // Returns true unconditionally; any failure inside initialize surfaces as an exception rather
    // than as false.
    return true;
  }

  @Override
  public final FeatureConfig get() {
    return provider.get();
  }
}
