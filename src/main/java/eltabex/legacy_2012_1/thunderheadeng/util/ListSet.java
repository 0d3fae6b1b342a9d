/*
 * A Set kept as an ArrayList in insertion order. Membership, removal and equality all go through
 * the IHasher's equal and hashing through its hash, so the hasher decides what counts as a
 * duplicate. Each lookup is a linear scan.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ListSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private IHasher<T> d_hasher;
	private final List<T> d_elements;
	
	public ListSet()
	{
		this( JavaHasher.INSTANCE );
	}
	public ListSet( int initCapacity )
	{
		this( initCapacity, JavaHasher.INSTANCE );
	}
	
	public ListSet( T... objs )
	{
		this( JavaHasher.INSTANCE, objs );
	}
	
	public ListSet( Collection<? extends T> objs )
	{
		this( JavaHasher.INSTANCE, objs );
	}
	
	public ListSet( final IHasher<T> hasher )
	{
		d_elements = new ArrayList<T>();
		d_hasher = hasher;
	}
	
	public ListSet( int initCapacity, final IHasher<T> hasher )
	{
		d_elements = new ArrayList<T>( initCapacity );
		d_hasher = hasher;
	}
	
	public ListSet( final IHasher<T> hasher, T... objs )
	{
		// Elements are copied as given, without the duplicate check add performs, so callers pass
		// distinct elements.
		d_elements = new ArrayList<T>( Arrays.asList( objs ) );
		d_hasher = hasher;
	}
	
	public ListSet( final IHasher<T> hasher, Collection<? extends T> objs )
	{
		d_elements = new ArrayList<T>( objs );
		d_hasher = hasher;
	}

	private void readObject( ObjectInputStream s )
		throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// After default deserialization, a hasher of exactly one of these classes is swapped for
		// that class's static INSTANCE, so the set holds the same hasher object as sets built in
		// this process.
		if ( d_hasher.getClass().equals( IdentityHasher.class ) )
			d_hasher = IdentityHasher.INSTANCE;
		else if ( d_hasher.getClass().equals( JavaHasher.class ) )
			d_hasher = JavaHasher.INSTANCE;
	}
	
	@Override
	public boolean equals( Object o )
	{
		if ( o == this )
			return true;
		if ( !(o instanceof Set) )
			return false;
		Set set2 = (Set) o;
		// Equal sizes, plus each element of this set matching some element of the other by this
		// set's hasher; the other set's own equality rule is not consulted.
		if ( size() != set2.size() )
			return false;
		for ( T obj : d_elements )
		{
			boolean found = false;
			for ( Object obj2 : set2 )
				if ( d_hasher.equal(obj, obj2) )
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
		// A plain sum, so the result does not depend on element order.
		int hash = 0;
		for ( T obj : d_elements )
			hash += d_hasher.hash(obj);
		return hash;
	}
	
	public boolean add( T o )
	{
		// Rejects anything the hasher already considers present, so add never creates a duplicate.
		if ( !contains(o) )
			return d_elements.add(o);
		return false;
	}
	
	public boolean remove( Object o )
	{
		for ( int m = 0; m < d_elements.size(); m++ )
		{
			T obj = d_elements.get(m);
			if ( d_hasher.equal( obj, o ) )
			{
				d_elements.remove(m);
				return true;
			}
		}
		return false;
	}
	
	public boolean contains( Object o )
	{
		for ( T obj : d_elements )
			if ( d_hasher.equal(obj, o) )
				return true;
		return false;
	}
	
	public void clear()
	{
		d_elements.clear();
	}
	
	public Object[] toArray()
	{
		return d_elements.toArray();
	}
	
	public <T2> T2[] toArray( T2[] a )
	{
		return d_elements.toArray( a );
	}
	
	public Iterator<T> iterator()
	{
		return d_elements.iterator();
	}
	
	public int size()
	{
		return d_elements.size();
	}
}
