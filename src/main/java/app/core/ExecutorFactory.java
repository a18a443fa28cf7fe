/*
 * Creates an executor from a thread limit, a thread factory and a queue capacity.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {
    ExecutorService newExecutor(int maxThreadCount, ThreadFactory daemonThreadFactory, int queueCapacity);
}
