package app.core;

public final class StringProvider implements Provider<String> {
  @Override
  public String get() {
    return provideString();
  }

  public static StringProvider create() {
    return Holder.create();
  }

  public static String provideString() {
    // A null from the module fails here instead of reaching the caller.
    return NullChecks.checkNotNull(StringModule.provide(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class Holder {
    public static final StringProvider INSTANCE = new StringProvider();

    public static StringProvider create() {
      return INSTANCE;
    }
  }
}
