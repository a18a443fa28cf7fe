/*
 * Reads and writes strings in the private PREF_GIM SharedPreferences file and offers several alias
 * names for each operation. Reads always go to the file and never to the in-memory map. That map
 * is handed over through attachCache; until then it is null and writes touch only the file.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String preferences addressed context first, in the same file "PREF_GIM" as PreferenceStore2.
 * Writes drop the key from PreferenceStore2's cache so that it never serves an older value.
 */
public final class PreferenceStore {

    /**
     * Volatile, so a map attached on one thread is seen by the others. Each use copies it to a
     * local first, so the null check and the call see the same map.
     */
    private static volatile Map<String, Object> sharedCache;

    private PreferenceStore() {
    }

    static void attachCache(Map<String, Object> cache) {
        sharedCache = cache;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key) {
        // A missing key yields the "" default. The null check also covers a stored null, so
        // callers never receive null.
        String value = prefs(ctx).getString(key, "");
        return value == null ? "" : value;
    }

    public static String get(Context ctx, String key) {
        return getString(ctx, key);
    }

    public static String getValue(Context ctx, String key) {
        return getString(ctx, key);
    }

    public static String getPreference(Context ctx, String key) {
        return getString(ctx, key);
    }

    /** The URL stored under an endpoint name by the login response. */
    public static String getEndpoint(Context ctx, String name) {
        return getString(ctx, name);
    }

    public static void putString(Context ctx, String key, String value) {
        // commit() writes synchronously before the key is evicted. Evicting only after the file
        // holds the new value stops a reader from caching the old value again in between.
        prefs(ctx).edit().putString(key, value).commit();
        Map<String, Object> cache = sharedCache;
        if (cache != null) {
            cache.remove(key);
        }
    }

    public static void put(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    public static void putValue(Context ctx, String key, String value) {
        putString(ctx, key, value);
    }

    /** Drops the values held in memory; the file itself is left as it is. */
    public static void clear() {
        Map<String, Object> cache = sharedCache;
        if (cache != null) {
            cache.clear();
        }
    }

    public static void clearAll() {
        clear();
    }
}
