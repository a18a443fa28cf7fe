/*
 * Stateless static helpers. Size text always goes through formatSize with steps of 1024. A Uri's
 * size comes from the file, the content provider's size column or a byte count of the stream.
 * Failures are logged through AppLogger rather than thrown.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File facts for messages and downloads: the size line of a media message, the size behind a
 * Uri, file name checks, quiet closing of streams, and the last path part of photo URLs.
 */
public class FileInfoBuilder {

    /** Last path part of a profile, group or cover photo URL (the image itself). */
    public static final String PHOTO_SUFFIX = "photo.jpg";

    /**
     * All four suffix methods return the same PHOTO_SUFFIX constant.
     */
    public static String getSuffix() {
        return PHOTO_SUFFIX;
    }

    public static String urlSuffix() {
        return PHOTO_SUFFIX;
    }

    public static String getPathSuffix() {
        return PHOTO_SUFFIX;
    }

    public static String buildPath() {
        return PHOTO_SUFFIX;
    }

    /**
     * Uses binary steps of 1024 and an English locale, so the decimal point is always a dot: 1023
     * gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Negative values stay in
     * bytes.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.ENGLISH, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.ENGLISH, "%.1f MB", mb);
        }
        // Gigabytes get two decimals, so 3221225472 gives "3.00 GB".
        return String.format(Locale.ENGLISH, "%.2f GB", mb / 1024.0);
    }

    /** The file-info text of a media message: its first line is the size. */
    public static String fromSize(long bytes) {
        return formatSize(bytes);
    }

    /**
     * Gives the same text as formatSize.
     */
    public static String describeSize(long bytes) {
        return formatSize(bytes);
    }

    /**
     * Returns 0 for a null Uri and when every way of measuring fails.
     */
    public static long getFileSize(Uri uri, Context context) {
        if (uri == null) {
            return 0;
        }
        if ("file".equals(uri.getScheme())) {
            // File.length gives 0 for a missing file, so file Uris never fall back to the other
            // methods.
            return new File(uri.getPath()).length();
        }
        // Content Uris first try the provider's size column; a missing, null or failing column
        // falls through to counting.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // As a last resort, reads the whole stream and sums the bytes read, which costs a full
        // read of a large file.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long total = 0;
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                total += n;
            }
            return total;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return 0;
    }

    /** A plain file name: not empty, no path separators, no parent references, no control characters. */
    public static boolean isValidFileName(String fileName) {
        // Rejects null, blank and names over 255 characters. Names such as "..." or names with
        // spaces pass, because only an exact "." or ".." is refused.
        if (fileName == null || fileName.trim().isEmpty() || fileName.length() > 255) {
            return false;
        }
        if (fileName.equals(".") || fileName.equals("..") || fileName.contains("/") || fileName.contains("\\")) {
            return false;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Refuses control characters 0 to 31 and DEL (127); other Unicode characters are
            // allowed.
            if (c < 32 || c == 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignores null, and logs close failures instead of throwing them.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * closeStream and closeInputStream only narrow the parameter type before delegating.
     */
    public static void closeStream(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeInputStream(InputStream in) {
        closeQuietly(in);
    }
}
