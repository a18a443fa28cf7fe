/*
 * Streams a local file as an OkHttp request body and reports progress while the bytes are copied.
 * writeTo copies the file straight into the sink's buffer in chunks, flushing and notifying the
 * listener after each chunk. contentLength comes from the file size and contentType from the given
 * MIME string.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileDownloadBody extends RequestBody {
    public final File file;
    public final FileDownloadBody.ProgressListener progressListener;
    public final String mimeType;

    public FileDownloadBody(File file, String mimeType, FileDownloadBody.ProgressListener progressListener) {
        this.file = file;
        this.mimeType = mimeType;
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSource source = null;

        try {
            source = Okio.buffer(Okio.source(this.file));
            long totalWritten = 0L;

            long read;
            // Each read moves at most 2048 bytes, and the listener gets a running total. For a
            // 5000-byte file it could see 2048, 4096, then 5000.
            while ((read = source.read(sink.buffer(), 2048L)) != -1L) {
                totalWritten += read;
                sink.flush();
                // The listener is called with no null check, so it must be non-null.
                this.progressListener.onProgress(totalWritten);
            }
        } finally {
            // Only the file source is closed here; the sink belongs to the caller.
            Util.closeQuietly(source);
        }

    }

    @Override
    public long contentLength() {
        return this.file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(this.mimeType);
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
