/*
 * Reads string settings from a content provider through a process-wide cache. getString creates
 * the cache and registers a change observer on first use, and clears every cache when the dirty
 * flag was set. Otherwise it reuses the cache. On a miss it queries the provider outside the lock
 * and stores the answer through putCache. A new token object marks each cache generation, so a
 * query started before a reset cannot write its value into the new cache.
 */
package app.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class GservicesSettings {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
    public static final Uri CONTENT_URI_PREFIX = Uri.parse("content://com.google.android.gsf.gservices/prefix");
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, so "TRUE" and "Yes" also match.
     */
    public static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|on|yes|y)$", 2);
    public static final Pattern FALSE_PATTERN = Pattern.compile("^(0|false|f|off|no|n)$", 2);
    /**
     * getString clears this with getAndSet, and when it was set, all five caches are emptied and a
     * new token is made.
     */
    public static final AtomicBoolean dirty = new AtomicBoolean();
    public static HashMap<String, String> cache;
    /**
     * Marks the current cache generation and is compared by reference in putCache.
     */
    public static Object cacheToken;
    public static boolean initialized;

    public static final HashMap<String, Boolean> booleanCache = new HashMap();
    public static final HashMap<String, Integer> intCache = new HashMap();
    public static final HashMap<String, Long> longCache = new HashMap();
    public static final HashMap<String, Float> floatCache = new HashMap();
    public static final String[] EMPTY_STRINGS = new String[0];

    public static AtomicBoolean getDirtyFlag() {
        return dirty;
    }

    public static String getString(ContentResolver resolver, String str, String str2) {
        Object obj;
        synchronized (GservicesSettings.class) {
            HashMap<String, String> map = cache;
            if (map == null) {
                dirty.set(false);
                cache = new HashMap<>();
                obj = new Object();
                cacheToken = obj;
                initialized = false;
                resolver.registerContentObserver(CONTENT_URI, true, new GservicesObserver(null));
            } else if (dirty.getAndSet(false)) {
                map.clear();
                booleanCache.clear();
                intCache.clear();
                longCache.clear();
                floatCache.clear();
                obj = new Object();
                cacheToken = obj;
                initialized = false;
            } else {
                obj = cacheToken;
            }
            // A key with no row is cached as null, so containsKey rather than get decides a hit,
            // and a cached null returns the default.
            if (cache.containsKey(str)) {
                String str3 = cache.get(str);
                return str3 != null ? str3 : str2;
            }
            int length = EMPTY_STRINGS.length;
        }
        // The query runs outside the lock so the provider call does not block other callers; obj
        // records which generation the answer belongs to.
        Cursor cursorQuery = resolver.query(CONTENT_URI, null, null, new String[]{str}, null);
        if (cursorQuery == null) {
            return str2;
        }
        try {
            if (!cursorQuery.moveToFirst()) {
                // Caching null records that the key has no row, so later calls for it skip the
                // query.
                putCache(obj, str, null);
                return str2;
            }
            // The value is read from column index 1 of the first row.
            String value = cursorQuery.getString(1);
            if (value != null && value.equals(null)) {
                value = null;
            }
            putCache(obj, str, value);
            if (value != null) {
                return value;
            }
            return str2;
        } finally {
            // Closed in finally on every path once a non-null cursor was returned.
            cursorQuery.close();
        }
    }

    public static void putCache(Object token, String str, String str2) {
        synchronized (GservicesSettings.class) {
            // The write is dropped when a reset replaced the token after the query began.
            if (token == cacheToken) {
                cache.put(str, str2);
            }
        }
    }
}
