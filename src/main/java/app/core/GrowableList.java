package app.core;

import java.util.Arrays;
import java.util.RandomAccess;

/** Array-backed growable list.
 *
 * Mutation operations (e.g. adding/removal of elements) cause a ConcurrentModificationException
 * when an iterator is active.
 */
public final class GrowableList<E> extends AbstractProtoList<E> implements RandomAccess {

  /**
   * Slots at index size and beyond may still hold stale references, since remove does not clear
   * the vacated slot.
   */
  public E[] elements;
  public int size;

  /**
   * Shared zero-capacity instance; made immutable at class load, so every mutator on it fails in
   * ensureMutable.
   */
  public static final GrowableList<Object> EMPTY
      = new GrowableList<>(new Object[0], 0);

  static {
    EMPTY.makeImmutable();
  }

  public static <E> GrowableList<E> empty() {
    // Unchecked cast is sound only because EMPTY holds no elements and cannot be mutated.
    return (GrowableList<E>) EMPTY;
  }

  /** Constructs a GrowableList containing the specified elements. */
  public GrowableList(E[] elements, int size) {
    this.elements = elements;
    this.size = size;
  }

  @Override
  public void add(int index, E element) {
    ensureMutable();
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }

    // Spare capacity lets the tail shift right in place, opening the slot at index.
    if (size < elements.length) {
      // Shift everything over to make room
      System.arraycopy(elements, index, elements, index + 1, size - index);
    } else {
      // Resize to 1.5x the size
      int newSize = ((size * 3) / 2) + 1;
      // Grows by half plus one so a zero-length array still grows: 0 -> 1, 1 -> 2, 10 -> 16.
      E[] newArray = (E[]) new Object[newSize];

      // Copy over prefix
      System.arraycopy(elements, 0, newArray, 0, index);

      // Copy by suffix
      System.arraycopy(elements, index, newArray, index + 1, size - index);
      // Prefix and suffix are copied around the gap, so the growth path never shifts twice.
      elements = newArray;
    }

    elements[index] = element;
    size++;
    modCount++;
  }

  @Override
  public boolean add(E element) {
    ensureMutable();
    if (size == elements.length) {
      // Resize to 1.5x the size
      int newSize = ((size * 3) / 2) + 1;
      // Same growth rule as add(int, E); 4 elements grow to capacity 7.
      elements = Arrays.copyOf(elements, newSize);
    }

    elements[size++] = element;
    modCount++;
    return true;
  }

  public void checkIndex(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }
  }

  @Override
  public E get(int index) {
    checkIndex(index);
    return elements[index];
  }

  @Override
  public ProtoList trimTo(int newSize) {
    // newSize is a capacity; the result keeps this list's size and is a new list, leaving this one
    // untouched.
    if (newSize < size) {
      // The new capacity may not be smaller than the current size.
      throw new IllegalArgumentException();
    }
    E[] newArray = Arrays.copyOf(elements, newSize);
    return new GrowableList<>(newArray, size);
  }

  @Override
  public E remove(int index) {
    ensureMutable();
    checkIndex(index);
    E oldValue = elements[index];

    // Number of elements after index that shift left one slot; zero when removing the last
    // element.
    int numMoved = size - index - 1;
    if (numMoved > 0) {
      System.arraycopy(elements, index + 1, elements, index, numMoved);
    }
    // The old last slot keeps its reference; only size marks it as unused.
    size--;
    modCount++;
    return oldValue;
  }

  @Override
  public E set(int index, E element) {
    ensureMutable();
    checkIndex(index);
    E oldValue = elements[index];
    elements[index] = element;
    // Replacing an element also bumps modCount, so an active iterator fails after set as well.
    modCount++;
    return oldValue;
  }

  @Override
  public int size() {
    return size;
  }

  public String outOfBoundsMessage(int index) {
    return "Index:" + index + ", Size:" + size;
  }
}
