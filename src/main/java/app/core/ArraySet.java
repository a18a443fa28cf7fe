/*
 * Keeps a set in two parallel arrays: hashes sorted ascending, with values at the matching
 * positions. Lookups binary-search the hash array, then scan the run of equal hashes for an equals
 * match. add and removeAt insert or delete by shifting both arrays, and grow or shrink them
 * through allocate, which reuses capacity-4 and capacity-8 array pairs from two static pools that
 * recycleArrays fills. The pools are shared by all instances and guarded by the class lock, while
 * instances themselves take no lock. Iteration and the map-style callbacks go through a lazily
 * created IndexedMapView adapter.
 */
package app.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Array based implementation of the Set interface with a compact memory
 * representation for small sets.
 *
 * Arrays of size 4 and 8 are kept in static pools and reused when an
 * instance grows out of them, shrinks or is cleared.
 */

public final class ArraySet<E> implements Collection<E>, Set<E> {

    /**
     * Smallest capacity; only capacities of this size and twice this size are pooled.
     */
    private static final int BASE_SIZE = 4;

    /**
     * Shared zero-length arrays for empty sets; since their length is zero, nothing is ever
     * written into them, and add replaces them before storing.
     */
    public static final int[] emptyHashes = new int[0];
    public static final Object[] emptyValues = new Object[0];
    /**
     * Head of a linked stack of spare capacity-8 values arrays; recycleArrays describes the slot
     * layout used for the links.
     */
    public static Object[] size8Pool;
    public static Object[] size4Pool;
    /**
     * Pool lengths, kept at most ten by recycleArrays and decremented by allocate, both under the
     * class lock.
     */
    public static int size8PoolCount;
    public static int size4PoolCount;

    /**
     * hashes[i] is the hash of values[i], with 0 for null; only the first size entries are
     * meaningful, and they stay sorted so the binary search works.
     */
    public int[] hashes;
    public Object[] values;
    public int size;
    /**
     * Created on first use by getMapView and reused afterwards.
     */
    public IndexedMapView<E, E> mapView;

    public ArraySet() {
        this(0);
    }

    public ArraySet(final int capacity) {
        if (capacity == 0) {
            hashes = emptyHashes;
            values = emptyValues;
        } else {
            allocate(capacity);
        }
        size = 0;
    }

    /**
     * Returns false and changes nothing when an equal element is already present; otherwise
     * inserts at the slot that keeps hashes sorted.
     */
    @Override
    public boolean add(final E element) {
        int index;
        final int hash;
        // Null gets hash 0 and is matched by identity in indexOfNull rather than by equals.
        if (element == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = element.hashCode();
            index = indexOfHashed(element, hash);
        }
        if (index >= 0) {
            return false;
        }

        // A miss comes back as the complement of the insertion slot, so ~index restores it; for
        // example, -3 becomes slot 2.
        index = ~index;
        if (size >= hashes.length) {
            // Growth steps: below 4 elements to 4, from 4 to 8, then by half again; for example,
            // size 8 grows to 12 and size 12 to 18.
            final int n = size >= (BASE_SIZE * 2) ? (size + (size >> 1))
                    : (size >= BASE_SIZE ? (BASE_SIZE * 2) : BASE_SIZE);

            final int[] oldHashes = hashes;
            final Object[] oldValues = values;
            allocate(n);

            // The old arrays are full here, because size has reached their length, so copying
            // their whole length copies exactly the elements.
            if (hashes.length > 0) {
                System.arraycopy(oldHashes, 0, hashes, 0, oldHashes.length);
                System.arraycopy(oldValues, 0, values, 0, oldValues.length);
            }

            // Recycled only after copying, because pooling overwrites slots 0 and 1 of the old
            // values array.
            recycleArrays(oldHashes, oldValues, size);
        }

        // Shifts the tail one place right to open the insertion slot.
        if (index < size) {
            System.arraycopy(hashes, index, hashes, index + 1, size - index);
            System.arraycopy(values, index, values, index + 1, size - index);
        }

        hashes[index] = hash;
        values[index] = element;
        size++;
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        // Grows once up front instead of on each add; the capacity can exceed the final size when
        // the collection holds duplicates or elements already present.
        ensureCapacity(size + collection.size());
        boolean result = false;
        for (final E value : collection) {
            result |= add(value);
        }
        return result;
    }

