package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazily converts each element of the wrapped iterator into a template model as it is read.
 */
public class TransformingIterator implements ThrowingIterator {
    public final Converter converter;
    public final Iterator<?> iterator;

    public TransformingIterator(final Iterator<?> iterator, final Converter converter) {
        this.iterator = iterator;
        this.converter = converter;
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public TemplateModel next() throws NoSuchItemException {
        try {
            return this.converter.create(this.iterator.next());
        }
        catch (NoSuchElementException ex) {
            throw new NoSuchItemException("The collection has no more items.", ex);
        }
    }
}
