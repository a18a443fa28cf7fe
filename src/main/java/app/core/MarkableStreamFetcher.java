package app.core;

import java.io.InputStream;

public final class MarkableStreamFetcher implements Fetcher<InputStream> {
    public final MarkableInputStream bufferedStream;

    public MarkableStreamFetcher(InputStream incoming, KeyedStore byteArrayPool) {
        bufferedStream = new MarkableInputStream(incoming, byteArrayPool);
        bufferedStream.mark(5242880);
    }

    public void releaseStream() {
        bufferedStream.release();
    }

    @Override
    public void cleanup() {
        bufferedStream.releaseBuffers();
    }

    @Override
    public InputStream getStream() {
        // Reset the stream so that it's ready for the fetcher to read
        bufferedStream.reset();
        return bufferedStream;
    }

    public static final class MarkableStreamFactory
            implements Fetcher.FetcherFactory<InputStream> {
        public final KeyedStore bufferPool;

        public MarkableStreamFactory(KeyedStore byteArrayPool) {
            bufferPool = byteArrayPool;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public Fetcher<InputStream> buildLoader(InputStream data) {
            return new MarkableStreamFetcher(data, bufferPool);
        }
    }
}
