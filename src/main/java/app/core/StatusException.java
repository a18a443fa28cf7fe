/*
 * A checked exception carrying only an integer status, with no message.
 */
package app.core;

public class StatusException extends Exception {
    public final int status;

    public StatusException(int status) {
        this.status = status;
    }
}
