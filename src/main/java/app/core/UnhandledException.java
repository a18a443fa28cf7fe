/*
 * Unchecked exception that carries no message and no cause.
 */
package app.core;

public class UnhandledException extends RuntimeException {
	public UnhandledException() {
		super();
	}
}
