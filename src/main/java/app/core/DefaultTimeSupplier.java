/*
 * Shared singleton supplier that returns the current timestamp from Timestamps.current on each get
 * call.
 */
package app.core;

public final class DefaultTimeSupplier implements Supplier {
  public static final Supplier INSTANCE = new DefaultTimeSupplier();

  @Override
  public final Object get() {
    Flag<Long> flag = Flags.timeFlag;
    return Timestamps.current();
  }
}
