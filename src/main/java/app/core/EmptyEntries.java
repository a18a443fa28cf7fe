/*
 * Returns a shared, immutable empty iterable of map entries for any key and value types; the
 * private constructor blocks instances.
 */
package app.core;

import java.lang.Iterable;
import java.util.Collections;
import java.util.Map;

public final class EmptyEntries {
    private EmptyEntries() {
    }

    public static <K, V> Iterable<Map.Entry<K, V>> empty() {
        return Collections.emptySet();
    }
}
