package app.core;

/**
 * Reads the flag that controls alphabetical validation of parameter names.
 */
public final class ParamNameValidator implements ParamNameValidationFlags {
	/**
	 * Built once when the class loads; every call reads through this one shared flag.
	 */
	public static final Flag<Boolean> validateParamNamesFlag = new FlagFactory2(
			FlagNamespace.of("com.google.android.gms.measurement"))
			.createFlag("measurement.sdk.collection.validate_param_names_alphabetical",
					true);

	@Override
	public final boolean validateParamNamesAlphabetical() {
		// This class keeps no copy of the value; each call asks the flag.
		return validateParamNamesFlag.get();
	}
}
