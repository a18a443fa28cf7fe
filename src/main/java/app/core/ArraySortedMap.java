/*
 * Sorted map that keeps its smallest keys, up to capacity of them, in an ascending list searched
 * by binary search, and every larger key in a TreeMap created on first need. put inserts into the
 * list and, when the list is full, pushes the list's largest entry into the overflow. removeAt
 * refills the list with the overflow's smallest entry, so the list stays full while the overflow
 * holds anything. Lookups try the list first, then the overflow. After freeze, every mutator
 * throws UnsupportedOperationException through checkMutable.
 */
package app.core;

import java.lang.Iterable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sorted map that keeps up to {@code capacity} entries in a sorted list and
 * moves the remaining ones into a {@link TreeMap}.
 */
public class ArraySortedMap<K extends Comparable<K>,V> extends AbstractMap<K,V> {

  /**
   * Most entries the list may hold; keys that do not fit among the smallest capacity keys go to
   * the overflow.
   */
  public final int capacity;
  /**
   * Ascending by key; starts as an immutable empty list and becomes an ArrayList on the first
   * insert.
   */
  public List<IndexedEntry> list;
  /**
   * Every key here is larger than every list key; starts as an immutable empty map.
   */
  public Map<K, V> overflow;
  /**
   * Reverse-order view of the overflow TreeMap, set together with it.
   */
  public Map<K, V> descendingOverflow;
  
  public boolean frozen;
  public volatile EntrySetView entrySetCache;
  
  public ArraySortedMap(int capacity, MapOptions options) {
    super();
    this.capacity = capacity;
    this.list = Collections.emptyList();
    this.overflow = Collections.emptyMap();
    this.descendingOverflow = Collections.emptyMap();
  }

  // Static accessors for the map's internals.
  public static Object accessRemoveAt(ArraySortedMap map, int index) {
    return map.removeAt(index);
  }

  public static void accessCheckMutable(ArraySortedMap map) {
    map.checkMutable();
  }

  public static List accessList(ArraySortedMap map) {
    return map.list;
  }

  public static Map accessOverflow(ArraySortedMap map) {
    return map.overflow;
  }

