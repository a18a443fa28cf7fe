/*
 * Glide model loader that turns MediaStore video URIs into thumbnail input streams. handles
 * filters the URIs, and buildLoadData accepts a request only at thumbnail size with the
 * TARGET_FRAME option at -1. The nested factory creates a new loader on each build call.
 */
package app.core;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class UriStreamLoader implements ModelLoader<Uri, InputStream> {
    public final Context context;

    public UriStreamLoader(Context context) {
        // Keeps the application context so that a loader never holds an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Returning null declines the request; when it is accepted, the URI itself serves as the
        // cache key.
        return MediaStoreUtil.isThumbnailSize(width, height) && hasInfiniteLimit(options)
                ? new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri))
                : null;
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public final boolean hasInfiniteLimit(Options options) {
        Long size = options.get(VideoDecoder.TARGET_FRAME);
        // Null is tested first because comparing the Long with -1L unboxes it; an unset option
        // gives false and -1 gives true.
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
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UriStreamLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
