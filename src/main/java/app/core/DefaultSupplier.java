/*
 * A shared singleton, INSTANCE, whose get returns FlagValues.now() fresh on every call.
 */
package app.core;

public final class DefaultSupplier implements ValueSupplier {
  public static final ValueSupplier INSTANCE = new DefaultSupplier();

  @Override
  public final Object get() {
    // Touches the flag field; the value itself is not used.
    ConfigFlag<Long> flag = ConfigFlags.longFlag;
    return FlagValues.now();
  }
}
