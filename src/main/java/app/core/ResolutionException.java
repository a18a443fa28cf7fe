/*
 * The IOException family for failed DNS resolution. Its subclasses cover a repeated query and an
 * exceeded per-resolution query count.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;

import org.minidns.dnsmessage.Question;

public class ResolutionException extends IOException {

    public ResolutionException(String message) {
        super(message);
    }

    public static class DuplicateQueryException extends ResolutionException {
        public DuplicateQueryException(InetAddress address, Question question) {
            // The message names both the question and the address it was already sent to, so the
            // loop can be traced from the log.
            super("Resolution loop: " + question + " was already sent to " + address);
        }
    }

    public static class TooManyQueriesException extends ResolutionException {
        public TooManyQueriesException() {
            super("Too many queries for one resolution");
        }
    }
}
