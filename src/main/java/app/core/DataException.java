/*
 * Unchecked exception for data errors, carrying a message and optional cause.
 */
package app.core;

public class DataException extends RuntimeException
{

    public DataException(String s) {
        super(s);
    }

    public DataException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
