/*
 * Receives notices when a ValueFilter of the same type is cleared or updated.
 */
package app.core;

public interface ValueManager<T> {
    void notifyFilterCleared(ValueFilter<T> filter);

    void notifyFilterUpdated(ValueFilter<T> filter);
}
