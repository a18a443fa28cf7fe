/*
 * Tagged debug logger with one shared instance. log writes only when Log.isLoggable allows debug
 * for its tag, which it does not by default, since a tag's default level is INFO.
 */
package app.core;

import android.util.Log;

public final class AppLogger2 {
    public static final AppLogger2 INSTANCE = new AppLogger2("FirebaseCrashlytics");

    public final String tag;

    public AppLogger2(String tag) {
        this.tag = tag;
    }

    public static AppLogger2 getLogger() {
        return INSTANCE;
    }

    public void log(String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }
}
