/*
 * An IOException that always carries both a message and an underlying cause.
 */
package app.core;

import java.io.IOException;

public class ProcessingException extends IOException {

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
