/*
 * Holds one shared ProvidedValue source: the constructor wraps a singleton provider of
 * ProviderImpl with Providers.doubleCheck, get delegates to it, and isEnabled reads enabled() from
 * the value of the shared INSTANCE.
 */
package app.core;

/**
 * Shared holder of the {@link ProvidedValue} provider.
 */
public final class ProviderHolder2 implements ValueProvider<ProvidedValue> {
  public static final ProviderHolder2 INSTANCE = new ProviderHolder2();
  public final ValueProvider<ProvidedValue> provider;

  public ProviderHolder2() {
    ValueProvider prov=Providers.singleton(new ProviderImpl());
    this.provider = Providers.doubleCheck(prov);
  }

  public static boolean isEnabled() {
    return INSTANCE.get().enabled();
  }

  @Override
  public final ProvidedValue get() {
    return provider.get();
  }
}
