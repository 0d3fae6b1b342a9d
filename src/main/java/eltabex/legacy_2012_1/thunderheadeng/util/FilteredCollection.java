package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Read-only view of the elements of a backing collection that are of a type and that a filter
 * (if any) does not filter out.
 */
public class FilteredCollection<T> extends AbstractCollection<T>
{
	private final Collection<?> d_objs;
	private final Class<T> d_type;
	private final IObjectFilter<? super T> d_filter;
	/** The elements that pass, when the filter is run only once; else null. */
	private final List<T> d_passed;

	public FilteredCollection(Collection<?> objs, Class<T> type)
	{
		this(objs, type, null, false);
	}

	public FilteredCollection(Collection<?> objs, Class<T> type, IObjectFilter<? super T> filter)
	{
		this(objs, type, filter, false);
	}

	/**
	 * @param once true to run the filter over the backing collection once, now (for filters that
	 *        keep state between calls); the view then no longer follows the backing collection
	 */
	public FilteredCollection(Collection<?> objs, Class<T> type, IObjectFilter<? super T> filter, boolean once)
	{
		d_objs = objs;
		d_type = type;
		d_filter = filter;
		if (once) {
			List<T> passed = new ArrayList<T>();
			// FilteredIterator reads d_objs, d_type and d_filter, so all three are set before it
			// is made.
			for (Iterator<T> it = new FilteredIterator(); it.hasNext();)
				passed.add(it.next());
			d_passed = passed;
		} else
			d_passed = null;
	}

	/** @return true if every element of the backing collection passes (none is left out). */
	public boolean isExclusive()
	{
		// Always walks the backing collection, even in once mode, so the answer may differ from
		// the snapshot.
		for (Object obj : d_objs)
			if (!passes(obj))
				return false;
		return true;
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_passed != null ? d_passed.iterator() : new FilteredIterator();
	}

	@Override
	public int size()
	{
		// Without a snapshot, each call runs the filter over the whole backing collection again.
		if (d_passed != null)
			return d_passed.size();
		int size = 0;
		for (Object obj : d_objs)
			if (passes(obj))
				size++;
		return size;
	}

	private boolean passes(Object obj)
	{
		// The type test comes first, so the filter only gets instances of T; null elements never
		// pass.
		return d_type.isInstance(obj) && (d_filter == null || !d_filter.shouldFilter(d_type.cast(obj)));
	}

	/** Walks the backing collection, stopping at the elements that pass. */
	private class FilteredIterator implements Iterator<T>
	{
		private final Iterator<?> d_it = d_objs.iterator();
		private T d_next;
		private boolean d_hasNext;

		@Override
		public boolean hasNext()
		{
			// Skips elements that fail; repeated hasNext calls do not advance once a passing
			// element is held.
			while (!d_hasNext && d_it.hasNext()) {
				Object obj = d_it.next();
				if (passes(obj)) {
					d_next = d_type.cast(obj);
					d_hasNext = true;
				}
			}
			return d_hasNext;
		}

		@Override
		public T next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			// Clearing the flag lets the next hasNext look further; remove is not supported.
			d_hasNext = false;
			return d_next;
		}
	}
}
