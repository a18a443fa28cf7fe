/*
 * Exposes one boolean measurement setting, read through a flag created in the measurement
 * namespace with true as its second argument; each call reads the flag again.
 */
package app.core;

public final class MeasurementFlags implements NonNullOriginSource {
  public static final Flag<Boolean> nonNullOriginFlag;

  static {
    final FlagFactory2 factory = new FlagFactory2(FlagNamespace.of("com.google.android.gms.measurement"));
    nonNullOriginFlag = factory.createFlag("measurement.client.properties.non_null_origin", true);
  }

  @Override
  public final boolean isNonNullOriginEnabled() {
    return nonNullOriginFlag.get();
  }
}
