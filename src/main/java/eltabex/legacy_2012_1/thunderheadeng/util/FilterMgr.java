/*
 * Decides whether an object should be filtered by looking up a filter registered for its class, or
 * else one found on its superclasses or interfaces. Registrations live in d_filters. A second,
 * different filter for the same class turns the entry into a CompositeFilter, which filters when
 * any member does. Resolved lookups are cached per concrete class. Each change to the
 * registrations clears that cache and reports to d_events when one was given.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterMgr 
{
	public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;
	
	private final Events d_events;
	private final Map<Class, IObjectFilter> d_filters = new HashMap<Class, IObjectFilter>();
	private final Map<Class,IObjectFilter> d_cachedFilters = new HashMap<Class,IObjectFilter>();
	
	public FilterMgr( Events evts ) 
	{
		d_events = evts;
	}

	/**
	 * Any registration can alter what a subclass or implementing class resolves to, so the whole
	 * cache is dropped, not only the entry for cls.
	 */
	protected void changed( Class cls )
	{
		d_cachedFilters.clear();
		if ( d_events != null )
			d_events.changed( this, cls );
	}
	
	public <T> void registerFilter( Class<T> clazz, IObjectFilter<? extends T> filter )
	{
		assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
		
		// FILTER_ALL replaces whatever was registered, a composite included, instead of being
		// combined with it.
		if ( filter.equals(FILTER_ALL) )
		{
			IObjectFilter old = d_filters.put( clazz, filter );
			if ( !filter.equals(old) )
			{
				changed( clazz );
				return;
			}
		}
		IObjectFilter oldFilter = d_filters.get( clazz );
		if ( oldFilter instanceof CompositeFilter )
		{
			// add ignores a filter the composite already holds, so a duplicate registration fires
			// no change.
			if ( ((CompositeFilter)oldFilter).add(filter) )
				changed( clazz );
		}
		else if ( oldFilter != null && !filter.equals(oldFilter) )
		{
			CompositeFilter<T> newFilter = new CompositeFilter<T>( oldFilter, (IObjectFilter<T>) filter );
			d_filters.put( clazz, newFilter );
			changed( clazz );
		}
		else
		{
			d_filters.put( clazz, filter );
			changed( clazz );
		}
	}
	
	public <T> void filterAllOfType( Class<T> type )
	{
		registerFilter( type, FILTER_ALL );
	}
	
	public <T> void removeFilter( Class<T> clazz, IObjectFilter<T> filter )
	{
		IObjectFilter<T> existing = d_filters.get( clazz );
		if ( existing instanceof CompositeFilter<?> )
		{
			CompositeFilter<T> cf = (CompositeFilter<T>) existing;
			if ( cf.remove(filter) )
			{
				// A composite is never left with a single member: the survivor is stored directly,
				// which lets the equals branch below remove it later.
				if ( cf.d_filters.size() == 1 )
					d_filters.put( clazz, cf.d_filters.get(0) );
				changed( clazz );
			}
		}
		else if ( filter.equals(existing) )
		{
			d_filters.remove( clazz );
			changed( clazz );
		}
	}
	
	public boolean isFilteringAllOf( Class type )
	{
		IObjectFilter filter = getFilter(type);
		return filter instanceof FilterAll;
	}
	
	public boolean filter( Object obj )
	{
		// Lookup uses the runtime class, so an object still gets a filter registered for one of
		// its superclasses or interfaces; with none found it is not filtered.
		IObjectFilter filter = getFilter( obj.getClass() );
		if ( filter == null )
			return false;
		return filter.shouldFilter( obj );
	}

	private IObjectFilter getFilter( Class clazz )
	{
		// containsKey rather than a null check, so a cached "no filter" result is reused instead
		// of walking the hierarchy again.
		if ( d_cachedFilters.containsKey(clazz) )
			return d_cachedFilters.get( clazz );
		IObjectFilter filter = calculateFilter(clazz);
		d_cachedFilters.put( clazz, filter );
		return filter;
	}
	
	@SuppressWarnings("unchecked")
	private IObjectFilter calculateFilter( Class clazz )
	{
		IObjectFilter filter = d_filters.get( clazz );
		if ( filter != null )
			return filter;
		
		// search upward for superclasses.
		Class superClass = clazz.getSuperclass();
		if ( superClass != null )
		{
			filter = calculateFilter( superClass );
			if ( filter != null )
				return filter;
		}
		
		// search each implemented interface for
		// filters
		for ( Class iface : clazz.getInterfaces() )
		{
			filter = calculateFilter(iface);
			if ( filter != null )
				return filter;
		}
		return null;
	}

	public void reset()
	{
		// The cache is cleared too, so lookups resolved earlier do not return the old filters.
		d_filters.clear();
		d_cachedFilters.clear();
		if ( d_events != null )
			d_events.changed(this);
	}

	private static class CompositeFilter<T> implements IObjectFilter<T> 
	{
		private final List<IObjectFilter<T>> d_filters;
		
		public CompositeFilter( IObjectFilter<T>... filters )
		{
			d_filters = new ArrayList<IObjectFilter<T>>( Arrays.asList(filters) );
		}

		public boolean add( IObjectFilter<T> filter )
		{
			int ix = d_filters.indexOf( filter );
			if ( ix < 0 )
			{
				d_filters.add( filter );
				return true;
			}
			return false;
		}
		
		public boolean remove( IObjectFilter<T> filter )
		{
			return d_filters.remove( filter );
		}
		
		@Override
		public boolean shouldFilter( T o )
		{
			for ( IObjectFilter<T> filter : d_filters )
				if ( filter.shouldFilter(o) )
					return true;
			return false;
		}
	}

	private static class FilterAll<T> implements IObjectFilter<T> 
	{
		public static final FilterAll INSTANCE = new FilterAll();
		
		public boolean shouldFilter( T obj )
		{
			return true;
		}
	}
}
