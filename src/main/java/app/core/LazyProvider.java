package app.core;

/**
 * A {@link Provider2} that obtains its value from a {@link ServiceFactory} and a {@link Config}.
 */
public final class LazyProvider implements Provider2 {

  public final ServiceFactory source;

  /**
   * Despite the name, this is the Config passed to ServiceFactory.provide.
   */
  public final Config factory;

  public LazyProvider(ServiceFactory source, Config factory) {
    this.source = source;
    this.factory = factory;
  }

  /**
   * Returns a provider for the given source and config.
   *
   * @param source the service factory
   * @param factory the config passed to the service factory
   * @return a new instance of the provider
   */
  public static Provider2 of(ServiceFactory source, Config factory) {
    return new LazyProvider(source, factory);
  }

  @Override
  public Object get() {
    // No result is stored here; every call delegates again.
    return ServiceFactory.provide(source, factory);
  }
}
