/*
 * Reads and writes values in a private shared preferences file, keeping a static in-memory map of
 * boolean, int and long reads that the static initializer also passes to
 * PreferenceStore.attachCache. Getters fill the map on a miss, setters write the file and drop the
 * key, and string access always goes straight to the file. logout tears the session down: it
 * clears the cache, runs a message backup, stops the service or reinitializes tracking, either
 * wipes preferences and databases or carries selected values over as last-login entries, then
 * posts a logout notification. The remaining methods are aliases that forward to these.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.util.HashMap;
import java.util.Map;

public class PreferenceStore2 {

    /**
     * Holds boxed Boolean, Integer or Long values keyed by preference name; once a typed getter
     * has read a key, later getters of that key are served from here.
     */
    public static Map<String, Object> cache = new HashMap<>();

    static {
        // Passes this map instance to PreferenceStore when the class is first loaded.
        PreferenceStore.attachCache(cache);
    }


    /**
     * Writes synchronously with commit and leaves the cache alone, since strings are never cached
     * here.
     */
    public static void putString(String key, String value, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value); // Storing  to pref file
        editor.commit(); // commit changes
    }

    /**
     * Always reads from the preferences file; defaultValue comes back when the key is absent.
     */
    public static String getString2(String key, String defaultValue, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
        String value = pref.getString(key, defaultValue);
        return value;
    }


    /**
     * Synchronized on the class, so it cannot interleave with deleteDatabases or another logout.
     * The backup and service steps are wrapped so their failures are logged and the teardown
     * continues.
     */
    public synchronized static void logout(Context context, boolean clean, String msg) {

        AppLogger.d("LOGEDOUT", msg, null);

        // Emptied first so no value read before logout is served afterwards.
        cache.clear();
        try {
            MessageStore2 ms = new MessageStore2(context);
            ms.runBackup(true, null, 1);
        } catch (Exception e) {
            AppLogger.e("PrefUtils Logout 288 " + e.getMessage(), e);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                context.stopService(new Intent(context, BackgroundService.class));
            } catch (Exception e) {
                AppLogger.e(e.getMessage(), e);
            }
        } else {
            AnalyticsTracker.initialize();
        }

        if (!clean) {
            // The broadcast names a permission, so only receivers holding that permission get it.
            context.sendBroadcast(
                    new Intent("in.nic.gimkerala.gimpack.LOGOUT"),
                    "in.nic.gimkerala.GIMPERMISSION");
            String userName = getString2("xmpp_jid", "", context);
            // Without a stored jid nothing more happens on this path, so preferences stay in the
            // file and no database is deleted.
            if (userName != null && !userName.isEmpty()) {
                String email = PreferenceStore.getString(context, "GIM_PROFILE_CURRENT_EMAIL");
                String mobile = PreferenceStore.getString(context, "GIM_PROFILE_CURRENT_MOBILE");
                // Current-profile values win; when empty, the stored profile keys are used,
                // trimmed, with "NIL" when those keys are missing too.
                if (email.isEmpty()) {
                    email = getString2("GIM_PROFILE_EMAIL", "NIL", GIMApplication.getAppContext()).trim();
                }
                if (mobile.isEmpty()) {
                    mobile = getString2("GIM_PROFILE_MOBILE", "NIL", GIMApplication.getAppContext()).trim();
                }

                // Everything to carry over is read before the file is cleared below; reading after
                // the clear would return only the empty defaults.
                String priKey = getString2("MY_PRI_KEY", "", context);
                String pubKey = getString2("MY_PUB_KEY", "", context);
                String baseKey = getString2("BASE_KEY", "", context);
                String vector = getString2("VECTOR", "", context);

                putBoolean("LOGGED_IN", false, context);
                putBoolean("LOGGED_IN_EJ", false, context);
                SharedPreferences pref = context.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
                // commit clears synchronously, so the writes below land in an emptied file.
                pref.edit().clear().commit();

                // Rewrites the logged-out flags and saves the collected values under last-login
                // keys so they remain after the clear.
                putBoolean("LOGGED_IN", false, context);
                putBoolean("LOGGED_IN_EJ", false, context);
                putString("GIM_PROFILE_LAST_EMAIL", email, context);
                putString("GIM_PROFILE_LAST_MOBILE", mobile, context);
                putString("xmpp_last_login_jid", userName, context);

                putString("MY_LAST_PRI_KEY", priKey, context);
                putString("MY_LAST_PUB_KEY", pubKey, context);
                putString("LAST_BASE_KEY", baseKey, context);
                putString("LAST_VECTOR", vector, context);
            }

        } else {
            // One try covers the clean path: if a step throws, the steps after it in this block
            // are skipped and the error is logged.
            try {
                context.sendBroadcast(
                        new Intent("in.nic.gimkerala.gimpack.LOGOUT"),
                        "in.nic.gimkerala.GIMPERMISSION");
                // Below API 26 the background service is stopped first; preferences and databases
                // are wiped on every level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.stopService(new Intent(context, BackgroundService.class));
                }
                SharedPreferences pref = context.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
                pref.edit().clear().commit();
                // Runs only on the clean path, after the preferences file is cleared.
                deleteDatabases();
            } catch (Exception e) {
                AppLogger.e(e.getMessage(), e);
            }

        }
        // Both branches end here, clearing the other stores before the notification is posted.
        PreferenceStore.clear();
        UserSession.clear();


        Intent intent = new Intent(context, SplashscreenActivity.class);


        // Unread notifications are removed before the logout notice is posted; tapping the notice
        // opens the splash screen through the intent built above.
        NotificationHelper.clearUnreadNotifications(context);
        NotificationHelper.showMessageNotification(context, "Sandes",
                "You have been logged out of Sandes. Please login again.",
                "You will not get any messages.",
                "You have been logged out of Sandes. Please login again.",
                1092, intent, true);

    }

    /**
     * Each database is checked and deleted in its own try, so a failure on one file is logged and
     * the others are still attempted. Uses the application context rather than a caller's, and
     * empties the cache first as logout does.
     */
    public synchronized static void deleteDatabases() {

        cache.clear();
        try {
            if (GIMApplication.getAppContext().getDatabasePath("_db9i3NE.db").exists())
                GIMApplication.getAppContext().deleteDatabase("_db9i3NE.db");
        } catch (Exception e) {
            AppLogger.e(e.getMessage(), e);
        }
        try {
            if (GIMApplication.getAppContext().getDatabasePath("_db9i3_con.db").exists())
                GIMApplication.getAppContext().deleteDatabase("_db9i3_con.db");
        } catch (Exception e) {
            AppLogger.e(e.getMessage(), e);
        }
        try {
            if (GIMApplication.getAppContext().getDatabasePath("E2EEState.db").exists())
                GIMApplication.getAppContext().deleteDatabase("E2EEState.db");
        } catch (Exception e) {
            AppLogger.e(e.getMessage(), e);
        }

        try {
            if (GIMApplication.getAppContext().getDatabasePath("_db9i3NESystem.db").exists())
                GIMApplication.getAppContext().deleteDatabase("_db9i3NESystem.db");
        } catch (Exception e) {
            AppLogger.e(e.getMessage(), e);
        }

    }

    /**
     * On a miss the stored value, or defaultValue when the key is absent, is cached, so the first
     * default sticks: getBoolean(k, true) on a missing key caches true and a later getBoolean(k,
     * false) also returns true until putBoolean or clear. A cached value of another type fails the
     * cast and defaultValue is returned.
     */
    public static boolean getBoolean(String key, boolean defaultValue, Context ctx) {
        try {
            if (!cache.containsKey(key)) {

                SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
                cache.put(key, pref.getBoolean(key, defaultValue));
            }

            return (Boolean) cache.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value); // Storing  to pref file
        // apply writes asynchronously while the int, long and string setters use commit; removing
        // the key makes the next getBoolean read the preferences object, which already holds the
        // new value.
        editor.apply(); // commit changes
        cache.remove(key);

    }

    /**
     * Same caching as getBoolean: a missing key caches the first defaultValue seen, and a
     * non-Integer cached under the key makes the cast throw, so defaultValue is returned.
     */
    public static int getInt(String key, int defaultValue, Context ctx) {
        try {
            if (!cache.containsKey(key)) {

                SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
                cache.put(key, pref.getInt(key, defaultValue));
            }

            return (Integer) cache.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void putInt(String key, int value, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value); // Storing  to pref file
        editor.commit(); // commit changes
        // Dropped after the write so the next getInt reloads the stored value instead of a stale
        // cached one.
        cache.remove(key);

    }

    /**
     * Appends "/get" to the stored portal URL; an empty stored URL gives an empty string rather
     * than "/get".
     */
    public static String getPortalApiUrl(Context ctx) {
        String url = PreferenceStore.getString(ctx, "portal-url");
        if (url.isEmpty()) {

            return "";
        } else
            return url + "/" + "get";
    }

    /**
     * Cached like getBoolean; any exception, such as a non-Long under the key, falls through to
     * defaultValue.
     */
    public static long getLong(String key, long defaultValue, Context ctx) {
        try {
            if (!cache.containsKey(key)) {

                SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
                cache.put(key, pref.getLong(key, defaultValue));
            }
            if (cache.containsKey(key))
                return (Long) cache.get(key);
            else
                return defaultValue;
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static void putLong(String key, long value, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value); // Storing  to pref file
        editor.commit(); // commit changes
        cache.remove(key);

    }

    /**
     * Returns the stored portal URL as is, including the empty string.
     */
    public static String getPortalUrl(Context ctx) {
        String url = PreferenceStore.getString(ctx, "portal-url");
        if (url.isEmpty()) {
            return "";
        } else
            return url;
    }

    /**
     * Delegates to getString2, so no caching applies; getValue behaves the same.
     */
    public static String getString(String key, String defaultValue, Context ctx) {
        return getString2(key, defaultValue, ctx);
    }

    public static String getValue(String key, String defaultValue, Context ctx) {
        return getString2(key, defaultValue, ctx);
    }

    public static void saveString(String key, String value, Context ctx) {
        putString(key, value, ctx);
    }

    public static void setBoolean(String key, boolean value, Context ctx) {
        putBoolean(key, value, ctx);
    }

    /**
     * Drops the cached values only; the preferences file is left as it is.
     */
    public static void clear() {
        cache.clear();
    }

    public static void clearAll() {
        clear();
    }

    /**
     * Both this and performLogout forward to logout with the same arguments.
     */
    public static void clearSession(Context context, boolean clean, String msg) {
        logout(context, clean, msg);
    }

    public static void performLogout(Context context, boolean clean, String msg) {
        logout(context, clean, msg);
    }

    /**
     * getBaseUrl and getServerUrl return the plain portal URL, while getDownloadUrl and getApkUrl
     * return the one ending in "/get".
     */
    public static String getBaseUrl(Context ctx) {
        return getPortalUrl(ctx);
    }

    public static String getServerUrl(Context ctx) {
        return getPortalUrl(ctx);
    }

    public static String getDownloadUrl(Context ctx) {
        return getPortalApiUrl(ctx);
    }

    public static String getApkUrl(Context ctx) {
        return getPortalApiUrl(ctx);
    }

}
