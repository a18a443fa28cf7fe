/*
 * Wraps a stream so that, after mark(n), at most n more bytes can be read or skipped before it
 * reports end of stream; reset lifts the limit again. Every read path shares the remaining count:
 * clampToRemaining shrinks each request to the budget, and updateRemaining then subtracts what the
 * wrapped stream actually returned.
 */
package app.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Partial {@link InputStream} which allows only a limited number of bytes to be read.
 */
public class LimitedInputStream extends FilterInputStream {
    /**
     * Integer.MIN_VALUE means there is no limit.
     */
    public int remaining = Integer.MIN_VALUE; // do not set as final, mark() should reset

    public LimitedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int available() throws IOException {
        if (remaining == Integer.MIN_VALUE)
            return super.available();
        else
            return Math.min(remaining, super.available());
    }

    @Override
    public int read() throws IOException {
        if (clampToRemaining(1) == -1)
            return -1;

        int ret = super.read();
        updateRemaining(1);
        return ret;
    }

    @Override
    public long skip(long canSkip) throws IOException {
        canSkip = clampToRemaining(canSkip);
        // At the limit, skip reports 0 bytes skipped rather than -1.
        if (canSkip == -1)
            return 0;
        long skipped = super.skip(canSkip);
        updateRemaining(skipped);
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int max) throws IOException {
        max = (int) clampToRemaining(max);
        // Example: with 10 bytes left, a request for 100 reads at most 10 bytes; with 0 left, it
        // returns -1 at once without reading.
        if (max == -1)
            return -1;
        int read = super.read(buffer, offset, max);
        updateRemaining(read);
        return read;
    }

    public final long clampToRemaining(long requestedCount) {
        if (remaining == 0)
            return -1; // indicate to caller no more data available
        else if (remaining == Integer.MIN_VALUE || requestedCount <= remaining)
            return requestedCount;
        else
            return remaining;
    }

    public final void updateRemaining(long amountRead) {
        // A -1 end-of-stream result is not subtracted from the budget.
        if (remaining != Integer.MIN_VALUE && amountRead != -1)
            remaining -= amountRead;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        remaining = readlimit;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        remaining = Integer.MIN_VALUE; // no limit
    }
}
