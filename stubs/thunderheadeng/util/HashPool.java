// Stand-in for the maker's thunderheadeng library (not available): a pool that hands back one shared instance for equal values, to save memory.
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool of distinct values compared by equals: the first of several equal values is kept and
 * returned for the others. Entries are weak, so unused values can still be collected.
 */
public class HashPool<T>
{
	private final Map<T, WeakReference<T>> d_map = new WeakHashMap<T, WeakReference<T>>();

	/**
	 * Returns the pooled value equal to v, or adds v to the pool and returns it.
	 */
	public T getExisting( T v )
	{
		WeakReference<T> ref = d_map.get( v );
		T val = ref != null ? ref.get() : null;
		if ( val == null )
		{
			d_map.put( v, new WeakReference<T>( v ) );
			val = v;
		}
		return val;
	}
}
