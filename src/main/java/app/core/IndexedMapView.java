/*
 * Gives index-based access to key/value entries. Subclasses supply the primitives, and
 * valuesAsCollection builds a live Collection of values on top of them. The view stores nothing
 * itself. Size, membership, clearing and iteration call back into getSize, indexOfValue,
 * clearEntries, getEntry and removeEntryAt each time, so changes made through either side show at
 * once in the other.
 */
package app.core;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class IndexedMapView<K, V> {
    public abstract int getSize();

    public abstract Object getEntry(int index, int offset);

    public abstract int indexOfKey(Object key);

    public abstract int indexOfValue(Object value);

    public abstract Map<K, V> getMap();

    public abstract void putEntry(K key, V value);

    public abstract V setEntryValue(int index, V value);

    public abstract void removeEntryAt(int index);

    public abstract void clearEntries();

    /**
     * Adding is not supported here: AbstractCollection.add throws UnsupportedOperationException.
     */
    public java.util.Collection<V> valuesAsCollection() {
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                return new Iterator<V>() {
                    private int index;
                    private boolean canRemove;

                    @Override
                    public boolean hasNext() {
                        return index < getSize();
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public V next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        canRemove = true;
                        // Each element is fetched with offset 1, and the cast to V is unchecked.
                        return (V) getEntry(index++, 1);
                    }

                    @Override
                    public void remove() {
                        // remove is allowed once per call of next; a second remove, or one before
                        // any next, throws.
                        if (!canRemove) {
                            throw new IllegalStateException();
                        }
                        canRemove = false;
                        // The cursor steps back because removal shifts later entries down by one.
                        // After next returns entry 0 (index now 1), remove deletes entry 0 and
                        // resets index to 0, where the former entry 1 now sits, so it is not
                        // skipped.
                        removeEntryAt(--index);
                    }
                };
            }

            @Override
            public int size() {
                return getSize();
            }

            @Override
            public boolean contains(Object value) {
                return indexOfValue(value) >= 0;
            }

            @Override
            public void clear() {
                clearEntries();
            }
        };
    }
}
