package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set view of the elements of a backing set that are of a type and that a filter (if any) does
 * not filter out; the backing collection keeps the elements distinct.
 */
public class FilteredSet<T> extends AbstractSet<T>
{
	private final FilteredCollection<T> d_objs;

	public FilteredSet(Collection<?> objs, Class<T> type)
	{
		// Never uses the once mode, so the view follows changes to the backing collection and
		// recounts size on each call.
		d_objs = new FilteredCollection<T>(objs, type);
	}

	public FilteredSet(Collection<?> objs, Class<T> type, IObjectFilter<? super T> filter)
	{
		d_objs = new FilteredCollection<T>(objs, type, filter);
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_objs.iterator();
	}

	@Override
	public int size()
	{
		return d_objs.size();
	}
}