    /**
     * The binary search can land anywhere inside a run of equal hashes, so the run is scanned
     * forward and then backward with equals. For hashes [5, 7, 7, 9] and an unequal key of hash 7,
     * end stops at 3 and ~3 = -4 is returned, so add inserts after the run.
     */
    public final int indexOfHashed(final Object key, final int hash) {
        if (size == 0) {
            return -1;
        }
        int index = ArrayIntIndex.indexOf(hashes, size, hash);
        if (index < 0) {
            return index;
        }
        if (key.equals(values[index])) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && hashes[end] == hash; end++) {
            if (key.equals(values[end])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(values[i])) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Same search as indexOfHashed, but on hash 0 and comparing by identity, since non-null
     * elements whose hash is 0 share that run.
     */
    public final int indexOfNull() {
        if (size == 0) {
            return -1;
        }
        int index = ArrayIntIndex.indexOf(hashes, size, 0);
        if (index < 0) {
            return index;
        }
        if (values[index] == null) {
            return index;
        }
        int end;
        for (end = index + 1; end < size && hashes[end] == 0; end++) {
            if (values[end] == null) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (values[i] == null) {
                return i;
            }
        }
        return ~end;
    }

    @SuppressWarnings("unchecked")
    public E removeAt(final int index) {
        final Object oldValue = values[index];
        if (size <= 1) {
            recycleArrays(hashes, values, size);
            hashes = emptyHashes;
            values = emptyValues;
            size = 0;
        } else if (hashes.length > (BASE_SIZE * 2) && size < hashes.length / 3) {
            final int n = size > (BASE_SIZE * 2) ? (size + (size >> 1)) : BASE_SIZE * 2;
            final int[] ohashes = hashes;
            final Object[] ovalues = values;
            allocate(n);
            // Decremented before copying, so size - index counts the elements after the removed
            // one.
            size--;
            if (index > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, index);
                System.arraycopy(ovalues, 0, values, 0, index);
            }
            if (index < size) {
                System.arraycopy(ohashes, index + 1, hashes, index, size - index);
                System.arraycopy(ovalues, index + 1, values, index, size - index);
            }
        } else {
            size--;
            if (index < size) {
                System.arraycopy(hashes, index + 1, hashes, index, size - index);
                System.arraycopy(values, index + 1, values, index, size - index);
            }
            // Clears the vacated slot so the array stops referencing the removed element.
            values[size] = null;
        }
        return (E) oldValue;
    }

