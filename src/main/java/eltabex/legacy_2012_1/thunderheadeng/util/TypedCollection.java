/*
 * Holds a collection together with a Class value and forwards every Collection method straight to
 * it. The recorded type is only reported by getType(); nothing in the wrapper checks elements
 * against it.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/** Wraps a collection and records the type of its elements.
  */
public class TypedCollection<E> implements Serializable, Collection<E>
{
		static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////

	private Collection<E> d_baseColl;
	/**
	 * A raw Class, with no link enforced between it and E.
	 */
	private Class d_type;

	/**
	 * Keeps a reference, not a copy: changes made through the original collection show up here and
	 * the other way round.
	 */
	public TypedCollection(Collection<E> baseColl, Class type)
	{ d_baseColl = baseColl;
		d_type = type;
	} //end of Constructor

	////////////////////////////////////////////////////////

	public int size() { return d_baseColl.size(); }
	/**
	 * Each method below forwards to the wrapped collection unchanged, so its nulls, duplicates and
	 * exceptions apply as they are.
	 */
	public boolean isEmpty() { return d_baseColl.isEmpty(); }
	public boolean contains(Object obj) { return d_baseColl.contains(obj); }
	public Iterator<E> iterator() { return d_baseColl.iterator(); }
	public Object[] toArray() { return d_baseColl.toArray(); }
	public <T> T[] toArray(T[] a) { return d_baseColl.toArray(a); }
	/**
	 * Stores the element without comparing its class to d_type.
	 */
	public boolean add(E e) { return d_baseColl.add(e); }
	public boolean remove(Object obj) { return d_baseColl.remove(obj); }
	public boolean containsAll(Collection<?> c) { return d_baseColl.containsAll(c); }
	public boolean addAll(Collection<? extends E> c) { return d_baseColl.addAll(c); }
	public boolean removeAll(Collection<?> c) { return d_baseColl.removeAll(c); }
	public boolean retainAll(Collection<?> c) { return d_baseColl.retainAll(c); }
	public void clear() { d_baseColl.clear(); }
	
	////////////////////////////////////////////////////////

	/** Get the Type defined in this TypedCollection.
	 * 
	 * @return 	Type
	 */
	public Class getType() { return d_type; } 
	
} //end of class TypedCollection
