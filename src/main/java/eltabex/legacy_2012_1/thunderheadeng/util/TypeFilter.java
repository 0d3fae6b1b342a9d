package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;

public class TypeFilter<T> implements IObjectFilter<T>
{
	private final Class<? extends T>[] d_types;
	
	@SuppressWarnings("unchecked") //type safety is guaranteed by user
	public TypeFilter(Class<? extends T>... types) { d_types = types; } 
	@SuppressWarnings("unchecked") //type safety is unknown, but up to user
	public TypeFilter(Collection<Class<? extends T>> types) { d_types = types.toArray(new Class[types.size()]); } 
	
	@Override
	public boolean shouldFilter(T o) { 
		// Returns false (keep the object) as soon as the object is an instance of any listed type;
		// null is never an instance, so null is always filtered.
		for(Class<? extends T> type : d_types) if (type.isInstance(o)) return false;
		return true;
	} //end of shouldFilter()
} //end of class TypeFilter
