/*
 * Hands out one shared executor provider, creating the default lazily under the class lock unless
 * the public field was set first.
 */
package app.core;

import java.util.concurrent.ScheduledExecutorService;

public class ProviderHolder3 {
    public static Provider2 provider;

    public interface Provider2 {
        ScheduledExecutorService getScheduledExecutorService();
    }

    public static synchronized Provider2 getProvider() {
        if (provider == null) {
            provider = new DefaultExecutorProvider();
        }
        return provider;
    }
}
