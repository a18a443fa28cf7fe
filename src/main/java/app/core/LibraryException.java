/*
 * Checked exception carrying a message and, optionally, the Throwable that caused it.
 */
package app.core;

public class LibraryException extends Exception {
    public LibraryException(String errorMessage) {
        super(errorMessage);
    }

    public LibraryException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }
}
