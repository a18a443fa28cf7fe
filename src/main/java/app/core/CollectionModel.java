/*
 * Exposes a Java Collection to FreeMarker templates as an iterable collection and, when the
 * collection is a List, as an indexed sequence. The static factory lets a wrapper build the model
 * from a raw object, and each element is wrapped only when it is read.
 */
package app.core;

import freemarker.ext.beans.IteratorModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Collection;
import java.util.List;

public class CollectionModel extends StringModel implements TemplateCollectionModel, Sequence2 {
    
    public static final ResultMapper factory = new ResultMapper() {
        @Override
        public TemplateModel map(Object object, ObjectWrapper wrapper) {
            // Casts without checking, so a non-Collection object or a wrapper that is not a
            // BeansWrapper fails here with ClassCastException.
            return new CollectionModel((Collection<?>) object, (freemarker.ext.beans.BeansWrapper) wrapper);
        }
    };
    
    public CollectionModel(Collection<?> collection, freemarker.ext.beans.BeansWrapper wrapper) {
        super(collection, wrapper);
    }
    
    @Override
    public TemplateModel get(int index) throws TemplateModelException {
        // A plain Collection has no index order, so index access fails with an error naming the
        // real class instead of picking an arbitrary element.
        if (!(object instanceof List<?>)) {
            throw new TemplateModelException("Underlying collection is not a list, it's " + this.object.getClass().getName());
        }
        try {
            return wrap(((List<?>) object).get(index));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public int size() {
        return ((Collection<?>) this.object).size();
    }

    @Override
    public IteratorModel iterator() {
        // Each call starts a fresh iterator over the underlying collection.
        return new IteratorModel(((Collection<?>)object).iterator(), wrapper);
    }
    
    /**
     * Lets callers check before calling get, which throws for non-list collections.
     */
    public boolean isList() {
        return this.object instanceof List<?>;
    }
}
