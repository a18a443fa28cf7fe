/*
 * Binds a key to a ValueLoader.ValueLoaderKey so that map resolves the value on demand through
 * ValueLoader.loadValue against the registry passed in; create is the only way to build one.
 */
package app.core;

public final class LoaderBinding implements Mapper {
  private final String key;
  private final ValueLoader.ValueLoaderKey config;

  private LoaderBinding(String key,ValueLoader.ValueLoaderKey loaderKey)
  {
    this.key=key;
    this.config=loaderKey;
  }

  public static Mapper create(String key,ValueLoader.ValueLoaderKey loaderKey)
  {
    return new LoaderBinding(key,loaderKey);
  }

  @Override
  public Object map(Registry registry) {
    return ValueLoader.loadValue(key,config,registry);
  }
}
