/*
 * Walks an ArraySortedMap's entries in two phases: first the owner's list by position, then its
 * overflow map through one lazily created iterator. The index and nextCalled fields carry state
 * from next to remove, and each remove must follow its own next.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;

/** An implementation of an iterator over a {@link ArraySortedMap}. */
public final class ListMapIterator implements Iterator<Map.Entry> {
	public final ArraySortedMap owner;
	public Iterator<Map.Entry> entryIterator;
	public int index;
	public boolean nextCalled;
	public ListMapIterator(ArraySortedMap owner, MapOptions options) {
		this.owner = owner;
		// Starts before slot zero, so the first next moves index to 0.
		this.index = -1;
	}

	@Override
	public final boolean hasNext() {
		// The isEmpty check keeps the overflow iterator from being created when there is nothing
		// in the map.
		return index + 1 < ArraySortedMap.accessList(owner).size()
				|| (!ArraySortedMap.accessOverflow(owner).isEmpty()
						&& getEntryIterator().hasNext());
	}

	public final Iterator<Map.Entry> getEntryIterator() {
		if (entryIterator == null) {
			entryIterator = ArraySortedMap.accessOverflow(this.owner).entrySet()
					.iterator();
		}
		return entryIterator;
	}

	@Override
	public final Map.Entry next() {
		nextCalled = true;
		// be optimistic and try the array first
		return (++index < ArraySortedMap.accessList(owner).size())
				? (Map.Entry) ArraySortedMap.accessList(owner).get(index)
				:
				// now go for the map
				getEntryIterator().next();
	}

	@Override
	public final void remove() {
		if (!nextCalled) {
			throw new IllegalStateException("remove() was called before next()");
		}
		nextCalled = false;
		ArraySortedMap.accessCheckMutable(owner);

		if (index < ArraySortedMap.accessList(owner).size()) {
			// Stepping index back keeps the entry that shifts into the freed slot from being
			// skipped: removing at 1 leaves index 0, so the next call reads slot 1 again.
			ArraySortedMap.accessRemoveAt(owner, index--);
		} else {
			getEntryIterator().remove();
		}
	}
}
