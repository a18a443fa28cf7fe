/*
 * Supplies shared, stateless empty implementations of FreeMarker's iterator, collection, sequence
 * and hash interfaces, plus a few constant values. The nested types hold no fields, so one
 * instance of each can be handed out from many places. EmptyMap returns EMPTY_ITERABLE for its
 * keys and values and EMPTY_KEY_VALUE_ITERATOR for its pairs, and EmptyIterable returns
 * EMPTY_ITERATOR. These links read the static fields when the method is called, not when the
 * object is built.
 */
package app.core;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Shared constants, including empty collection and iterator instances.
 */
public class EmptyCollections {

    public static final ExecResult EMPTY_SORTED_SET = ExecResult.TRUE;
    public static final ExecResult EMPTY_SORTED_MAP = ExecResult.FALSE;

    public static final SimpleScalar EMPTY_ORDERED_MAP = (SimpleScalar) TemplateScalarModel.EMPTY_STRING;

    static {
        new SimpleNumber(0);
        new SimpleNumber(1);
    }
    public static final TemplateNumberModel NEGATIVE_ONE = new SimpleNumber(-1);
    
    public static final ThrowingIterator EMPTY_ITERATOR = new EmptyIterator();
    public static final TemplateCollectionModel EMPTY_ITERABLE = new EmptyIterable();
    public static final Sequence2 EMPTY_INDEXED_LIST = new EmptyIndexedList();
    static {
        new EmptyMap();
    }
    /**
     * Static fields initialise in textual order, so keyValuePairIterator() on an EmptyMap would
     * return null if it were called before this line runs.
     */
    public static final TemplateHashModelEx2.KeyValuePairIterator EMPTY_KEY_VALUE_ITERATOR = new EmptyKeyValueIterator();
    
    /**
     * Iterator with nothing to yield, so a caller that checks hasNext first never reaches next.
     */
    public static class EmptyIterator implements ThrowingIterator, Serializable {

        /**
         *  Always returns {@code false}.
         */
        @Override
        public boolean hasNext() {
            return false;
        }

        /**
         * Always throws {@link TemplateModelException}.
         */
        @Override
        public TemplateModel next() throws TemplateModelException {
            // Throws TemplateModelException, not the NoSuchElementException of EmptyKeyValueIterator.
            throw new TemplateModelException("The collection has no more elements.");
        }
        
    }
    
    /**
     * Every iterator() call returns the same EMPTY_ITERATOR, and it can be shared because it keeps
     * no position.
     */
    public static class EmptyIterable implements TemplateCollectionModel, Serializable {

        @Override
        public ThrowingIterator iterator() {
            return EMPTY_ITERATOR;
        }

    }
    
    /**
     * Sequence of length zero. get does no bounds check, so any index, including a negative one,
     * yields null rather than an exception.
     */
    public static class EmptyIndexedList implements Sequence2, Serializable {

        /**
         * Always returns 0.
         */
        @Override
        public int size() {
            return 0;
        }

        /**
         * Always returns null.
         */
        @Override
        public TemplateModel get(int index) {
            return null;
        }
        
    }

    /**
     * Hash with no entries. get returns null for every key, and the three views return shared
     * empty singletons, so iterating keys, values or pairs ends at once.
     */
    public static class EmptyMap implements TemplateHashModelEx2, Serializable {

        /**
         * Always returns 0. 
         */
        @Override
        public int size() {
            return 0;
        }

        /**
         * Always returns true.
         */
        @Override
        public boolean isEmpty() {
            return true;
        }

        /**
         * Always returns null.
         */
        @Override
        public TemplateModel get(String key) {
            return null;
        }

        @Override
        public TemplateCollectionModel keys() {
            return EMPTY_ITERABLE;
        }

        @Override
        public TemplateCollectionModel values() {
            return EMPTY_ITERABLE;
        }

        @Override
        public KeyValuePairIterator keyValuePairIterator() {
            return EMPTY_KEY_VALUE_ITERATOR;
        }
        
    }
    
    /**
     * Pair-iterator counterpart of EmptyIterator. Its next throws the unchecked
     * NoSuchElementException, so callers need not catch TemplateModelException here.
     */
    public static class EmptyKeyValueIterator implements TemplateHashModelEx2.KeyValuePairIterator {

        /**
         * Always returns {@code false}.
         */
        @Override
        public boolean hasNext() {
            return false;
        }

        /**
         * Always throws {@link NoSuchElementException}.
         */
        @Override
        public TemplateHashModelEx2.KeyValuePair next() {
            throw new NoSuchElementException("Can't retrieve element from empty key-value pair iterator.");
        }

    }
    
}
