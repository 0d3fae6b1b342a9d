// Stand-in for the maker's thunderheadeng library (not available): a sorted snapshot of a collection with fast index-to-object and object-to-index lookup.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps objects in a fixed order and maps indexes to objects and back. The collection is
 * copied, so later changes to the source are not seen.
 */
public class SortCache<T>
{
	private final Map<T, Integer> d_objIxMap;
	private final ArrayList<T> d_ixObjMap;

	/** Sorts objs with sorter, then caches them in that order. */
	public SortCache( Collection<? extends T> objs, Comparator<? super T> sorter )
	{
		this( sorted( objs, sorter ) );
	}

	/** Caches objects already in the wanted order; indexOf matches by identity. */
	public SortCache( Collection<? extends T> sortedObjs )
	{
		this( sortedObjs, true );
	}

	/**
	 * Caches objects already in the wanted order; indexOf matches by identity when useIdentity,
	 * else by equals.
	 */
	public SortCache( Collection<? extends T> sortedObjs, boolean useIdentity )
	{
		d_objIxMap = useIdentity ? new IdentityHashMap<T, Integer>( sortedObjs.size() )
			: new HashMap<T, Integer>( sortedObjs.size() );
		d_ixObjMap = new ArrayList<T>( sortedObjs );
		// Walk backwards so the first of any duplicates keeps its index.
		for ( int ix = d_ixObjMap.size() - 1; ix >= 0; ix-- )
			d_objIxMap.put( d_ixObjMap.get( ix ), ix );
	}

	private static <T> List<T> sorted( Collection<? extends T> objs, Comparator<? super T> sorter )
	{
		List<T> list = new ArrayList<T>( objs );
		list.sort( sorter );
		return list;
	}

	/** Object at index. */
	public T get( int index )
	{
		return d_ixObjMap.get( index );
	}

	/** Index of obj, or -1 if it is not cached. */
	public int indexOf( T obj )
	{
		Integer ix = d_objIxMap.get( obj );
		return ix == null ? -1 : ix.intValue();
	}

	/**
	 * Binary search for obj with a comparator that agrees with the cached order; as
	 * Collections.binarySearch, a miss returns -(insertion point + 1).
	 */
	public int findGeneric( Object obj, Comparator<Object> comp )
	{
		return Collections.binarySearch( d_ixObjMap, obj, comp );
	}

	public int size()
	{
		return d_ixObjMap.size();
	}
}
