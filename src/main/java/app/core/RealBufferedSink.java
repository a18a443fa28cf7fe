/*
 * Buffers writes in a Buffer2 and pushes them to a wrapped Sink. Each typed write appends to the
 * buffer and then calls emitCompleteSegments, which sends only whole segments and leaves any
 * partial tail buffered. emit and flush send everything, and flush also flushes the sink. close
 * sends what is left, closes the sink, marks the sink closed and rethrows the first failure. After
 * close, every write, emit and flush throws IllegalStateException("closed").
 */
package app.core;

import java.nio.ByteBuffer;

public final class RealBufferedSink implements BufferedSink {
    /**
     * Set only by close and never cleared; a closed sink stays closed for good.
     */
    public boolean closed;
    public final Sink sink;
    /**
     * Created by the constructor and owned by this sink; bytes wait here until an emit, flush or
     * close moves them to sink.
     */
    public final Buffer2 buffer;

    @Override
    public void write2(Buffer2 source, long byteCount) {
        Preconditions2.checkNotNull(source, "source");
        if (!this.closed) {
            this.buffer.write2(source, byteCount);
            emitCompleteSegments();
            return;
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink write(byte[] source) {
        Preconditions2.checkNotNull(source, "source");
        if (!this.closed) {
            this.buffer.write(source);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink write(byte[] source, int offset, int byteCount) {
        Preconditions2.checkNotNull(source, "source");
        if (!this.closed) {
            this.buffer.write(source, offset, byteCount);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    /**
     * Like the other typed writes, it appends to the buffer and returns the result of
     * emitCompleteSegments, which is this sink, so calls can be chained.
     */
    @Override
    public BufferedSink writeByte(int b) {
        if (!this.closed) {
            this.buffer.writeByte(b);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink writeShort(int s) {
        if (!this.closed) {
            this.buffer.writeShort(s);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public Timeout timeout() {
        return this.sink.timeout();
    }

    @Override
    public boolean isOpen() {
        return !this.closed;
    }

    /**
     * A second call returns at once. Buffered bytes are written first, and the sink is closed even
     * if that write failed. Only the first failure is kept, closed is set either way, and that
     * failure is rethrown unchecked.
     */
    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        Throwable thrown = null;
        try {
            if (this.buffer.size() > 0) {
                this.sink.write2(this.buffer, this.buffer.size());
            }
        } catch (Throwable e) {
            thrown = e;
        }
        try {
            this.sink.close();
        } catch (Throwable e) {
            if (thrown == null) {
                thrown = e;
            }
        }
        this.closed = true;
        if (thrown != null) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public BufferedSink emitCompleteSegments() {
        // Sends only whole segments as counted by completeSegmentByteCount: with one full segment
        // plus 100 bytes buffered, the full segment goes to the sink and the 100 bytes stay.
        if (!this.closed) {
            long byteCount = this.buffer.completeSegmentByteCount();
            if (byteCount > 0) {
                this.sink.write2(this.buffer, byteCount);
            }
            return this;
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public void flush() {
        if (!this.closed) {
            if (this.buffer.size() > 0) {
                this.sink.write2(this.buffer, this.buffer.size());
            }
            this.sink.flush();
            return;
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink emit() {
        if (!this.closed) {
            long byteCount = this.buffer.size();
            if (byteCount > 0) {
                this.sink.write2(this.buffer, byteCount);
            }
            return this;
        }
        throw new IllegalStateException("closed".toString());
    }

    /**
     * This method and bufferField both return the live buffer; bytes put into it directly reach
     * the sink only on the next emit, flush or close.
     */
    @Override
    public Buffer2 getBuffer() {
        return this.buffer;
    }

    @Override
    public Buffer2 bufferField() {
        return this.buffer;
    }

    @Override
    public long writeAll(BufferedSource source) {
        Preconditions2.checkNotNull(source, "source");
        long totalBytesRead = 0;
        while (true) {
            long readCount = source.read(this.buffer, (long) 8192);
            if (readCount == -1) {
                return totalBytesRead;
            }
            totalBytesRead += readCount;
            emitCompleteSegments();
        }
    }

    @Override
    public BufferedSink writeUtf8(String string) {
        Preconditions2.checkNotNull(string, "string");
        if (!this.closed) {
            this.buffer.writeUtf8(string);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink writeInt(int i) {
        if (!this.closed) {
            this.buffer.writeInt(i);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink writeDecimalLong(long v) {
        if (!this.closed) {
            this.buffer.writeDecimalLong(v);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public BufferedSink writeByteString(ByteData byteString) {
        Preconditions2.checkNotNull(byteString, "byteString");
        if (!this.closed) {
            this.buffer.writeByteString(byteString);
            return emitCompleteSegments();
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public int write(ByteBuffer source) {
        Preconditions2.checkNotNull(source, "source");
        if (!this.closed) {
            int result = this.buffer.write(source);
            emitCompleteSegments();
            return result;
        }
        throw new IllegalStateException("closed".toString());
    }

    @Override
    public String toString() {
        return "buffer(" + this.sink + ')';
    }

    /**
     * Starts open with a new empty buffer; a null sink is rejected by the precondition check.
     */
    public RealBufferedSink(Sink sink) {
        Preconditions2.checkNotNull(sink, "sink");
        this.sink = sink;
        this.buffer = new Buffer2();
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable
        // propagates. The declared RuntimeException return lets close write throw
        // sneakyThrow(thrown), though the method never actually returns.
        throw (T) thrown;
    }
}
