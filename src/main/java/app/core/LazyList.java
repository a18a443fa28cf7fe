package app.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Each constructor sets exactly one source. Every method checks which source is non-null and reads
 * from that one.
 */
public final class LazyList implements IndexedModel, Sequence2, Serializable {

    public IndexedModel iterableSource;
    public Sequence2 indexedSource;

    // filled if the source is only iterable
    public ArrayList<Item> items;

    public LazyList(final IndexedModel iterableSource) {
        this.iterableSource = iterableSource;
    }

    public LazyList(final Sequence2 indexedSource) {
        this.indexedSource = indexedSource;
    }

    /**
     * An iterable-only source is read in full once. Later calls use the cached items and do not
     * see changes made to the source after that.
     */
    @Override
    public Item get(int index) throws NoSuchItemException {
        if (indexedSource != null) {
            return indexedSource.get(index);
        }

        // fill the cache from the iterable source
        fillItems();

        return items.get(index);
    }

    @Override
    public ThrowingIterator iterator() throws NoSuchItemException {
        if (iterableSource != null) {
            return iterableSource.iterator();
        }

        return new IndexedIterator(indexedSource);
    }

    @Override
    public int size() throws NoSuchItemException {
        if (indexedSource != null) {
            return indexedSource.size();
        }

        // An Iterable2 reports its own size, which avoids a full pass to build the cache.
        if (iterableSource instanceof Iterable2) {
            return ((Iterable2) iterableSource).size();
        }

        fillItems();
        return items.size();
    }


    public final void fillItems() throws NoSuchItemException {

        if (items == null) {
            items = new ArrayList<>();

            final ThrowingIterator iterator = iterableSource.iterator();
            while (iterator.hasNext()) {
                items.add(iterator.next());
            }
        }
    }

    /**
     * The size is fixed at construction. next() does not check hasNext(), so calls past the end go
     * straight to source.get.
     */
    public static class IndexedIterator implements ThrowingIterator {

        public final Sequence2 source;
        public final int size;

        public int index = 0;

        public IndexedIterator(final Sequence2 source) throws NoSuchItemException {
            this.source = source;
            this.size = source.size();
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public Item next() throws NoSuchItemException {
            return source.get(index++);
        }
    }
}
