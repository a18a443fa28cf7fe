package app.core;

import java.io.Serializable;
import java.util.Collection;

/**
 * Wraps a collection so it can be iterated, sized and viewed through the given type context; the
 * collection is held by reference.
 */
public class CollectionAdapter extends BaseCollectionAdapter implements Iterable2,Bindable, Sized, Serializable2, Serializable {

	public final Collection items;

	public CollectionAdapter(Collection collection, TypeContext object) {
		super(object);
		items = collection;
	}

	public static CollectionAdapter wrap(Collection collection, TypeContext object) {
		return new CollectionAdapter(collection, object);
	}

	@Override
	public Result getCollectionView() throws NoSuchItemException {
		// Assumes the wrapper is a TypeContext; any other wrapper fails with a ClassCastException
		// here.
		TypeContext up=(TypeContext) getWrapper();
		return up.wrapAsView(items);
	}

	@Override
	public Object getRawValue(Class cls) {
		return getItems();
	}

	@Override
	public ThrowingIterator iterator() {
		// Each element is passed through the wrapper as it is iterated.
		return new TransformingIterator(items.iterator(), getWrapper());
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public Object getItems() {
		return items;
	}
}
