/*
 * Checked exception with a message and optional cause, null when omitted.
 */
package app.core;

public class ChainedException extends Exception {
    public ChainedException(String message) {
        this(message, null);
    }

    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
