/*
 * Hands out one lazily created single-thread scheduled executor, shared by every caller of the
 * same provider instance.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DefaultExecutorProvider implements ProviderHolder3.Provider2 {
    public ScheduledExecutorService executor;

    @Override
    public synchronized ScheduledExecutorService getScheduledExecutorService() {
        // The method is synchronized, so concurrent first calls create only one executor, and
        // every later call returns that same one.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }
}
