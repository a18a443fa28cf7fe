/*
 * Map entry belonging to an ArraySortedMap. Entries order by key alone, while equality and hashing
 * follow the Map.Entry rules on both key and value, so they match other Map.Entry implementations.
 * Because of this, two entries with the same key but different values compare as 0 yet are not
 * equal. setValue asks the owning map to check mutability before changing anything.
 */
package app.core;

import java.util.Map;

public final class IndexedEntry implements Map.Entry, Comparable {
    public final Comparable key;
    public final ArraySortedMap owner;
    public Object value;

    public IndexedEntry(ArraySortedMap owner, Comparable key, Object value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    public static final boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    @Override
    public final int compareTo(Object obj) {
        // Throws ClassCastException for anything other than an IndexedEntry, and
        // NullPointerException if this key is null.
        IndexedEntry that = (IndexedEntry) obj;
        return this.key.compareTo(that.key);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry that = (Map.Entry) o;
        return equalsNullSafe(this.key, that.getKey()) && equalsNullSafe(this.value, that.getValue());
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        Comparable comparable = this.key;
        // The XOR of key and value hashes, with 0 for null, keeps equal entries hashing equally
        // across Map.Entry implementations.
        int result = comparable == null ? 0 : comparable.hashCode();
        Object obj = this.value;
        return result ^ (obj != null ? obj.hashCode() : 0);
    }

    @Override
    public final Object setValue(Object newValue) {
        // Runs before the value is read or replaced, so if the check throws, the entry is left
        // unchanged.
        ArraySortedMap.accessCheckMutable(this.owner);
        Object oldValue = this.value;
        this.value = newValue;
        return oldValue;
    }

    @Override
    public final String toString() {
        String valueOf = String.valueOf(this.key);
        String valueOf2 = String.valueOf(this.value);
        // The builder is sized exactly; key "a" and value "1" give capacity 3 and the result
        // "a=1".
        return new StringBuilder(valueOf.length() + 1 + valueOf2.length()).append(valueOf).append("=").append(valueOf2).toString();
    }

    public final Comparable getComparableKey() {
        return this.key;
    }
}
