package app.core;

import java.io.File;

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
    public void writeTo(BufferedSink sink) {
        BufferedSource source = null;

        try {
            source = FileIo.openSource(this.file);
            long totalWritten = 0L;

            long read;
            while ((read = source.read(sink.buffer(), 2048L)) != -1L) {
                totalWritten += read;
                sink.flush();
                this.progressListener.onProgress(totalWritten);
            }
        } finally {
            IoUtils.closeQuietly(source);
        }

    }

    @Override
    public long contentLength() {
        return this.file.length();
    }

    @Override
    public MediaTypes contentType() {
        return MediaTypes.parse(this.mimeType);
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
