/*
 * Adapts a plain Iterator to a template iterator, wrapping each element with the given
 * ObjectWrapper as it is read.
 */
package app.core;

import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TransformingIterator implements ThrowingIterator {
    public final ObjectWrapper converter;
    public final Iterator<?> iterator;

    public TransformingIterator(final Iterator<?> iterator, final ObjectWrapper converter) {
        this.iterator = iterator;
        this.converter = converter;
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public TemplateModel next() throws TemplateModelException {
        try {
            return this.converter.wrap(this.iterator.next());
        }
        catch (NoSuchElementException ex) {
            throw new TemplateModelException("The collection has no more items.", ex);
        }
    }
}
