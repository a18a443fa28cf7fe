package app.core;

/**
 * Checked exception carrying a detail message.
 */
public final class ValidationException2 extends Exception {

	/**
	 * Constructs a new ValidationException2 with the specified detail message.
	 *
	 * @param message
	 *            The detail message
	 */
	public ValidationException2(String message) {
		// Checked, so callers must catch or declare it; only a message is stored, no cause.
		super(message);
	}
}