  public final void checkMutable() {
    if (frozen) {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Swaps the empty placeholder for a TreeMap only while the overflow is empty, so a non-empty
   * overflow must already be a TreeMap for the cast below to hold.
   */
  public final SortedMap<K, V> getSortedOverflow() {
    checkMutable();
    if (this.overflow.isEmpty()) {
      if (!(this.overflow instanceof TreeMap)) {
        this.overflow = new TreeMap<>();
        this.descendingOverflow = ((TreeMap<K,V>)overflow).descendingMap();
      }
    }
    return (SortedMap<K, V>)this.overflow;
  }

  public final int listSize() {
    return this.list.size();
  }

  public final Map.Entry<K,V> entryAt(int index) {
    return list.get(index);
  }

  public final Iterable<Entry<K, V>> overflowEntries() {
    return overflow.isEmpty() ? EmptyEntries.<K,V>empty() :overflow.entrySet();
  }
  
  public final boolean isFrozen() {
    return this.frozen;
  }
  
  @Override
  public final boolean equals(Object o) {
    if (this==o) {
      return true;
    }
    if (!(o instanceof ArraySortedMap)) {
      return super.equals(o);
    }
    ArraySortedMap that = (ArraySortedMap)o;
    final int size = size();
    if (size!=that.size()) {
      return false;
    }
    final int listSize = this.listSize();
    if (listSize==that.listSize()) {
      for(int i = 0; i<listSize; i++) {
        if (!this.entryAt(i).equals(that.entryAt(i))) {
          return false;
        }
      }
      if (listSize!=size) {
        //do check for overflow
        return this.overflow.equals(that.overflow);
      }
      else {
        return true;
      }
    }
    else {
      // Different list sizes rule out comparing entries pairwise, so the entry sets are compared
      // instead.
      return this.entrySet().equals(that.entrySet());
    }
  }
  
 
  @Override
  public final int hashCode() {
    final int listSize = this.listSize();
    int answer = 0;
    for(int i = 0; i<listSize; i++) {
      answer += this.entryAt(i).hashCode();
    }
    if (overflow.size()>0) {
      answer += overflow.hashCode();
    }
    return answer;
  }
  
  /**
   * Returns the index of k, or -(insertion point + 1) when k is absent. Checking the last key
   * first answers appends without a binary search: with keys 10, 20, 30, k = 40 returns -4
   * (insertion point 3), and k = 15 narrows to low = 1 and returns -2. An empty list gives -1.
   */
  public final int search(K k) {
    int high = listSize() - 1;
    int low = 0;
    if (high >= 0) {
      final K last = entryAt(high).getKey();
      final int cmp = k.compareTo(last);
      if (cmp > 0) {
        return -(high + 2);
      }
      if (cmp == 0) {
        return high;
      }
    }
    while (low <= high) {
      final int mid = (low + high) / 2;
      final K candidate = entryAt(mid).getKey();
      final int cmp = k.compareTo(candidate);
      if (cmp < 0) {
        high = mid - 1;
      } else if (cmp > 0) {
        low = mid + 1;
      } else {
        return mid; // key found
      }
    }
    return -(low + 1); // key not found.
  }

  @Override
  public final Set<Map.Entry<K, V>> entrySet() {
    // Built on the first call and reused by later calls.
    if (this.entrySetCache==null) {
      this.entrySetCache = new EntrySetView(this, null);
    }
    return (Set<Map.Entry<K, V>>) (Set) this.entrySetCache;
  }

  @Override
  public final int size() {
    return list.size()+overflow.size();
  }

  @Override
  public final boolean containsKey(Object o) {
    K k = (K)o;
    return search(k)>=0||overflow.containsKey(o);
  }

  @Override
  public final V get(Object o) {
    K k = (K)o;
    final int index = search(k);
    return index >= 0 ? (V) list.get(index).getValue() : overflow.get(k);
  }

  @Override
  public final V put(K key, V value) {
    checkMutable();
    int search = search(key);
    if (search >= 0) {
      return (V) list.get(search).setValue(value);
    } else {
      checkMutable();
      // The immutable empty placeholder is replaced here so that the list can grow.
      if (list.isEmpty() && !(list instanceof ArrayList)) {
        list = new ArrayList<>(capacity);
      }
      final int index = -(search + 1);
      // An index at capacity means the list is full and the key is larger than all its keys, so
      // the entry belongs in the overflow, which returns the old value if it already held the key.
      if (index >= capacity) {
        return getSortedOverflow().put(key, value);
      } else {
        // Evicting the largest list entry before the insert keeps the list at capacity, holding
        // the smallest keys.
        if (list.size() == capacity) {
          final IndexedEntry last = list.remove(capacity - 1);
          getSortedOverflow().put((K) last.getKey(), (V) last.getValue());
        }
        list.add(index, new IndexedEntry(this, key, value));
        return null;
      }
    }
  }  

  @Override
  public final V remove(Object o) {
    checkMutable();
    K k = (K)o;
    int search = search(k);
    if (search >= 0) {
      return removeAt(search);
    }
    return (this.overflow.isEmpty()) ? null : this.overflow.remove(k);
  }
  
  public final V removeAt(int index) {
    checkMutable();
    final V answer = (V) list.remove(index).getValue();
    if (!this.overflow.isEmpty()) {
      // The TreeMap iterator starts at the smallest overflow key, which is larger than all list
      // keys, so appending it keeps the list sorted.
      final Iterator<Map.Entry<K, V>> iterator = getSortedOverflow().entrySet().iterator();
      final Map.Entry<K, V> next = iterator.next();
      list.add(new IndexedEntry(this, next.getKey(), next.getValue()));
      iterator.remove();
    }
    return answer;
  }

  @Override
  public final void clear() {
    checkMutable();
    if (!this.list.isEmpty()) {
      list.clear();
    }
    if (!overflow.isEmpty()) {
      overflow.clear();
    }
  }
  
  public void freeze() {
    if (!isFrozen()) {
      // Wraps both maps in unmodifiable views; the list itself stays as it is, and checkMutable
      // blocks changes made through this class.
      this.overflow = overflow.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(overflow);
      this.descendingOverflow = descendingOverflow.isEmpty() ? Collections.emptyMap() :
        Collections.unmodifiableMap(descendingOverflow);
      this.frozen = true;
    }
  }
}
