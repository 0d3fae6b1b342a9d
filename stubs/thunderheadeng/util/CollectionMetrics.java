// Stand-in for the maker's thunderheadeng library (not available): counts of the members of a collection by type.
package thunderheadeng.util;

import java.util.Collection;

/**
 * Works out type figures for a collection of objects.
 */
public class CollectionMetrics<T>
{
	private final Collection<? extends T> d_objects;

	public CollectionMetrics( Collection<? extends T> objects )
	{
		d_objects = objects;
	}

	/** Number of members that are instances of clazz. */
	public int getNum( Class<?> clazz )
	{
		int count = 0;
		for ( T obj : d_objects )
			if ( clazz.isInstance( obj ) )
				++count;
		return count;
	}

	/** Whether every member is an instance of clazz (true for an empty collection). */
	public boolean isExclusive( Class<?> clazz )
	{
		return getNum( clazz ) == d_objects.size();
	}
}
