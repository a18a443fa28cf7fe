/*
 * Maps each key to a stack of values and keeps the entries in a circular doubly linked list around
 * a sentinel head. get moves its entry next to head, while put appends new entries just before
 * head, where removeEldest starts. Entries reached only through put are therefore drained first. A
 * key equal to one already stored is recycled, and the stored key is kept.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedLinkedMap<K extends Recyclable, V> {
  public final LinkedEntry<K, V> head = new LinkedEntry<>();

  public final Map<K, LinkedEntry<K, V>> keyToEntry = new HashMap<>();

  /**
   * Joins the node's neighbours but leaves the node's own links untouched; on a fresh self-linked
   * entry this does nothing.
   */
  public static <K, V> void removeNode(LinkedEntry<K, V> node) {
    node.prev.next = node.next;
    node.next.prev = node.prev;
  }

  /**
   * Expects prev and next to be set beforehand; it points both neighbours at the node.
   */
  public static <K, V> void insertNode(LinkedEntry<K, V> node) {
    node.next.prev = node;
    node.prev.next = node;
  }

  public V removeEldest() {
    // Walks from the tail toward head and pops the last value of the first non-empty entry. Any
    // empty entries passed on the way are unlinked, dropped from keyToEntry and have their key
    // recycled. Returns null if every entry is empty.
    for (LinkedEntry<K, V> last = this.head.prev; !last.equals(this.head); last = last.prev) {
      V removed = last.removeLast();
      if(removed != null) {
        return removed;
      }
      removeNode(last);
      keyToEntry.remove(last.key);
      ((Recyclable) last.key).recycle();
    }
    return null;
  }

  /**
   * A miss still creates an empty entry and moves it to the front, then returns null.
   */
  public V get(K key) {
    LinkedEntry<K, V> entry = keyToEntry.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      keyToEntry.put(key, entry);
    } else {
      key.recycle();
    }
    moveToHead(entry);
    return entry.removeLast();
  }

  public final void addToTail(LinkedEntry<K, V> entry) {
    removeNode(entry);
    entry.prev = this.head.prev;
    entry.next = this.head;
    insertNode(entry);
  }

  public final void moveToHead(LinkedEntry<K, V> entry) {
    removeNode(entry);
    entry.prev = this.head;
    entry.next = this.head.next;
    insertNode(entry);
  }

  public void put(K key, V value) {
    LinkedEntry<K, V> entry = keyToEntry.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      addToTail(entry);
      keyToEntry.put(key, entry);
    } else {
      key.recycle();
    }
    entry.addValue(value);
  }


    @Override
  public String toString() {
    // The flag turns true once any entry is appended, so the trailing comma and space get trimmed;
    // two entries print GroupedLinkedMap( {a:2}, {b:1} ).
    StringBuilder builder = new StringBuilder("GroupedLinkedMap(").append(" ");
    boolean first = false;
    for (LinkedEntry<K, V> current = this.head.next; !current.equals(this.head); current =
        current.next) {
      first = true;
      builder.append('{').append(current.key).append(':').append(current.size()).append("}, ");
    }
    if (first) {
      builder.delete(builder.length() - 2, builder.length());
    }
    return builder.append(" )").toString();
  }

  public static class LinkedEntry<K, V> {
    public final K key;
    public List<V> values;
    public LinkedEntry<K, V> prev = this;
    public LinkedEntry<K, V> next = this;

    public LinkedEntry() {
      this(null);
    }

    public LinkedEntry(K key) {
      this.key = key;
    }

    /**
     * The list is created on the first add, so size counts a null list as zero.
     */
    public void addValue(V value) {
      if (this.values == null) {
        this.values = new ArrayList<>();
      }
      this.values.add(value);
    }

    public V removeLast() {
      int valueSize = size();
      return valueSize > 0 ? this.values.remove(valueSize - 1) : null;
    }

    public int size() {
      return this.values != null ? this.values.size() : 0;
    }
  }
}
