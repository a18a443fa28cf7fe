/*
 * Presents a template value as both an iterable and an indexed sequence, whichever its source
 * supports natively. An indexed source serves get and size directly and is walked by position
 * through IndexedIterator. An iterable source is iterated directly, while get and size first copy
 * its whole contents into a list once. Each constructor sets one source, and every method picks
 * its path by checking which field is non-null.
 */
package app.core;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateCollectionModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.Serializable;
import java.util.ArrayList;

public final class LazyList implements TemplateCollectionModel, Sequence2, Serializable {

    public TemplateCollectionModel iterableSource;
    public Sequence2 indexedSource;

    // filled if the source is only iterable
    public ArrayList<TemplateModel> items;

    public LazyList(final TemplateCollectionModel iterableSource) {
        this.iterableSource = iterableSource;
    }

    public LazyList(final Sequence2 indexedSource) {
        this.indexedSource = indexedSource;
    }

    @Override
    public TemplateModel get(int index) throws TemplateModelException {
        if (indexedSource != null) {
            return indexedSource.get(index);
        }

        // fill the cache from the iterable source
        fillItems();

        // Bounds are checked by ArrayList, so an out-of-range index throws
        // IndexOutOfBoundsException rather than a template error.
        return items.get(index);
    }

    @Override
    public TemplateModelIterator iterator() throws TemplateModelException {
        if (iterableSource != null) {
            return iterableSource.iterator();
        }

        return new IndexedIterator(indexedSource);
    }

    @Override
    public int size() throws TemplateModelException {
        if (indexedSource != null) {
            return indexedSource.size();
        }

        // A TemplateCollectionModelEx reports its own size, which avoids a full pass to build the cache.
        if (iterableSource instanceof TemplateCollectionModelEx) {
            return ((TemplateCollectionModelEx) iterableSource).size();
        }

        fillItems();
        return items.size();
    }


    public final void fillItems() throws TemplateModelException {

        // The null check makes the copy happen only once; later calls reuse the cached list even
        // if the source has changed since.
        if (items == null) {
            items = new ArrayList<>();

            final TemplateModelIterator iterator = iterableSource.iterator();
            while (iterator.hasNext()) {
                items.add(iterator.next());
            }
        }
    }

    public static class IndexedIterator implements ThrowingIterator {

        public final Sequence2 source;
        public final int size;

        public int index = 0;

        public IndexedIterator(final Sequence2 source) throws TemplateModelException {
            this.source = source;
            // Size is captured once at construction, so hasNext ignores later changes to the
            // source's size.
            this.size = source.size();
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public TemplateModel next() throws TemplateModelException {
            // Post-increment fetches the current position, then advances to the next one.
            return source.get(index++);
        }
    }
}
