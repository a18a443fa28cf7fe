/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package app.core;

/**
 * A user input that cannot be sent as it is; the message is meant to be shown to the user.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
