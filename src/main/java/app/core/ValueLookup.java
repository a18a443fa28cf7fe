/*
 * Finds a ManagedResource for a query and limit; implementations may return null.
 */
package app.core;

import javax.annotation.Nullable;

public interface ValueLookup {
    @Nullable
    ManagedResource find(String query, int limit);
}
