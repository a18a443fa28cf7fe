package app.core;

import java.io.Serializable;

public class IterableWrapper extends BaseCollectionAdapter implements IndexedModel, Bindable, Sized, Serializable2, Serializable {

    public final Iterable<?> iterable;

    public IterableWrapper(Iterable<?> iterable, TypeContext context) {
        super(context);
        this.iterable = iterable;
    }

    public static IterableWrapper of(Iterable<?> iterable, TypeContext context) {
        return new IterableWrapper(iterable, context);
    }

    @Override
    public Object getValue() {
        return iterable;
    }

    /**
     * Every call asks the wrapped iterable for a new iterator and wraps it with the current
     * context.
     */
    @Override
    public ThrowingIterator iterator() {
        return new TransformingIterator(iterable.iterator(), getContext());
    }

    /**
     * Ignores the requested type and returns the wrapped iterable itself.
     */
    @Override
    public Object adapt(Class type) {
        return getValue();
    }

    @Override
    public Result createSource() throws NoSuchItemException {
        return ((TypeContext)getContext()).wrap(iterable);
    }
}
