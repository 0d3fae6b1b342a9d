/*
 * Iterates over FDSObjects drawn from a composite, an array or a collection, going deep or not,
 * and returns only those of a chosen class. The work lies in an FDSObjectIterator whose filter is
 * set once in the constructor; next() reads that filter back to cast each result.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;

public class FDSObjectTypeIterator<T extends FDSObject> implements Iterator<T> {
	private final FDSObjectIterator d_it;
	
	public FDSObjectTypeIterator(FDSComposite src, boolean deep, Class<T> filterType) {
		d_it = new FDSObjectIterator(src, deep);
		initFilter(filterType);
	}
	
	public FDSObjectTypeIterator(FDSObject [] src, boolean deep, Class<T> filterType) {
		d_it = new FDSObjectIterator(src, deep);
		initFilter(filterType);
	}
	
	public FDSObjectTypeIterator(Collection<? extends FDSObject> src, boolean deep, Class<T> filterType) {
		d_it = new FDSObjectIterator(src, deep);
		initFilter(filterType);
	}
	
	private void initFilter(Class<T> filterType) {
		// Asking for FDSObject itself uses the default object filtering instead of a plain type
		// check; both filters extend TypeFilter, which next() relies on for d_type.
		if (filterType.equals(FDSObject.class))
			d_it.setFilter(new FDSObjectTypeFilter<T>(d_it, filterType));
		else
			d_it.setFilter(new TypeFilter<T>(d_it, filterType));
	}
	
	private static class TypeFilter<TT extends FDSObject> extends FDSObjectIterator.AbstractObjectFilter {
		private Class<TT> d_type;
		
		public TypeFilter(FDSObjectIterator it, Class<TT> type) {
			super(it);
			d_type = type;
		}
		
		public Object filterObject(FDSObject obj) {
			if (d_type.isInstance(obj))
				return obj;
			// Non-instances map to OBJECT_FILTERED so the wrapped iterator skips them.
			return FDSObjectIterator.OBJECT_FILTERED;
		}
	}
	
	private static class FDSObjectTypeFilter<TT extends FDSObject> extends TypeFilter<TT> {
		private final FDSObjectIterator.DefaultObjectFilter d_defObjFilter;
		
		public FDSObjectTypeFilter(FDSObjectIterator it, Class<TT> type) {
			super(it, type);
			d_defObjFilter = new FDSObjectIterator.DefaultObjectFilter(it);
		}
		
		@Override
		public FDSObject prefetchNext() {
			return d_defObjFilter.prefetchNext();
		}

		@Override
		public Object filterObject(FDSObject obj) {
			return d_defObjFilter.filterObject(obj);
		}
	}
	
	public boolean hasNext() {
		return d_it.hasNext();
	}

	@SuppressWarnings("unchecked")
	public T next() {
		TypeFilter<T> filter = (TypeFilter<T>)d_it.getFilter();
		return filter.d_type.cast(d_it.next());
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
