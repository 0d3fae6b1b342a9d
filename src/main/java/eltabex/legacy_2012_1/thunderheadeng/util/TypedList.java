/*
 * Pairs a List with its element class and forwards every List method to the wrapped list.
 * getType() is the only behaviour added, and nothing checks elements against it.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** Wraps a list and records the type of its elements.
  */
public class TypedList<E> implements Serializable, List<E>
{
		static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////

	private List<E> d_list;
	/**
	 * Typed as Class<E>, unlike TypedCollection's raw Class, so callers get a matching Class back
	 * without a cast.
	 */
	private Class<E> d_type;

	/**
	 * Shares the given list rather than copying it, so both views see every change.
	 */
	public TypedList(List<E> baseList, Class<E> type)
	{ d_list = baseList;
		d_type = type;
	} //end of Constructor

	////////////////////////////////////////////////////////

	/** Get type of this list
	  */
	public Class<E> getType() { return d_type; } 

	////////////////////////////////////////////////////////

	public int size() { return d_list.size(); }
	public boolean isEmpty() { return d_list.isEmpty(); }
	public boolean contains(Object obj) { return d_list.contains(obj); }
	public Iterator<E> iterator() { return d_list.iterator(); }
	public Object[] toArray() { return d_list.toArray(); }
	public <T> T[] toArray(T[] a) {  return d_list.toArray(a); }
	/**
	 * Appends with no check against d_type.
	 */
	public boolean add(E e) { return d_list.add(e); }
	/**
	 * Java picks this overload or remove(int) at compile time: on a TypedList<Integer>, remove(1)
	 * removes index 1, while remove(Integer.valueOf(1)) removes the value 1.
	 */
	public boolean remove(Object obj) { return d_list.remove(obj); }
	public boolean containsAll(Collection<?> c) { return d_list.containsAll(c); }
	public boolean addAll(Collection<? extends E> c) { return d_list.addAll(c); }
	public boolean addAll(int index, Collection<? extends E> c) {  return d_list.addAll(index, c); }
	public boolean removeAll(Collection<?> c) { return d_list.removeAll(c); }
	public boolean retainAll(Collection<?> c) { return d_list.retainAll(c); }
	public void clear() { d_list.clear(); }
	
	/**
	 * Index bounds and the exception on a bad index come from the wrapped list.
	 */
	public E get(int index) { return d_list.get(index); }
	public E set(int index, E e) { return d_list.set(index, e); }
	public void add(int index, E e) { d_list.add(index, e); }
	public E remove(int index) { return d_list.remove(index); }
	public int indexOf(Object obj) { return d_list.indexOf(obj); }
	public int lastIndexOf(Object obj) { return d_list.lastIndexOf(obj); }
	/**
	 * The iterators are the wrapped list's own, so edits made through them change it directly.
	 */
	public ListIterator<E> listIterator() { return d_list.listIterator(); }
	public ListIterator<E> listIterator(int index) { return d_list.listIterator(index); }
	/**
	 * Returns the wrapped list's view, not a TypedList, so the recorded type is not carried over.
	 */
	public List<E> subList(int fromIndex, int toIndex) { return d_list.subList(fromIndex, toIndex); }
	
} //end of class TypedList
