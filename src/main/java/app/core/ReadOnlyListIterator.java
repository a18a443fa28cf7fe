/*
 * Gives a read-only ListIterator over the strings of a ReadOnlyList by forwarding navigation to an
 * iterator taken from ReadOnlyList.getDelegate, started at the given index.
 */
package app.core;

import java.util.ListIterator;

public final class ReadOnlyListIterator implements ListIterator<String> {
    public final ListIterator<String> delegate;
    public final ReadOnlyList source;
    public final int startIndex;

    /**
     * The index is passed straight to listIterator, which decides what range it accepts.
     */
    public ReadOnlyListIterator(ReadOnlyList list, int index) {
        this.source = list;
        this.startIndex = index;
        this.delegate = ReadOnlyList.getDelegate(list).listIterator(index);
    }

    /**
     * add, remove and set all throw UnsupportedOperationException, so the list cannot be changed
     * through this iterator, while traversal in both directions still works.
     */
    @Override
    public void add(String str) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public boolean hasPrevious() {
        return this.delegate.hasPrevious();
    }

    @Override
    public String next() {
        return this.delegate.next();
    }

    @Override
    public int nextIndex() {
        return this.delegate.nextIndex();
    }

    @Override
    public String previous() {
        return this.delegate.previous();
    }

    @Override
    public int previousIndex() {
        return this.delegate.previousIndex();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(String str) {
        throw new UnsupportedOperationException();
    }
}
