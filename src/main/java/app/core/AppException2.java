/*
 * Final AppException subtype that only passes its message to the superclass.
 */
package app.core;

public final class AppException2 extends AppException {

	public AppException2(String message) {
		super(message);
	}
	
}
