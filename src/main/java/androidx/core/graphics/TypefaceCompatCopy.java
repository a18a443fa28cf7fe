/*
 * Creates typefaces through one API-level-specific implementation chosen when the class loads, and
 * keeps those made from font resources in a small shared LRU cache. The resource-based creators,
 * createFromFontResult and createFromResourceFile, store each non-null result under a key built
 * from the resource package, id and style, and getCachedTypeface reads that same key back.
 * createFromFontResult sends provider entries to FontsContractCompat and file-family entries to
 * the implementation, and notifies any callback itself only on the file path. createTypeface and
 * createFromFallback derive a styled typeface from an existing one, and reach the implementation
 * only below API 21.
 */
package androidx.core.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.collection.LruCache;
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Helper for accessing features in {@link Typeface}.
 */
@SuppressLint("NewApi")
public class TypefaceCompatCopy {

    /**
     * Assigned exactly once in the static block, and every creation path below delegates to this
     * one instance, so its choice holds for the whole process.
     */
    public static final TypefaceCompatBaseImpl IMPL;
    /**
     * Shared by every caller. Entries are added only for non-null typefaces, keyed by
     * createCacheKey.
     */
    public static final LruCache<String, Typeface> fontCache = new LruCache<>(16);

    static {
        // Chosen once at class load. Checks run from the newest SDK down, so each device gets the
        // highest matching implementation. API 24 is used only when isUsable() is true; otherwise
        // API 21 applies.
        if (Build.VERSION.SDK_INT >= 29) {
            IMPL = new TypefaceCompatApi29Impl();
        } else if (Build.VERSION.SDK_INT >= 28) {
            IMPL = new TypefaceCompatApi28Impl();
        } else if (Build.VERSION.SDK_INT >= 26) {
            IMPL = new TypefaceCompatApi26Impl();
        } else if (Build.VERSION.SDK_INT >= 24
                && TypefaceCompatApi24Impl.isUsable()) {
            IMPL = new TypefaceCompatApi24Impl();
        } else if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new TypefaceCompatApi21Impl();
        } else {
            IMPL = new TypefaceCompatBaseImpl();
        }
    }

    public static String createCacheKey(Resources resources, int id, int style) {
        // Package name, id and style joined by "-"; for package p, id 42 and style 1 the key is
        // "p-42-1". Each style of one font gets its own entry.
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    public static Typeface getCachedTypeface(Resources resources, int id, int style) {
        // Returns null on a miss or after eviction: once more than 16 keys are stored, the least
        // recently used one is dropped.
        return fontCache.get(createCacheKey(resources, id, style));
    }

    public static Typeface createTypeface(Context context, Typeface base, int style) {
        // Checked on every API level, even on those where the context is not used afterwards.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Below API 21 the font-file fallback is tried first; a null result falls through to
        // Typeface.create.
        if (Build.VERSION.SDK_INT < 21) {
            Typeface result = createFromFallback(context, base, style);
            if (result != null) return result;
        }
        // From API 21 up this is the only path, so the font-file fallback never runs there.
        return Typeface.create(base, style);
    }

    /**
     * Creates a new Typeface from the font file found for {@code base}, or returns null if none is found.
     */
    public static Typeface createFromFallback(Context context, Typeface base, int style) {
        final FontFamilyFilesResourceEntry fontFile = IMPL.getFontFamily(base);
        // No font-family files are known for base, and createTypeface then falls through to
        // Typeface.create.
        if (fontFile == null) {
            return null;
        }
        return IMPL.createFromFontFamilyFilesResourceEntry(context, fontFile,
                context.getResources(), style);
    }

    /**
     * Creates a typeface from a font result and caches it.
     *
     * @param context The context.
     * @param result The font information
     * @param resources The resources
     * @param id The resource ID
     * @param style The typeface style.
     * @param callback The callback to receive the loaded typeface, or null.
     * @param handler The handler used for the callback.
     * @param isRequestFromLayoutInflater Whether the Typeface is requested via layout inflater.
     * @return The created Typeface
     */
    public static Typeface createFromFontResult(Context context, FamilyResourceEntry result,
            Resources resources, int id, int style, FontCallback callback, Handler handler,
            boolean isRequestFromLayoutInflater) {
        Typeface typeface;
        // Anything that is not a provider entry is cast to a file-family entry in the else branch.
        if (result instanceof ProviderResourceEntry) {
            final ProviderResourceEntry providerInfo = (ProviderResourceEntry) result;
            // For inflater requests, blocking follows the provider's fetch strategy, where 0 means
            // block. Otherwise the call blocks only when there is no callback to notify.
            final boolean isBlocking = isRequestFromLayoutInflater
                    ? providerInfo.getFetchStrategy() == 0
                    : callback == null;
            // Only inflater requests use the provider's timeout; others pass -1.
            final int timeout = isRequestFromLayoutInflater ? providerInfo.getTimeout()
                    : -1;
            // For example, an inflater request with fetch strategy 0 blocks and uses the provider
            // timeout, while a non-inflater call with a callback does not block and passes -1. The
            // callback goes to getFontSync and is not notified by this method.
            typeface = FontsContractCompat.getFontSync(context,
                    providerInfo.getRequest(), callback, handler, isBlocking, timeout, style);
        } else {
            typeface = IMPL.createFromFontFamilyFilesResourceEntry(context, (FontFamilyFilesResourceEntry) result,
                    resources, style);
            // File-based results also notify the callback, asynchronously through handler; failure
            // is reported with code -3.
            if (callback != null) {
                if (typeface != null) {
                    callback.callbackSuccessAsync(typeface, handler);
                } else {
                    callback.callbackFailAsync(
                            -3, handler);
                }
            }
        }
        // Failures are not cached, so a later request retries the load.
        if (typeface != null) {
            // Provider results are cached under the same resource key as file results, so
            // getCachedTypeface finds either kind.
            fontCache.put(createCacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    /**
     * Creates a typeface from the given font families.
     *
     * @param context A context
     * @param cancellationSignal A signal to cancel the operation in progress.
     * @param families A list of families to be queried.
     * @param style The typeface style.
     * @return The created typeface.
     */
    public static Typeface createFromFontFamilies(Context context,
            CancellationSignal cancellationSignal, FontInfo[] families, int style) {
        // Results from this path are never put in fontCache, unlike those from the two
        // resource-based creators.
        return IMPL.createFromFontInfo(context, cancellationSignal, families, style);
    }

    /**
     * Creates a typeface from a resource file and caches it.
     *
     * @param context A context to be used for loading resources
     * @param resources The resources to load the font resource
     * @param id The resource identifier
     * @param path The path for the font resource.
     * @param style The target style for the font.
     * @return A Typeface object, or null when none was created.
     */
    public static Typeface createFromResourceFile(Context context, Resources resources, int id,
            String path, int style) {
        // The cache key below uses only resources, id and style, not path, so two paths with the
        // same id and style share one entry.
        Typeface typeface = IMPL.createFromResourcesFontFile(context, resources, id, path, style);
        // As above, only a created typeface is cached.
        if (typeface != null) {
            String key = createCacheKey(resources, id, style);
            fontCache.put(key, typeface);
        }
        return typeface;
    }
}
