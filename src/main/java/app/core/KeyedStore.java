/*
 * Store contract: look up objects by type or id, add, remove, clear.
 */
package app.core;

public interface KeyedStore {
    <T> T get(int type, Class<T> objClass);
    <T> T load(int objId, Class<T> objClass);
    <T> void put(T obj);
    void remove(int objId);
    void clear();
}
