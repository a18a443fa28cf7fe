/*
 * Shares one instance whose provider is built from DefaultFeatureModule by Providers.fromModule
 * and wrapped by Providers.memoize; isEnabled returns isSatisfied from that instance's
 * ConditionCheck.
 */
package app.core;

public final class FeatureFlags2 implements Lazy<ConditionCheck> {
  public static final FeatureFlags2 INSTANCE;
  public final Lazy<ConditionCheck> provider;

  public FeatureFlags2() {
    Lazy ff = Providers.fromModule(new DefaultFeatureModule());
    provider = Providers.memoize(ff);
  }

  public static boolean isEnabled() {
    return INSTANCE.get().isSatisfied();
  }

  @Override
  public final ConditionCheck get() {
    return provider.get();
  }

  static {
    INSTANCE = new FeatureFlags2();
  }
}
