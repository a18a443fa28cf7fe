/*
 * Builds executors that run tasks one at a time on a single thread from the caller's
 * ThreadFactory. Pending tasks wait in an unbounded queue, and the pool's tuning setters are
 * hidden from callers.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory for unconfigurable single-thread executors whose idle thread stops
 * after 60 seconds.
 */
public final class SingleThreadExecutorFactory implements ExecutorServiceFactory {
	public SingleThreadExecutorFactory(ExecutorOptions config) {
	}

	/** Creates a single-thread executor; the int arguments are not used. */
	public static final ExecutorService singleThreadExecutorFactory(
			int corePoolSize, ThreadFactory threadFactory,
			int keepAliveTime) {
		// Core and maximum size of one, with an unbounded queue, make extra tasks wait in
		// submission order instead of starting new threads.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				threadFactory);
		// This lets the lone core thread end after sixty idle seconds; a new one is made for the
		// next task.
		executor.allowCoreThreadTimeOut(true);
		return Executors.unconfigurableExecutorService(executor);
	}

	@Override
	public final ExecutorService newExecutorService(ThreadFactory threadFactory,
			int keepAliveTime) {
		return singleThreadExecutorFactory(1, threadFactory, 1);
	}
}
