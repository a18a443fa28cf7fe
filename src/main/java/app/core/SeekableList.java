package app.core;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.List;

public class SeekableList extends BaseCollectionAdapter implements Sequence2, Bindable, Sized, Serializable2, Serializable {
	public final List items;

	/**
	 * Sequential lists get a wrapper that iterates instead of indexing, so lookup does not walk
	 * the list once per index.
	 */
	public static SeekableList wrap(List list, Context2 context) {
		return list instanceof AbstractSequentialList
				? new SequentialWrapper(list, context)
				: new SeekableList(list, context);
	}

	public SeekableList(List list, Context2 context) {
		super(context);
		this.items = list;
	}

	@Override
	public int size() {
		return this.items.size();
	}

	/**
	 * An out-of-range index yields null instead of throwing.
	 */
	@Override
	public TemplateModel get(int index) {
		return index >= 0 && index < this.items.size()
				? this.adapt(this.items.get(index))
				: null;
	}

	@Override
	public TemplateModel encodeItems() throws NoSuchItemException {
		return ((TypeContext) this.getTypeContext()).encode(this.items);
	}

	/**
	 * Ignores the requested class and always returns the wrapped list itself.
	 */
	@Override
	public Object getValueAs(Class c) {
		return this.getList();
	}

	public static class SequentialWrapper extends SeekableList implements IndexedModel {
		public SequentialWrapper(List list, Context2 context) {
			super(list, context);
		}

		@Override
		public ThrowingIterator createIterator() {
			// Items are adapted lazily as the iterator advances.
			return new TransformingIterator(this.items.iterator(), this.getTypeContext());
		}
	}

	@Override
	public Object getList() {
		return this.items;
	}
}
