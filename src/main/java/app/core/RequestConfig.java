package app.core;

import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Immutable configuration holding executors, policies and numeric limits.
 * Unset values in the builder fall back to defaults.
 */
public final class RequestConfig {
	/**
	 * A builder class for constructing {@link RequestConfig} instances.
	 */
	public static final class Builder {
		public Executor callbackExecutor;
		public Executor ioExecutor;
		public RequestPolicy requestPolicy;
		public CacheControl cacheControl;
		public MemoryCache memoryCache;
		public String name;
		public ConnectionPool connectionPool;
		/**
		 * The numeric limits are copied as set, with no range checks, so an explicit 0 or negative
		 * value is kept.
		 */
		public int maxConcurrency = 4;
		public int minThreads = 0;
		public int maxSize = Integer.MAX_VALUE;
		public int queueLimit = 20;

		/**
		 * Builds and returns a new {@link RequestConfig} instance based on the
		 * current builder configuration.
		 * 
		 * @return A new {@link RequestConfig} instance.
		 */
		public RequestConfig build() {
			return new RequestConfig(this);
		}
	}

	/**
	 * A factory interface for creating {@link RequestConfig} instances.
	 */
	public interface ConfigFactory {
		/**
		 * Creates and returns a new {@link RequestConfig} instance.
		 * 
		 * @return A new {@link RequestConfig} instance.
		 */
		RequestConfig create();
	}

	public final Executor ioExecutor;
	public final Executor callbackExecutor;
	public final MemoryCache memoryCache;
	public final RequestPolicy requestPolicy;
	public final CacheControl cacheControl;
	public final ConnectionPool connectionPool;
	public final int maxConcurrency;
	public final int minThreads;
	public final int maxSize;
	public final int queueLimit;
	public final String name;

	/**
	 * Constructs a new {@link RequestConfig} instance with the specified
	 * builder.
	 * 
	 * @param builder
	 *            The builder used to initialize this configuration.
	 */
	public RequestConfig(Builder builder) {
		// Each executor left null gets its own new pool, so the callback and I/O executors never
		// share a default pool.
		callbackExecutor = builder.callbackExecutor == null
				? createDefaultExecutor() : builder.callbackExecutor;
		ioExecutor = builder.ioExecutor == null ? createDefaultExecutor()
				: builder.ioExecutor;
		requestPolicy = builder.requestPolicy == null
				? RequestPolicy.getDefault() : builder.requestPolicy;
		cacheControl = builder.cacheControl == null
				? CacheControl.getDefault() : builder.cacheControl;
		// A fresh DefaultMemoryCache is created per config when none is set.
		memoryCache = builder.memoryCache == null ? new DefaultMemoryCache()
				: builder.memoryCache;
		maxConcurrency = builder.maxConcurrency;
		minThreads = builder.minThreads;
		maxSize = builder.maxSize;
		queueLimit = builder.queueLimit;
		// The connection pool and name have no fallback and stay null if never set.
		connectionPool = builder.connectionPool;
		name = builder.name;
	}

	/**
	 * Creates a default executor with between 2 and 4 threads, based on the
	 * number of available processors.
	 * 
	 * @return A new fixed-thread-pool executor.
	 */
	public final Executor createDefaultExecutor() {
		final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
		// Clamps CPU_COUNT - 1 to 2..4: 1 or 2 CPUs give 2 threads, 4 CPUs give 3, 8 CPUs give 4.
		return Executors.newFixedThreadPool(Math.max(2, Math.min(CPU_COUNT - 1, 4)));
	}

	/**
	 * Returns the I/O executor.
	 *
	 * @return The I/O executor
	 */
	public Executor getIoExecutor() {
		return ioExecutor;
	}

	/**
	 * Returns the callback executor.
	 *
	 * @return The callback executor
	 */
	public Executor getCallbackExecutor() {
		return callbackExecutor;
	}

	/**
	 * Returns the request policy.
	 * 
	 * @return The request policy.
	 */
	public RequestPolicy getRequestPolicy() {
		return requestPolicy;
	}

	/**
	 * Returns the cache control.
	 * 
	 * @return The cache control configuration.
	 */
	public CacheControl getCacheControl() {
		return cacheControl;
	}

	/**
	 * Returns the memory cache implementation.
	 * 
	 * @return The memory cache instance.
	 */
	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	/**
	 * Returns the max concurrency value.
	 * 
	 * @return The max concurrency value.
	 */
	public int getMaxConcurrency() {
		return maxConcurrency;
	}

	/**
	 * Returns the minimum thread value.
	 * 
	 * @return The minimum thread value.
	 */
	public int getMinThreads() {
		return minThreads;
	}

	/**
	 * Returns the maximum size.
	 * 
	 * @return The maximum size.
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Returns the queue limit, halved on API level 23.
	 * 
	 * @return Adjusted queue size limit.
	 */
	public int getAdjustedQueueLimit() {
		// API level 23 gets half the limit
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
			return queueLimit / 2;
		// Only API level 23 is halved, by integer division (20 gives 10, 21 gives 10); every other
		// level, higher ones too, gets the full value.
		return queueLimit;
	}

	/**
	 * Returns the connection pool implementation.
	 * 
	 * @return The connection pool instance.
	 */
	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	/**
	 * Returns the configuration name.
	 * 
	 * @return The configuration name.
	 */
	public String getName() {
		return name;
	}
}
