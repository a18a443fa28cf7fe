package app.core;

import java.util.Collection;
import java.util.List;

public class CollectionModel extends CollectionAdapter2 implements IndexedModel, Sequence2 {
    
    /**
     * The object must be a Collection, or the cast throws ClassCastException.
     */
    public static final ResultMapper factory = new ResultMapper() {
        @Override
        public Result map(Object object, Converter wrapper) {
            return new CollectionModel((Collection<?>) object, (freemarker.ext.beans.do_) wrapper);
        }
    };
    
    public CollectionModel(Collection<?> collection, freemarker.ext.beans.do_ wrapper) {
        super(collection, wrapper);
    }
    
    @Override
    public Result get(int index) throws NoSuchItemException {
        // Index access works only on a List; other collections throw rather than iterating to the
        // position.
        if (!(object instanceof List<?>)) {
            throw new NoSuchItemException("Underlying collection is not a list, it's " + this.object.getClass().getName());
        }
        try {
            return wrap(((List<?>) object).get(index));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public int size() {
        // Counts the underlying collection directly, so it reflects later changes to it.
        return ((Collection<?>) this.object).size();
    }

    @Override
    public ThrowingIterator iterator2() {
        return new SimpleModelIterator(((Collection<?>)object).iterator(), converter);
    }
    
    public boolean isList() {
        return this.object instanceof List<?>;
    }
}
