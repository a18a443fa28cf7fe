/*
 * Checked IOException subtype carrying neither message nor cause.
 */
package app.core;

import java.io.IOException;

public final class TransportException extends IOException {

    public TransportException() {
        super();
    }
}
