// Stand-in for the maker's thunderheadeng library (not available): a small insertion-ordered set kept as a list, with equality given by a hasher (value or identity).
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Set kept as an ordered list; membership follows the hasher's equality. Every lookup is linear,
 * so it suits small sets.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final JavaHasher<? super T> d_hasher;
	private final ArrayList<T> d_elements;

	public ListSet()
	{
		this( JavaHasher.INSTANCE );
	}

	public ListSet( Collection<? extends T> objs )
	{
		this( JavaHasher.INSTANCE, objs );
	}

	public ListSet( JavaHasher<? super T> hasher )
	{
		d_hasher = hasher;
		d_elements = new ArrayList<T>();
	}

	public ListSet( int initCapacity, JavaHasher<? super T> hasher )
	{
		d_hasher = hasher;
		d_elements = new ArrayList<T>( initCapacity );
	}

	public ListSet( JavaHasher<? super T> hasher, Collection<? extends T> objs )
	{
		this( objs.size(), hasher );
		for ( T obj : objs )
			add( obj );
	}

	@Override
	public boolean equals( Object o )
	{
		if ( o == this )
			return true;
		if ( !(o instanceof Set) )
			return false;
		Set<?> set2 = (Set<?>) o;
		if ( size() != set2.size() )
			return false;
		// Equal sizes and no duplicates here: every element matched means the sets are equal.
		for ( T obj : d_elements )
		{
			boolean found = false;
			for ( Object obj2 : set2 )
				if ( d_hasher.equal( obj, obj2 ) )
				{
					found = true;
					break;
				}
			if ( !found )
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// A sum does not depend on order.
		int hash = 0;
		for ( T obj : d_elements )
			hash += d_hasher.hash( obj );
		return hash;
	}

	@Override
	public boolean add( T o )
	{
		if ( contains( o ) )
			return false;
		return d_elements.add( o );
	}

	@Override
	public boolean remove( Object o )
	{
		int ix = indexOf( o );
		if ( ix < 0 )
			return false;
		d_elements.remove( ix );
		return true;
	}

	@Override
	public boolean contains( Object o )
	{
		return indexOf( o ) >= 0;
	}

	private int indexOf( Object o )
	{
		for ( int m = 0; m < d_elements.size(); m++ )
			if ( d_hasher.equal( d_elements.get( m ), o ) )
				return m;
		return -1;
	}

	@Override
	public void clear()
	{
		d_elements.clear();
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_elements.iterator();
	}

	@Override
	public int size()
	{
		return d_elements.size();
	}
}
