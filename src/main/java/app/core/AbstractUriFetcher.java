/*
 * Opens a content URI through a subclass-supplied open method and hands the result to an
 * image-loading callback, marked as local data. loadData keeps the opened object in the shared
 * data field, and cleanup later passes that same object to the subclass close method, so
 * subclasses own both opening and closing.
 */
package app.core;

import com.bumptech.glide.load.data.DataFetcher;
import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractUriFetcher<T> implements DataFetcher<T> {
    public final ContentResolver contentResolver;
    public final Uri uri;
    public T data;

    public abstract void close(T data) throws IOException;

    public abstract T open(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException;

    public AbstractUriFetcher(ContentResolver resources, Uri uri) {
        this.contentResolver = resources;
        this.uri = uri;
    }

    @Override
    public final void loadData(Priority priority, DataCallback<? super T> callback) {
        try {
            // Kept in the field so cleanup can close this exact object later.
            data = open(uri, contentResolver);
        } catch (FileNotFoundException e) {
            Log.isLoggable("LocalUriFetcher", Log.DEBUG);

            // A missing target is reported as a load failure, and data is left unchanged.
            callback.onLoadFailed(e);
            return;
        }
        callback.onDataReady(data);
    }

    @Override
    public void cleanup() {
        // Null means nothing was opened, so there is nothing to close; close failures are
        // swallowed so cleanup never throws.
        if (data != null) {
            try {
                close(data);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
