/*
 * Collects bytes for one target type behind a fixed three-byte prefix. setTarget arms the buffer
 * only when the type matches and restarts length at 3. write appends while the buffer is armed,
 * and consume closes it and marks it finished. reset clears both flags.
 */
package app.core;

import com.google.android.exoplayer2.util.Assertions;
import java.util.Arrays;

public final class ChunkBuffer {
    public final int target;
    public boolean active;
    public byte[] data;
    public int length;
    public boolean finished;

    public ChunkBuffer(int targetType, int capacity) {
        this.target = targetType;
        // Three extra bytes are kept for the prefix, and byte 2 is set here once; writes always
        // start at length 3 or later, so they never overwrite it.
        this.data = new byte[capacity + 3];
        this.data[2] = 1;
    }

    public void write(byte[] chunk, int start, int end) {
        if (!active) {
            return;
        }
        int length = end - start;
        // Growth allocates twice the required size: 10 stored bytes plus 8 incoming on a 16-byte
        // array reallocates to 36.
        if (data.length < this.length + length) {
            data = Arrays.copyOf(data, (this.length + length) * 2);
        }
        System.arraycopy(chunk, start, data, this.length, length);
        this.length += length;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean consume(int readBytes) {
        if (!active) {
            return false;
        }
        // Subtracts readBytes from length and disarms the buffer, so later writes are ignored
        // until setTarget arms it again.
        length -= readBytes;
        active = false;
        finished = true;
        return true;
    }

    public void reset() {
        active = false;
        finished = false;
    }

    public void setTarget(int type) {
        // Throws if the buffer is still armed, so each chunk must be consumed or reset before a
        // new target is set.
        Assertions.checkState(!active);
        active = type == this.target;
        if (active) {
            this.length = 3;
            finished = false;
        }
    }
}
