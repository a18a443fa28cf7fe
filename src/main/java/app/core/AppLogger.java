/*
 * Static wrappers over android.util.Log, using the tag GIM or a given tag. Each method name is an
 * alias for one of three levels: info, debug or error.
 */
package app.core;

import android.util.Log;

public final class AppLogger {

    public static final String TAG = "GIM";

    private AppLogger() {
    }

    public static void log(String msg, Throwable t) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.i(TAG, String.valueOf(msg), t);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void logMessage(String msg, Throwable t) {
        log(msg, t);
    }

    public static void logWithTag(String tag, String msg, Throwable t) {
        log(tag, msg, t);
    }

    public static void logTagged(String tag, String msg, Throwable t) {
        log(tag, msg, t);
    }

    /**
     * debug and d are the only debug-level entries, and every method above them logs at info.
     */
    public static void debug(String msg, Throwable t) {
        Log.d(TAG, String.valueOf(msg), t);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    /**
     * logError, error and e all end here, at error level.
     */
    public static void logError(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void error(String msg, Throwable t) {
        logError(msg, t);
    }

    public static void e(String msg, Throwable t) {
        logError(msg, t);
    }
}
