/*
 * Lets Glide read an InputStream more than once. The stream is wrapped in a pooled
 * RecyclableBufferedInputStream and marked at its start, and rewindAndGet resets to that mark
 * before handing the stream out. The nested factory builds one such rewinder per incoming stream,
 * and all of them share one ArrayPool.
 */
package app.core;

import java.io.IOException;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.data.DataRewinder;
import java.io.InputStream;

public final class MarkableStreamFetcher implements DataRewinder<InputStream> {
    public final RecyclableBufferedInputStream bufferedStream;

    public MarkableStreamFetcher(InputStream incoming, ArrayPool byteArrayPool) {
        bufferedStream = new RecyclableBufferedInputStream(incoming, byteArrayPool);
        // The mark stays valid for up to 5242880 bytes (5 MiB) of reading. Once more than that has
        // been read, the reset in rewindAndGet may fail.
        bufferedStream.mark(5242880);
    }

    public void releaseStream() {
        bufferedStream.fixMarkLimit();
    }

    @Override
    public void cleanup() {
        // Lets the wrapped stream give up its pooled resources, so the stream must not be read
        // after this.
        bufferedStream.release();
    }

    @Override
    public InputStream rewindAndGet() throws IOException {
        // Reset the stream so that it's ready for the fetcher to read
        bufferedStream.reset();
        return bufferedStream;
    }

    public static final class MarkableStreamFactory
            implements DataRewinder.Factory<InputStream> {
        public final ArrayPool bufferPool;

        public MarkableStreamFactory(ArrayPool byteArrayPool) {
            bufferPool = byteArrayPool;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataRewinder<InputStream> build(InputStream data) {
            return new MarkableStreamFetcher(data, bufferPool);
        }
    }
}
