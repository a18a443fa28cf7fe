/*
 * Reaches Uri content through the context's ContentResolver. readUri returns Uris that already
 * name a file as they are and copies any other content byte for byte into the cache directory,
 * naming the copy after displayName. readBitmap decodes straight from the stream.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads content behind a Uri: as a bitmap, or as a local file (content Uris are copied into the
 * app's cache so that they have a path).
 */
public class UriReader {

    public static Bitmap readBitmap(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, so that case is turned into an IOException here.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return BitmapFactory.decodeStream(in);
        }
    }

    public static Uri readUri(Context context, Uri uri) throws IOException {
        if (uri == null || uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri;
        }
        String name = displayName(context, uri);
        // The millisecond prefix separates copies of one name made at different times; without a
        // display name the copy is called file.
        File out = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + (name != null ? name : "file"));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
        return Uri.fromFile(out);
    }

    public static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the last path element is kept, so a name containing slashes stays a single
                // file in the cache directory. A null name makes the File constructor throw, and
                // the catch turns that into the fallback.
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : null;
    }
}
