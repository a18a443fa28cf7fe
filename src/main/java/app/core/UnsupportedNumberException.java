/*
 * Unchecked exception whose message gives the fully qualified name of the rejected number class.
 */
package app.core;

public class UnsupportedNumberException extends RuntimeException{
    public UnsupportedNumberException(Class klass) {
        super("Unsupported number class: " + klass.getName());
    }
}
