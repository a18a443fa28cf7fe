/*
 * Builds an ExecutorService from a given ThreadFactory and an integer keep-alive time.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorServiceFactory {
    ExecutorService newExecutorService(ThreadFactory threadFactory, int keepAliveTime);
}
