/*
 * Walks FDS objects taken from a composite, an array or a collection, keeping one element of
 * lookahead. The next element is fetched ahead of time and held in d_next, so hasNext is a null
 * check and a null element ends the walk. In deep mode each composite is swapped for a nested deep
 * iterator over its children, so composites themselves are never returned and empty ones are
 * skipped. The filter's prefetchNext drives the private prefetchNext and drops objects that it
 * maps to OBJECT_FILTERED.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;

import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * An iterator over collections of FDSObjects.
 */
public class FDSObjectIterator implements Iterator<FDSObject> {

	/**
	 * A sentinel compared by identity, which filterObject returns to skip an object.
	 */
	public static final FilteredStub OBJECT_FILTERED = new FilteredStub();

	private FDSComposite d_comp;
	private Iterator<? extends FDSObject> d_arrIterator;
	private Object d_current;
	/**
	 * Position in the source, and the walk stops once it reaches d_length, the size read at
	 * construction.
	 */
	private int d_currIndex;
	private int d_length;
	private FDSObject d_next;
	private boolean d_deep;
	/**
	 * A nested iterator over the current composite's children, set only in deep mode.
	 */
	private FDSObjectIterator d_recursiveNext;
	/**
	 * Built when the field is initialized, with this iterator as its base, so the constructors can
	 * prefetch even when no filter is given.
	 */
	private ObjectFilter d_filter = new DefaultObjectFilter(this);

	/**
	 * Traverses a composite
	 */
	public FDSObjectIterator(final FDSComposite src, final boolean deep) {
		this(src, deep, null);
	}

	/**
	 * Traverses a composite
	 */
	public FDSObjectIterator(final FDSComposite src, final boolean deep, final ObjectFilter filter) {
		d_comp = src;
		d_currIndex = 0;
		d_length = d_comp.size();
		d_deep = deep;
		if (filter != null) {
			d_filter = filter;
		}
		d_next = d_filter.prefetchNext();
	}

	/**
	 * Traverses an arbitrary set (or an array) of objects
	 */
	public FDSObjectIterator(final FDSObject[] src, final boolean deep) {
		this(src, deep, null);
	}

	/**
	 * Traverses an arbitrary set (or an array) of objects
	 */
	public FDSObjectIterator(final FDSObject[] src, final boolean deep, final ObjectFilter filter) {
		this(new VectorFromArray(src), deep, filter);
	}

	/**
	 * Traverses an arbitrary set of objects
	 */
	public FDSObjectIterator(final Collection<? extends FDSObject> src, final boolean deep) {
		this(src, deep, null);
	}

	/**
	 * Traverses an arbitrary set of objects
	 */
	public FDSObjectIterator(final Collection<? extends FDSObject> src, final boolean deep, final ObjectFilter filter) {
		d_arrIterator = src.iterator();
		d_currIndex = 0;
		d_length = src.size();
		d_deep = deep;
		if (filter != null) {
			d_filter = filter;
		}
		d_next = d_filter.prefetchNext();
	}

	public void setFilter(final ObjectFilter filter) {
		d_filter = filter;
		if (d_next != null) {
			// If the new filter would skip or replace the current lookahead element, that element
			// is dropped and the next accepted one is fetched.
			if (filter.filterObject(d_next) != d_next) {
				d_next = filter.prefetchNext();
			}
		}
	}

	public ObjectFilter getFilter() {
		return d_filter;
	}

	@Override
	public boolean hasNext() {
		return d_next != null;
	}

	/**
	 * The given filter is used only to fetch the element after this one, and d_filter stays
	 * unchanged.
	 */
	public Object next(final ObjectFilter filter) {
		FDSObject curr = d_next;
		d_next = filter.prefetchNext();
		return curr;
	}

	@Override
	public FDSObject next() {
		FDSObject curr = d_next;
		d_next = d_filter.prefetchNext();
		return curr;
	}

	private FDSObject prefetchNext() {
		updateRecursion();
		if (d_recursiveNext != null) {
			return d_recursiveNext.next();
		}
		FDSObject next = getCurr();
		++d_currIndex;
		return next;
	}

	private void updateRecursion() {
		// An exhausted nested iterator is discarded and the index moves past its composite.
		if ((d_recursiveNext != null) && (!d_recursiveNext.hasNext())) {
			d_recursiveNext = null;
			++d_currIndex;
		}
		if (d_recursiveNext == null) {
			if ((d_arrIterator != null) && (d_arrIterator.hasNext())) {
				d_current = d_arrIterator.next();
			}
			FDSObject curr = getCurr();
			if ((curr instanceof FDSComposite) && (d_deep)) {
				d_recursiveNext = new FDSObjectIterator((FDSComposite) curr, true);
				// Calling again handles a composite with no children: its iterator is empty at
				// once, so it is dropped and the next source element is examined.
				updateRecursion();
			}
		}
	}

	private FDSObject getCurr() {
		if (d_currIndex >= d_length) {
			return null;
		}
		if (d_comp != null) {
			return d_comp.get(Integer.valueOf(d_currIndex));
		}
		else {
			return (FDSObject) d_current;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("FDSObjectIterator does not currently support the remove operation.");
	}

	public interface ObjectFilter {
		FDSObject prefetchNext();

		Object filterObject(FDSObject obj);
	}

	public static class DefaultObjectFilter extends AbstractObjectFilter {

		public DefaultObjectFilter(final FDSObjectIterator it) {
			super(it);
		}

		@Override
		public FDSObject prefetchNext() {
			return getBaseIterator().prefetchNext();
		}

		@Override
		public Object filterObject(final FDSObject obj) {
			return obj;
		}

	}

	public abstract static class AbstractObjectFilter implements ObjectFilter {

		private final FDSObjectIterator d_it;

		public AbstractObjectFilter(final FDSObjectIterator it) {
			d_it = it;
		}

		protected FDSObjectIterator getBaseIterator() {
			return d_it;
		}

		@Override
		public FDSObject prefetchNext() {
			Object nextFiltered;
			do {
				// Repeats until filterObject returns anything other than OBJECT_FILTERED or the
				// source runs out, and the returned value may differ from the fetched object.
				d_it.d_next = d_it.prefetchNext();
				if (d_it.d_next == null) {
					return null;
				}
				nextFiltered = filterObject(d_it.d_next);
			}
			while (nextFiltered == OBJECT_FILTERED);
			return (FDSObject) nextFiltered;
		}

	}

	private static class FilteredStub {

	}

}
