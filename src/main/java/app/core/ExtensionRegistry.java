/*
 * Maps a containing message and a field number to an extension entry. Shared registries are
 * created lazily under the class lock, with volatile fields read again inside the lock.
 * getInstance returns the instance already set, or else installs the immutable empty registry.
 * getFullInstance runs the loader once and caches what it returns.
 */
package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ExtensionRegistry {
    public final Map<ExtensionKey, ExtensionEntry<?, ?>> extensionsByKey;
    public static volatile ExtensionRegistry instance;
    /**
     * Built eagerly with the boolean constructor, so its map is the immutable empty map and every
     * lookup on it returns null.
     */
    public static final ExtensionRegistry emptyInstance = new ExtensionRegistry(true);
    public static volatile ExtensionRegistry fullInstance;

    public static ExtensionRegistry getInstance() {
        ExtensionRegistry extensionRegistry = instance;
        if (extensionRegistry == null) {
            synchronized (ExtensionRegistry.class) {
                extensionRegistry = instance;
                if (extensionRegistry == null) {
                    extensionRegistry = emptyInstance;
                    instance = extensionRegistry;
                }
            }
        }
        return extensionRegistry;
    }

    // Loads the generated registry once and caches it.
    public static ExtensionRegistry getFullInstance() {
        Class<ExtensionRegistry> cls = ExtensionRegistry.class;
        ExtensionRegistry extensionRegistry = fullInstance;
        if (extensionRegistry != null) {
            return extensionRegistry;
        }
        synchronized (cls) {
            // Read again under the lock, so concurrent first callers run the loader only once and
            // all receive the same registry.
            extensionRegistry = fullInstance;
            if (extensionRegistry != null) {
                return extensionRegistry;
            }
            return fullInstance = ExtensionRegistryLoader.load(cls);
        }
    }

    public ExtensionRegistry() {
        extensionsByKey = new HashMap<ExtensionKey, ExtensionEntry<?, ?>>();
    }

    /**
     * The flag's value is ignored; this constructor always yields an immutable empty map, so
     * writing to extensionsByKey throws UnsupportedOperationException.
     */
    public ExtensionRegistry(boolean z) {
        extensionsByKey = Collections.emptyMap();
    }

    public final <ContainingType extends ValueStore> ExtensionEntry<ContainingType, ?> findLiteExtensionByNumber(ContainingType containingType, int fieldNumber) {
        // Lookup depends on ExtensionKey's equals and hashCode over the containing object and
        // number; an unregistered pair returns null, and the cast is unchecked.
        return (ExtensionEntry<ContainingType, ?>) extensionsByKey.get(new ExtensionKey(containingType, fieldNumber));
    }
}
