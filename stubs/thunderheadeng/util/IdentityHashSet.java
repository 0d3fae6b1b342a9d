// Stand-in for the maker's thunderheadeng library (not available): a serializable set that compares its elements by identity (==), backed by an IdentityHashMap.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Set whose members are compared by identity, not equals. Iteration order is unspecified.
 */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Elements are the keys; values are unused. */
	private final IdentityHashMap<T, Boolean> d_map;

	public IdentityHashSet()
	{
		d_map = new IdentityHashMap<T, Boolean>();
	}

	public IdentityHashSet( int expectedMaxSize )
	{
		d_map = new IdentityHashMap<T, Boolean>( expectedMaxSize );
	}

	public IdentityHashSet( Collection<? extends T> objs )
	{
		d_map = new IdentityHashMap<T, Boolean>( Math.max( objs.size(), 4 ) );
		addAll( objs );
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return d_map.isEmpty();
	}

	@Override
	public boolean contains( Object o )
	{
		return d_map.containsKey( o );
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_map.keySet().iterator();
	}

	@Override
	public boolean add( T o )
	{
		return d_map.put( o, Boolean.TRUE ) == null;
	}

	@Override
	public boolean remove( Object o )
	{
		return d_map.remove( o ) != null;
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	/** Sum of the elements' identity hashes, consistent with identity membership. */
	@Override
	public int hashCode()
	{
		return d_map.keySet().hashCode();
	}
}
