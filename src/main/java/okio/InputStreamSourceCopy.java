/*
 * Reads from an InputStream straight into the tail segment of an okio Buffer, one bounded read per
 * call, and returns okio's byte count or -1 at end of stream. Every throwable is passed on
 * unchanged through sneakyThrow, except one Android socket AssertionError, which becomes an
 * IOException.
 */
package okio;

import java.io.IOException;
import java.io.InputStream;

import app.core.Preconditions2;

public final class InputStreamSourceCopy implements Source {
  public final InputStream input;
  public final Timeout timeout;

  public InputStreamSourceCopy(InputStream input, Timeout timeout) {
    // Null arguments are rejected when the object is built rather than at the first read.
    Preconditions2.checkNotNull(input, "input");
    Preconditions2.checkNotNull(timeout, "timeout");
	this.input = input;
    this.timeout = timeout;
  }

  @Override
  public Timeout timeout() {
    return timeout;
  }

  @Override
  public long read(Buffer sink, long byteCount) {
    Preconditions2.checkNotNull(sink, "sink");
    // A zero request returns 0 without checking the timeout or touching the sink.
    if (byteCount == 0) return 0;
    // Written as !(byteCount >= 0), so any negative count is rejected with its value in the
    // message.
    if (!(byteCount >= 0)) {
      throw new IllegalArgumentException("byteCount < 0: ".concat(String.valueOf(byteCount)));
    }
    try {
      try {
        // The timeout is checked once, before the read; a read that blocks is not interrupted by
        // it.
        timeout.throwIfReached();
        // Asks for a segment with at least one free byte, taking a new one if the tail is full.
        Segment tail = sink.writableSegment$okio(1);
        // Copies only into the tail segment's free space, assuming 8192-byte segments; a tail with
        // limit 8000 takes at most 192 bytes.
        int maxToCopy = (int) Math.min(byteCount, 8192 - tail.limit);
        // The stream may return fewer bytes than maxToCopy, and only the count it returns is
        // added.
        int bytesRead = input.read(tail.data, tail.limit, maxToCopy);
        if (bytesRead == -1) {
          // An empty tail taken only for this read is unlinked and recycled, so end of stream
          // leaves no empty segment in the sink.
          if (tail.pos == tail.limit) {
            sink.head = tail.pop();
            SegmentPool.recycle(tail);
          }
          return -1;
        }
        tail.limit += bytesRead;
        // Size is updated only after limit, keeping both in step with the copied bytes.
        sink.setSize$okio(sink.size() + bytesRead);
        return bytesRead;
      } catch (AssertionError e) {
        // This Android socket AssertionError is turned into an IOException; other assertion errors
        // are rethrown.
        if (Okio.isAndroidGetsocknameError(e)) throw new IOException(e);
        throw e;
      }
    } catch (Throwable undeclared) {
      // Rethrows the original throwable unchanged, including any IOException from the stream.
      throw sneakyThrow(undeclared);
    }
  }

  public void close() throws IOException {
    // Closing the source closes the stream it wraps.
    input.close();
  }

  @Override
  public String toString() {
    return "source(" + input + ")";
  }

  // Lets checked exceptions pass through read(), which does not declare them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
