/*
 * Exposes a Java Collection to FreeMarker templates as a collection model. The collection is held
 * by reference in items: size and isEmpty read it directly, iteration passes elements through a
 * TransformingIterator built with this model's ObjectWrapper, and getAPI asks that same wrapper
 * for an API view of the raw collection.
 */
package app.core;

import freemarker.ext.util.WrapperTemplateModel;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelWithAPISupport;
import freemarker.template.WrappingTemplateModel;
import freemarker.template.utility.ObjectWrapperWithAPISupport;

import java.io.Serializable;
import java.util.Collection;

public class CollectionAdapter extends WrappingTemplateModel implements TemplateCollectionModelEx, AdapterTemplateModel, WrapperTemplateModel, TemplateModelWithAPISupport, Serializable {

	public final Collection items;

	public CollectionAdapter(Collection collection, ObjectWrapper object) {
		super(object);
		items = collection;
	}

	public static CollectionAdapter wrap(Collection collection, ObjectWrapper object) {
		return new CollectionAdapter(collection, object);
	}

	@Override
	public TemplateModel getAPI() throws TemplateModelException {
		// Assumes the wrapper is an ObjectWrapperWithAPISupport; any other wrapper fails with a ClassCastException
		// here.
		ObjectWrapperWithAPISupport up=(ObjectWrapperWithAPISupport) getObjectWrapper();
		return up.wrapAsAPI(items);
	}

	/**
	 * The requested class is ignored; the raw collection is returned whatever type is asked for.
	 */
	@Override
	public Object getAdaptedObject(Class cls) {
		return getWrappedObject();
	}

	@Override
	public ThrowingIterator iterator() {
		// Each call starts a new iterator over items, so the model can be walked again if the
		// collection permits it.
		return new TransformingIterator(items.iterator(), getObjectWrapper());
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Object getWrappedObject() {
		return items;
	}
}
