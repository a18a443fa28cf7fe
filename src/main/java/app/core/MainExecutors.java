/*
 * Provides two shared Executors built once in the static initializer. mainExecutor posts each
 * Runnable to a Handler on the Android main Looper, so it runs later on the main thread.
 * directExecutor runs it at once on the calling thread.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainExecutors {
    public static final Executor mainExecutor;
    public static final Executor directExecutor;

    public static Executor getDirectExecutor() {
        return MainExecutors.directExecutor;
    }

    public static Executor getMainExecutor() {
        return MainExecutors.mainExecutor;
    }

    static {
        mainExecutor = new Executor() {
            public final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(final Runnable runnable) {
                handler.post(runnable);
            }
        };
        directExecutor = new Executor() {
            @Override
            public void execute(final Runnable runnable) {
                runnable.run();
            }
        };
    }
}
