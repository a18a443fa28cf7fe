package app.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link LinkedHashMap} based LRU (Least recently used) cache override,
 * that uses size to measure the relative weights between its items.
 *
 * @param <T> the type of keys
 * @param <Y> the type of values
 */
public class SizeLruCache<T, Y> {
    public final Map<T, Y> map;
    public long maxSize;
    /**
     * Current accumulated size.
     */
    public long size;

    /**
     * Constructs a new LRU (Least recently used) cache with the given maximum size.
     *
     * @param size the maximum size
     */
    public SizeLruCache(long size) {
        // Access order moves each entry read or written to the tail, so iteration starts at the
        // least recently used entry.
        map = new LinkedHashMap<T, Y>(100, 0.75f, true);
        this.maxSize = size;
    }

    /**
     * Returns the current maximum value of the cache.
     *
     * @return the current maximum value of the cache
     */
    public synchronized long maxSize() {
        return maxSize;
    }

    /**
     * The method returns the size of an item in the cache by default.
     *
     * @param value the value of the specified key
     * @return the calculated size of an item to be stored in the cache
     */
    public int sizeOf(Y value) {
        // Each item counts 1 by default, so maxSize limits the entry count; e.g. maxSize 3 keeps
        // three entries.
        return 1;
    }

    /**
     * A callback method that will be called each time an item has been removed in the cache.
     *
     * @param key      the removed key
     * @param oldValue the removed object of the specified key
     */
    public void entryRemoved(T key, Y oldValue) {

    }

    /**
     * Removes items (of the estimated size) to reach the maximum size.
     */
    public final void trimToSize() {
        trimToSize(maxSize);
    }

    /**
     * Place an item in the map using the specified key and return the old value, if any.
     *
     * @param key   the key to be used to map the value
     * @param value the value to store in the map
     * @return the old value if this key was mapped or nothing, if it was not present
     */
    public synchronized Y put(T key, Y value) {
        long itemSize = sizeOf(value);
        // Items at least as large as maxSize are never stored; the key's existing mapping stays
        // and the rejected value goes to entryRemoved.
        if (itemSize >= maxSize) {
            entryRemoved(key, value);
            return null;
        }

        // Null values are stored but add no size.
        if (value != null) {
            size += itemSize;
        }

        Y res = map.put(key, value);

        if (res != null) {
            size -= sizeOf(res);
            // Replacing a value with an equal one is not reported as a removal.
            if (!res.equals(value)) {
                entryRemoved(key, res);
            }
        }

        // evict entries until the cache fits its maximum size again
        trimToSize();

        return res;
    }

    /**
     * Removes the item from the cache and reduces its size.
     *
     * @param key the key to the object to reduce
     * @return the removed object of the specified key or nothing
     */
    public synchronized Y remove(T key) {
        // Explicit removal does not call entryRemoved.
        Y res = map.remove(key);
        if (res != null) {
            size -= sizeOf(res);
        }

        return res;
    }

    /**
     * Removes Entries until the size of Entries is less than or equal to the
     * specified size
     *
     * @param desiredSize the size we should be less than or equal to once we
     *                    are done
     */
    public synchronized void trimToSize(long desiredSize) {
        // Evicts from the head, eldest first; sizeOf must return the same size for a value as when
        // it was added, or size drifts from the stored total.
        while (size > desiredSize) {
            Iterator<Map.Entry<T, Y>> i = map.entrySet().iterator();
            Map.Entry<T, Y> next = i.next();
            Y value = next.getValue();
            size -= sizeOf(value);
            T key = next.getKey();
            i.remove();

            entryRemoved(key, value);
        }
    }

    /**
     * Removes all the items from the cache. This is equivalent to calling {@link #trimToSize(long)} with {@code 0}
     */
    public void evictAll() {
        trimToSize(0);
    }

    /**
     * @param key the key to lookup in the cache
     * @return the value corresponding to the key requested, if present, null
     * otherwise
     */
    public synchronized Y get(T key) {
        // A lookup reorders the access-ordered map, so reads also need the lock.
        return map.get(key);
    }

}
