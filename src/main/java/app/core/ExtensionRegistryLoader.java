/*
 * Looks up the first service provider registered for a type through ServiceLoader.
 */
package app.core;

import java.util.ServiceLoader;

public final class ExtensionRegistryLoader {
    private ExtensionRegistryLoader() {
    }

    public static <T> T load(Class<T> type) {
        // Only the first provider is created and returned, and the method returns null when none
        // is registered.
        for (T loaded : ServiceLoader.load(type, type.getClassLoader())) {
            return loaded;
        }
        return null;
    }
}
