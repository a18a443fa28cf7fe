package app.core;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class UriStreamLoader implements ModelLoader<Uri, InputStream> {
    public final Context context;

    public UriStreamLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, LoadOptions options) {
        return MediaStoreUris.isSupportedSize(width, height) && hasInfiniteLimit(options)
                ? new ModelLoader.LoadData<>(new ContactKey(uri), UriFetchers.create(context, uri))
                : null;
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUris.isSupportedUri(uri);
    }

    public final boolean hasInfiniteLimit(LoadOptions options) {
        Long size = options.get(LoaderOptions.LIMIT);
        return size != null && size == -1L;
    }

    /**
     * Factory for loading {@link InputStream Input Streams} from {@link Uri}s.
     */
    public static class UriStreamLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public UriStreamLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(ModelRegistry multiFactory) {
            return new UriStreamLoader(context);
        }
    }
}
