/*
 * An unchecked exception that hands its message and cause straight to RuntimeException.
 */
package app.core;

public class WrappedException extends RuntimeException {
	
	public WrappedException(String message, Throwable cause) {
		super(message, cause);
	}
}
