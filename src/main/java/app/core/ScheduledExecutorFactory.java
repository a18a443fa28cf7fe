/*
 * Creates scheduled thread pools that are wrapped so callers cannot reconfigure them.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ScheduledExecutorFactory
        implements ExecutorProvider2 {
    @Override
    public final ScheduledExecutorService newScheduledExecutor(
            int nThreads, int threadPoolSize) {
        // nThreads becomes the core pool size of the wrapped pool.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(nThreads));
    }
}
