package eltabex.legacy_2006_2.domain;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A read-only view of the objects of type T among a set of FDSObjects. A deep view looks inside
 * composites (and returns only what they contain); a shallow view takes the objects as given.
 */
public class FDSObjectCollection<T extends FDSObject> extends AbstractCollection<T> {

	/**
	 * Kept by reference, not copied, so the view reflects later changes to this collection.
	 */
	private final Collection<? extends FDSObject> d_objs;
	private final boolean d_deep;
	private final Class<T> d_type;

	public FDSObjectCollection(final Collection<? extends FDSObject> objs, final boolean deep, final Class<T> type) {
		d_objs = objs;
		d_deep = deep;
		d_type = type;
	}

	@Override
	public Iterator<T> iterator() {
		// Each call builds a new iterator over the current objects. Nothing is cached.
		return new FDSObjectTypeIterator<T>(d_objs, d_deep, d_type);
	}

	/**
	 * Counted by walking the view, so it follows changes to the underlying objects.
	 */
	@Override
	public int size() {
		int size = 0;
		// Each call walks the whole view, so cost grows with the number of objects, and with
		// nested contents for a deep view.
		for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
			++size;
		}
		return size;
	}
}
