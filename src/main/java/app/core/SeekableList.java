/*
 * Presents a java.util.List to FreeMarker templates as an indexed sequence, wrapping each element
 * through the object wrapper only when it is read. wrap picks SequentialWrapper for
 * AbstractSequentialList instances, which adds iteration through a TransformingIterator over the
 * list's own iterator; other lists get a plain SeekableList. getWrappedObject and getAdaptedObject
 * return the list itself.
 */
package app.core;

import freemarker.ext.util.WrapperTemplateModel;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelWithAPISupport;
import freemarker.template.WrappingTemplateModel;
import freemarker.template.utility.ObjectWrapperWithAPISupport;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.List;

public class SeekableList extends WrappingTemplateModel implements Sequence2, AdapterTemplateModel, WrapperTemplateModel, TemplateModelWithAPISupport, Serializable {
	public final List items;

	public static SeekableList wrap(List list, ObjectWrapper context) {
		return list instanceof AbstractSequentialList
				? new SequentialWrapper(list, context)
				: new SeekableList(list, context);
	}

	public SeekableList(List list, ObjectWrapper context) {
		super(context);
		this.items = list;
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	public TemplateModel get(int index) throws TemplateModelException {
		// Out-of-range indexes give null instead of throwing; each call passes the element to wrap
		// again.
		return index >= 0 && index < this.items.size()
				? this.wrap(this.items.get(index))
				: null;
	}

	@Override
	public TemplateModel getAPI() throws TemplateModelException {
		// Requires the object wrapper to implement ObjectWrapperWithAPISupport; otherwise the cast
		// throws ClassCastException.
		return ((ObjectWrapperWithAPISupport) this.getObjectWrapper()).wrapAsAPI(this.items);
	}

	@Override
	public Object getAdaptedObject(Class c) {
		// The requested class is ignored; the raw list is always returned.
		return this.getWrappedObject();
	}

	public static class SequentialWrapper extends SeekableList implements TemplateCollectionModel {
		public SequentialWrapper(List list, ObjectWrapper context) {
			super(list, context);
		}

		@Override
		public ThrowingIterator iterator() {
			return new TransformingIterator(this.items.iterator(), this.getObjectWrapper());
		}
	}

	@Override
	public Object getWrappedObject() {
		return this.items;
	}
}
