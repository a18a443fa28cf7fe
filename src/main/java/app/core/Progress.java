/*
 * Both fields are final; the constructor stores them as given, without checks.
 */
package app.core;

/**
 * The state of a transfer that ProgressListener.onProgress reports: bytes done of the total.
 */
public class Progress {

    public final long done;
    public final long total;

    public Progress(long done, long total) {
        this.done = done;
        this.total = total;
    }
}
