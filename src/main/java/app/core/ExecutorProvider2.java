/*
 * Contract for creating a scheduled executor from core and maximum pool sizes.
 */
package app.core;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorProvider2 {
	ScheduledExecutorService newScheduledExecutor(int corePoolSize, int maximumPoolSize);
}
