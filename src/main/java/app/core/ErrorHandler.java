/*
 * Chaining depends on previous being set by the code that installs this handler. When previous is
 * null, the exception is logged and nothing else runs.
 */
package app.core;

import android.content.Context;

/**
 * Logs an uncaught exception through AppLogger, then hands it to the handler that was in place
 * before.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    public final Context context;
    public Thread.UncaughtExceptionHandler previous;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        AppLogger.log("Uncaught in " + thread.getName() + ": " + throwable.getMessage(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
