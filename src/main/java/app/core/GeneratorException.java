/*
 * Processing exception that keeps only the message; the JsonGenerator argument is not stored, and
 * the parent receives null.
 */
package app.core;

import com.fasterxml.jackson.core.JsonGenerator;

public class GeneratorException extends ProcessingException {
	public GeneratorException(String message, JsonGenerator generator) {
		super(message, null);
	}
}
