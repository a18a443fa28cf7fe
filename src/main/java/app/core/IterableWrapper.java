/*
 * Exposes a Java Iterable to FreeMarker templates as a collection model. The object wrapper given
 * at construction is used both to wrap elements during iteration and to build the API view of the
 * iterable.
 */
package app.core;

import freemarker.template.AdapterTemplateModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelWithAPISupport;
import freemarker.template.WrappingTemplateModel;
import freemarker.template.utility.ObjectWrapperWithAPISupport;
import freemarker.ext.util.WrapperTemplateModel;

import java.io.Serializable;
import java.lang.Iterable;

public class IterableWrapper extends WrappingTemplateModel implements TemplateCollectionModel, AdapterTemplateModel, WrapperTemplateModel, TemplateModelWithAPISupport, Serializable {

    public final Iterable<?> iterable;

    public IterableWrapper(Iterable<?> iterable, ObjectWrapper context) {
        super(context);
        this.iterable = iterable;
    }

    public static IterableWrapper of(Iterable<?> iterable, ObjectWrapper context) {
        return new IterableWrapper(iterable, context);
    }

    @Override
    public Object getWrappedObject() {
        return iterable;
    }

    @Override
    public ThrowingIterator iterator() {
        // Each call asks the iterable for a fresh iterator, so whether a template can loop over it
        // twice depends on the Iterable.
        return new TransformingIterator(iterable.iterator(), getObjectWrapper());
    }

    @Override
    public Object getAdaptedObject(Class type) {
        // The requested type is ignored, and the raw iterable is returned whatever class is asked
        // for.
        return getWrappedObject();
    }

    @Override
    public TemplateModel getAPI() throws TemplateModelException {
        // Throws ClassCastException if the object wrapper does not implement
        // ObjectWrapperWithAPISupport.
        return ((ObjectWrapperWithAPISupport) getObjectWrapper()).wrapAsAPI(iterable);
    }
}
