package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set whose members are compared by identity, iterated in insertion order (like LinkedHashSet).
 */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Elements are the keys; values are unused. */
	private final LinkedIdentityHashMap<E, Boolean> d_map;

	public LinkedIdentityHashSet()
	{
		d_map = new LinkedIdentityHashMap<E, Boolean>();
	}

	public LinkedIdentityHashSet( int initCapacity )
	{
		d_map = new LinkedIdentityHashMap<E, Boolean>( initCapacity );
	}

	public LinkedIdentityHashSet( Collection<? extends E> objs )
	{
		// Same sizing as the map's copy constructor: 30 elements give a capacity of 41.
		d_map = new LinkedIdentityHashMap<E, Boolean>( Math.max( (int) (objs.size() / 0.75f) + 1, 16 ) );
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
	public Iterator<E> iterator()
	{
		// Removing through this iterator removes from the backing map.
		return d_map.keySet().iterator();
	}

	@Override
	public boolean add( E o )
	{
		// Values are always Boolean.TRUE, so null from put means the element was new.
		return d_map.put( o, Boolean.TRUE ) == null;
	}

	@Override
	public boolean remove( Object o )
	{
		// Non-null only for a member, since every stored value is TRUE.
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
		int hash = 0;
		for ( E obj : this )
			hash += System.identityHashCode( obj );
		return hash;
	}
}
