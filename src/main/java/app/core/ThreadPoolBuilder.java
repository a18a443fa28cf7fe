/*
 * Shared, stateless builder of fixed-size pools whose idle threads end after 60 seconds.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolBuilder {
    private static final ThreadPoolBuilder INSTANCE = new ThreadPoolBuilder();

    public static ThreadPoolBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so exactly threads workers run
     * and extra tasks wait in the queue. The returned wrapper hides the ThreadPoolExecutor, so its
     * settings cannot be changed by casting.
     */
    public ExecutorService newThreadPool(int threads, ThreadFactory factory, int priority) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
