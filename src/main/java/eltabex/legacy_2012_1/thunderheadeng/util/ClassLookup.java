package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for getting the items corresponding to a given class type.
 * When a type is requested for the first time, the class goes through known
 * items, and finds the lowest node in the class hierarchy for which an entry exists,
 * so the class can do object lookup by inheritance. After the first request,
 * any remaining request at that class level can be found in near-constant time
 * 
 * 
 * @param <ValT> Generic type to be stored in the lookup table
 */
public class ClassLookup<ValT>
{
	private final Map<Class, ValT> d_map;
	private final boolean d_cacheLookups;

	public ClassLookup()
	{
		this(true);
	}

	public ClassLookup(boolean cacheLookups)
	{
		d_map = new HashMap<Class, ValT>();
		d_cacheLookups = cacheLookups;
	}

	/**
	 * @param type the object type to look up
	 */
	public ValT find(Class type)
	{
		if (d_map.containsKey(type))
			return d_map.get(type);

		// A null result is cached too, so a type with no entry is not searched again.
		ValT val = theUtil.findObjectForClass(d_map, type);
		// Cached lookups are not invalidated by add. Adding a supertype entry after a subclass was
		// looked up leaves the old cached answer in place.
		if (d_cacheLookups)
			d_map.put(type, val);
		return val;
	}

	/**
	 * Adds a new entry in the object class lookup table.
	 * @param type the object class to map to
	 * @param val the object to add to the lookup table entry
	 */
	public void add(Class type, ValT val)
	{
		d_map.put(type, val);
	}
}