    @Override
    public void clear() {
        // An empty set is left as is, so a set built with a capacity keeps its arrays.
        if (size != 0) {
            recycleArrays(hashes, values, size);
            hashes = emptyHashes;
            values = emptyValues;
            size = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public E valueAt(final int index) {
        return (E) values[index];
    }

    @Override
    public boolean contains(final Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        for (final Object element : collection) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal to any Set of the same size containing every element here; a NullPointerException or
     * ClassCastException from the other set's contains means not equal.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof Set<?>) {
            final Set<?> set = (Set<?>) object;
            if (size() != set.size()) {
                return false;
            }
            try {
                for (int i = 0; i < size; i++) {
                    E key = valueAt(i);
                    if (!set.contains(key)) {
                        return false;
                    }
                }
            } catch (final NullPointerException ignored) {
                return false;
            } catch (final ClassCastException ignored) {
                return false;
            }
            return true;

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the stored hashes with int wraparound, null counting 0, which gives the sum of
        // element hash codes that the Set contract requires.
        final int[] hashes = this.hashes;
        final int size = this.size;
        int result = 0;
        for (int i = 0; i < size; i++) {
            result += hashes[i];
        }
        return result;
    }

    public int indexOf(final Object key) {
        return key == null ? indexOfNull() : indexOfHashed(key, key.hashCode());
    }

    @Override
    public boolean isEmpty() {
        return size <= 0;
    }

    @Override
    public Iterator<E> iterator() {
        // Iteration is served by the map view's values collection.
        return getMapView().valuesAsCollection().iterator();
    }

    /**
     * Replaces both array fields without copying, so callers must keep the old arrays to copy from
     * and recycle them. Only capacities 4 and 8 are taken from a pool; any other n, or an empty
     * pool, allocates new arrays.
     */
    public final void allocate(final int n) {
        if (n == (BASE_SIZE * 2)) {
            synchronized (ArraySet.class) {
                if (size8Pool != null) {
                    final Object[] array = size8Pool;
                    values = array;
                    size8Pool = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    // Clears the link and hashes slots so the handed-out values array holds no
                    // pool references.
                    array[0] = array[1] = null;
                    size8PoolCount--;
                    return;
                }
            }
        } else if (n == BASE_SIZE) {
            synchronized (ArraySet.class) {
                if (size4Pool != null) {
                    final Object[] array = size4Pool;
                    values = array;
                    size4Pool = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    array[0] = array[1] = null;
                    size4PoolCount--;
                    return;
                }
            }
        }
        hashes = new int[n];
        values = new Object[n];
    }

    @Override
    public boolean remove(final Object element) {
        final int index = indexOf(element);
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        boolean result = false;
        for (final Object element : collection) {
            result |= remove(element);
        }
        return result;
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        boolean result = false;
        // Walks backward so removeAt only shifts elements that have already been checked.
        for (int i = size - 1; i >= 0; i--) {
            if (!collection.contains(values[i])) {
                removeAt(i);
                result = true;
            }
        }
        return result;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * The adapter treats each element as both key and value; getMap and setEntryValue throw
     * because there is no separate value to hold.
     */
    public final IndexedMapView<E, E> getMapView() {
        if (mapView == null) {
            mapView = new IndexedMapView<E, E>() {
                @Override
                public int indexOfKey(final Object key) {
                    return ArraySet.this.indexOf(key);
                }

                @Override
                public void clearEntries() {
                    ArraySet.this.clear();
                }

                @Override
                public void putEntry(final E key, final E value) {
                    ArraySet.this.add(key);
                }

                @Override
                public Map<E, E> getMap() {
                    throw new UnsupportedOperationException("not a map");
                }

                @Override
                public void removeEntryAt(final int index) {
                    ArraySet.this.removeAt(index);
                }

                @Override
                public Object getEntry(final int index, final int offset) {
                    // The offset is ignored because key and value are the same element.
                    return values[index];
                }

                @Override
                public int getSize() {
                    return ArraySet.this.size;
                }

                @Override
                public E setEntryValue(final int index, final E value) {
                    throw new UnsupportedOperationException("not a map");
                }

                @Override
                public int indexOfValue(final Object key) {
                    return ArraySet.this.indexOf(key);
                }
            };
        }
        return mapView;
    }

    @Override
    public Object[] toArray() {
        final Object[] result = new Object[size];
        System.arraycopy(values, 0, result, 0, size);
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(final T[] array) {
        // Allocates a new array of the caller's component type only when the given one is too
        // small.
        final T[] result = array.length < size
                ? (T[]) Array.newInstance(array.getClass().getComponentType(), size) : array;
        System.arraycopy(values, 0, result, 0, size());
        // A larger caller array gets null right after the last element, as the Collection contract
        // describes.
        if (result.length > size) {
            result[size] = null;
        }
        return result;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Initial capacity is a rough estimate of 14 characters per element.
        final StringBuilder buffer = new StringBuilder(size * 14);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            final E value = valueAt(i);
            // Printing a set that contains itself would recurse without end, so a placeholder is
            // used instead.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Set)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Copies only the first size entries, and recycles the old arrays once they have been copied.
     */
    public void ensureCapacity(final int n) {
        if (hashes.length < n) {
            final int[] oldHashes = hashes;
            final Object[] oldValues = values;
            allocate(n);
            if (size > 0) {
                System.arraycopy(oldHashes, 0, hashes, 0, size);
                System.arraycopy(oldValues, 0, values, 0, size);
            }
            recycleArrays(oldHashes, oldValues, size);
        }
    }

    // A pooled values array links to the next pooled array in slot 0 and keeps its hashes in slot 1.
    public static void recycleArrays(final int[] hashes, final Object[] values, final int size) {
        // Arrays of other capacities are not pooled and are left to the garbage collector.
        if (hashes.length == (BASE_SIZE * 2)) {
            synchronized (ArraySet.class) {
                // A full pool drops the arrays instead of linking them in.
                if (size8PoolCount < 10) {
                    values[0] = size8Pool;
                    values[1] = hashes;
                    // Clears element references from slot 2 up to size - 1; slots 0 and 1 now hold
                    // the link and the hashes array.
                    for (int i = size - 1; i >= 2; i--) {
                        values[i] = null;
                    }
                    size8Pool = values;
                    size8PoolCount++;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArraySet.class) {
                if (size4PoolCount < 10) {
                    values[0] = size4Pool;
                    values[1] = hashes;
                    for (int i = size - 1; i >= 2; i--) {
                        values[i] = null;
                    }
                    size4Pool = values;
                    size4PoolCount++;
                }
            }
        }
    }
}
