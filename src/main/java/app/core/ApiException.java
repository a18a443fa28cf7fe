/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package app.core;

public class ApiException extends Exception {
    public ApiException(String str) {
        super(str);
    }
}
