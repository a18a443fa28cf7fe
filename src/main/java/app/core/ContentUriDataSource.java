/*
 * Streams the bytes behind an Android content URI for ExoPlayer by opening an asset file
 * descriptor through the ContentResolver and reading from a FileInputStream on it. open must come
 * first: it positions the stream at the requested offset, works out how many bytes remain and
 * marks the transfer started. read then hands out bytes while counting them down, and close
 * releases the stream and descriptor and ends the transfer. Every IOException leaves as
 * ContentDataSourceException.
 */
package app.core;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ContentUriDataSource extends BaseDataSource {

    /**
     * Wraps any IOException from opening, reading or closing, so callers catch one type for this
     * source.
     */
    public static class ContentDataSourceException extends IOException {
        public ContentDataSourceException(IOException iOException) {
            super(iOException);
        }
    }

    public AssetFileDescriptor assetFileDescriptor;
    /**
     * Bytes still to read, or -1 when the length is unknown and reading runs until the stream
     * ends.
     */
    public long bytesRemaining;
    public FileInputStream inputStream;
    public boolean opened;
    public final ContentResolver resolver;
    public Uri uri;

    public ContentUriDataSource(Context context) {
        super(false);
        this.resolver = context.getContentResolver();
    }

    @Override
    public void close() throws ContentDataSourceException {
        // The nested finally blocks make each step run even when an earlier close throws. The
        // stream is nulled, the descriptor is closed and nulled, and transferEnded fires only if
        // open had succeeded, so listeners never see an end without a start.
        this.uri = null;
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException e) {
            throw new ContentDataSourceException(e);
        } finally {
            this.inputStream = null;
            try {
                if (this.assetFileDescriptor != null) {
                    this.assetFileDescriptor.close();
                }
            } catch (IOException e2) {
                throw new ContentDataSourceException(e2);
            } finally {
                this.assetFileDescriptor = null;
                if (this.opened) {
                    this.opened = false;
                    transferEnded();
                }
            }
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws ContentDataSourceException {
        try {
            Uri uri = dataSpec.uri;
            this.uri = uri;
            transferInitializing(dataSpec);
            AssetFileDescriptor openAssetFileDescriptor = this.resolver.openAssetFileDescriptor(uri, "r");
            this.assetFileDescriptor = openAssetFileDescriptor;
            if (openAssetFileDescriptor == null) {
                String valueOf = String.valueOf(uri);
                throw new FileNotFoundException(new StringBuilder(valueOf.length() + 36).append("Could not open file descriptor for: ").append(valueOf).toString());
            }
            FileDescriptor fileDescriptor = openAssetFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            this.inputStream = fileInputStream;
            long startOffset = openAssetFileDescriptor.getStartOffset();
            // The descriptor may cover a slice of a larger file, so the skip adds its start offset
            // and then subtracts it back. For startOffset 100 and position 50, the stream skips
            // 150 bytes and skip becomes 50. A shorter file skips less, which fails as
            // EOFException.
            long skip = fileInputStream.skip(dataSpec.position + startOffset) - startOffset;
            if (skip != dataSpec.position) {
                throw new EOFException();
            }
            long requestedLength = dataSpec.length;
            if (requestedLength != -1) {
                this.bytesRemaining = requestedLength;
            } else {
                long length = openAssetFileDescriptor.getLength();
                // An unknown descriptor length falls back to the channel size minus the channel
                // position; for example, 1000 minus 150 gives 850. A size of 0 is treated as an
                // unknown length.
                if (length == -1) {
                    FileChannel channel = fileInputStream.getChannel();
                    long size = channel.size();
                    if (size == 0) {
                        this.bytesRemaining = -1;
                    } else {
                        this.bytesRemaining = size - channel.position();
                        if (this.bytesRemaining < 0) {
                            throw new EOFException();
                        }
                    }
                } else {
                    // The descriptor length counts from its start offset, so length 500 with skip
                    // 50 leaves 450 bytes.
                    this.bytesRemaining = length - skip;
                    if (this.bytesRemaining < 0) {
                        throw new EOFException();
                    }
                }
            }
        } catch (IOException e) {
            throw new ContentDataSourceException(e);
        }
        this.opened = true;
        transferStarted(dataSpec);
        return this.bytesRemaining;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ContentDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (this.bytesRemaining == 0) {
            return -1;
        }
        int read;
        try {
            // Reads are capped at the bytes still owed: with 100 remaining and a 4096-byte
            // request, at most 100 are read.
            int bytesToRead = this.bytesRemaining != -1 ? (int) Math.min(this.bytesRemaining, (long) length) : length;
            read = Util.castNonNull(this.inputStream).read(buffer, offset, bytesToRead);
        } catch (IOException e) {
            throw new ContentDataSourceException(e);
        }
        // Reaching end of stream is normal only when the length is unknown; with a known count
        // left, it means the content was shorter than promised.
        if (read == -1) {
            if (this.bytesRemaining == -1) {
                return -1;
            }
            throw new ContentDataSourceException(new EOFException());
        }
        if (this.bytesRemaining != -1) {
            this.bytesRemaining -= (long) read;
        }
        bytesTransferred(read);
        return read;
    }
}
