package app.core;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Shared constants, including empty collection and iterator instances.
 */
public class EmptyCollections {

    public static final ExecResult EMPTY_SORTED_SET = ExecResult.TRUE;
    public static final ExecResult EMPTY_SORTED_MAP = ExecResult.FALSE;

    public static final StringModel EMPTY_ORDERED_MAP = (StringModel) StringModel.EMPTY;

    static {
        new IntModel(0);
        new IntModel(1);
    }
    public static final NumberModel2 NEGATIVE_ONE = new IntModel(-1);
    
    /**
     * One shared instance with no state; EMPTY_ITERABLE returns it on every call.
     */
    public static final ThrowingIterator EMPTY_ITERATOR = new EmptyIterator();
    public static final IndexedModel EMPTY_ITERABLE = new EmptyIterable();
    public static final Sequence2 EMPTY_INDEXED_LIST = new EmptyIndexedList();
    static {
        new EmptyMap();
    }
    public static final TypeInfo.KeyValueIterator EMPTY_KEY_VALUE_ITERATOR = new EmptyKeyValueIterator();
    
    public static class EmptyIterator implements ThrowingIterator, Serializable {

        /**
         *  Always returns {@code false}.
         */
        @Override
        public boolean hasNext() {
            return false;
        }

        /**
         * Always throws {@link NoSuchItemException}.
         */
        @Override
        public Result next() throws NoSuchItemException {
            // Throws NoSuchItemException, not the NoSuchElementException of EmptyKeyValueIterator.
            throw new NoSuchItemException("The collection has no more elements.");
        }
        
    }
    
    public static class EmptyIterable implements IndexedModel, Serializable {

        @Override
        public ThrowingIterator iterator() {
            return EMPTY_ITERATOR;
        }

    }
    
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
        public Result get(int index) {
            // Returns null for any index, including negative ones, rather than throwing.
            return null;
        }
        
    }

    /**
     * Every query answers as empty, and keys and values hand out the same shared iterable.
     */
    public static class EmptyMap implements TypeInfo, Serializable {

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
        public Result get(String key) {
            return null;
        }

        @Override
        public IndexedModel keys() {
            return EMPTY_ITERABLE;
        }

        @Override
        public IndexedModel values() {
            return EMPTY_ITERABLE;
        }

        @Override
        public KeyValueIterator keyValuePairIterator() {
            return EMPTY_KEY_VALUE_ITERATOR;
        }
        
    }
    
    public static class EmptyKeyValueIterator implements TypeInfo.KeyValueIterator {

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
        public TypeInfo.KeyValueEntry next() {
            throw new NoSuchElementException("Can't retrieve element from empty key-value pair iterator.");
        }

    }
    
}
