/*
 * Wraps a SizedList so it can be read as a standard java.util List. size, getItemAt and toList
 * pass straight to the delegate. Writes are refused: add, set and remove from AbstractList throw
 * UnsupportedOperationException by default, and addAllUnsupported throws it explicitly.
 */
package app.core;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

// read-only list that delegates to another sized list
public final class ReadOnlyList extends AbstractList implements RandomAccess, SizedList {
    /**
     * Holds no copy of its own, so size and item reads are answered by the delegate on each call.
     */
    public final SizedList delegate;

    public ReadOnlyList(SizedList delegate) {
        this.delegate = delegate;
    }

    public static SizedList getDelegate(ReadOnlyList list) {
        return list.delegate;
    }

    @Override
    public Object get(int index) {
        // The cast means get works only when the delegate is an ItemArrayList; any other SizedList
        // makes this call throw ClassCastException.
        return ((ItemArrayList) delegate).get(index);
    }

    @Override
    public Iterator<String> iterator() {
        return new ReadOnlyIterator(this);
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return new ReadOnlyListIterator(this, index);
    }

    @Override
    public SizedList asReadOnly() {
        // The list is already read-only, so it returns itself instead of adding another wrapper.
        return this;
    }

    @Override
    public List<?> toList() {
        return delegate.toList();
    }

    @Override
    public Object getItemAt(int index) {
        return delegate.getItemAt(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public void addAllUnsupported(ItemCollection other) {
        throw new UnsupportedOperationException();
    }
}
