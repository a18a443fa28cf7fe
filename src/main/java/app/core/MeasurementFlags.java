package app.core;

public final class MeasurementFlags implements NonNullOriginSource {
  public static final Flag<Boolean> nonNullOriginFlag;

  static {
    // Flags are read in the named package's flag context; created once when the class loads.
    final FlagFactory factory = new FlagFactory(PhenotypeContext.forPackage("com.google.android.gms.measurement"));
    // Defaults to true when no other value is supplied.
    nonNullOriginFlag = factory.booleanFlag("measurement.client.properties.non_null_origin", true);
  }

  @Override
  public final boolean isNonNullOriginEnabled() {
    return nonNullOriginFlag.get();
  }
}
