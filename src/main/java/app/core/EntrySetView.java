/*
 * Presents an ArraySortedMap as a mutable Set of entries. Membership tests, adds and removes turn
 * into get, put and remove calls on the map, and iteration is handed to ListMapIterator. The set
 * keeps no entries of its own, so its size and contents follow the map.
 */
package app.core;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class EntrySetView extends AbstractSet<Map.Entry> {
    private final ArraySortedMap map;

    EntrySetView(ArraySortedMap map, MapOptions options) {
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry> iterator() {
        return new ListMapIterator(map, null);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        Object existing = map.get(entry.getKey());
        Object value = entry.getValue();
        // An entry counts as contained only when its key maps to an equal value, with values
        // compared by reference first and then by equals.
        return existing == value || (existing != null && existing.equals(value));
    }

    @Override
    public boolean add(Map.Entry entry) {
        if (contains(entry)) {
            return false;
        }
        // The key is cast to Comparable because put takes comparable keys; a key that is not
        // comparable throws ClassCastException.
        map.put((Comparable) entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public boolean remove(Object o) {
        // Removal happens only when the key currently maps to the entry's value, so a stale entry
        // leaves the map unchanged.
        if (!contains(o)) {
            return false;
        }
        map.remove(((Map.Entry) o).getKey());
        return true;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
