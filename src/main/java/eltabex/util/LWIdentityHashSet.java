/*
 * A collection that compares elements by reference and keeps them in the single field d_obj, whose
 * form follows the count: null for none, the element itself for one, an ArrayList for two to nine,
 * and an IdentityHashSet for ten or more. Each instance method delegates to a static version that
 * takes and returns the stored form. For add and remove the static version returns a Pair of the
 * new form and whether anything changed, and the instance method writes v1 back into d_obj. The
 * static versions can drive a caller-held field in the same way.
 */
package eltabex.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

public class LWIdentityHashSet<T> extends AbstractCollection<T> {
	
	private Object d_obj = null;
	
	//---------------------------------------------------------------------------
	@Override
	public boolean contains(Object o) { return contains(d_obj, o); }
	@SuppressWarnings("rawtypes")
	public static boolean contains(Object coll, Object o) {
		// Lists are searched by reference through indexOf, other collections answer through their
		// own contains, and a lone element matches only when it is o itself.
		if (coll instanceof List)
			return indexOf((List)coll, o) != -1;
		else if (coll instanceof Collection)
			return ((Collection)coll).contains(o);
		else return coll == o;
	}

	//---------------------------------------------------------------------------
	@Override
	public Iterator<T> iterator() { return iterator(d_obj); }
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Iterator<T> iterator(Object coll) {
		// A lone element gets a one-shot iterator, and for null that iterator is empty from the
		// start.
		if (coll instanceof Collection)
			return ((Collection)coll).iterator();
		else return new SingleIterator(coll);
	}
	
	private static class SingleIterator<T> implements Iterator<T> {
		private Object d_obj;
		public SingleIterator(Object obj) { d_obj = obj; }
		@Override public boolean hasNext() { return d_obj != null; }
		@Override public T next() {
			if (d_obj == null) return null;
			else {
				@SuppressWarnings("unchecked")
				T next = (T) d_obj;
				// Clearing the field after the single element is handed out makes hasNext return
				// false from then on.
				d_obj = null;
				return next;
			}
		}
		@Override public void remove() { throw new UnsupportedOperationException(); }
	}
	
	//---------------------------------------------------------------------------
	@Override
	public int size() { return size(d_obj); }
	@SuppressWarnings("rawtypes")
	public static int size(Object coll) {
		if (coll instanceof Collection)
			return ((Collection)coll).size();
		else if (coll != null)
			return 1;
		else return 0;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean add(T obj) {
		var result = add(d_obj, obj);
		d_obj = result.v1;
		return result.v2;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Pair<Object, Boolean> add(Object coll, T obj) {
		
		if (coll instanceof Set) {
			boolean result = ((Set)coll).add(obj);
			return new Pair(coll, result);
		} else if (coll instanceof List) {
			var list = (List<T>)coll;
			// Duplicates are found by reference, so an equal but distinct object is still added.
			int ix = indexOf(list, obj);
			if (ix != -1)
				return new Pair(coll, false);
			// Larger collections switch from a list to an identity set
			if (list.size() == 9) {
				// The tenth element converts the nine list entries plus obj into an
				// IdentityHashSet.
				Set<T> set = new IdentityHashSet<>(list);
				set.add(obj);
				coll = set;
			} else {
				((List<T>)coll).add(obj);
			}
			return new Pair(coll, true);
		} else if (coll != null) {
			// Adding the same reference again changes nothing, while a different one turns the
			// lone object into a two-entry ArrayList.
			if (obj == coll)
				return new Pair(coll, false);
			var newList = new ArrayList<T>();
			newList.add((T) coll);
			newList.add(obj);
			coll = newList;
			return new Pair(coll, true);
		} else {
			// The first element is stored bare.
			coll = obj;
			return new Pair(coll, true);
		}
		
	}
	
	/**
	 * Linear search by ==, returning the first matching position or -1.
	 */
	private static <T> int indexOf(List<T> list, T obj) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) == obj)
				return i;
		return -1;
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean remove(Object o) {
		var result = remove(d_obj, o);
		d_obj = result.v1;
		return result.v2;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Pair<Object, Boolean> remove(Object coll, Object o) {
		
		if (coll instanceof Set) {
			var set = (Set)coll;
			if (set.remove(o)) {
				// Dropping to nine or fewer entries converts back to a list, e.g. removing one of
				// ten leaves a nine-entry list, which mirrors the threshold in add.
				if (set.size() <= 9) {
					var list = new ArrayList(set);
					coll = list;
				}
				return new Pair(coll, true);
			} else
				return new Pair(coll, false);
		} else if (coll instanceof List) {
			var list = (List<T>)coll;
			int ix = indexOf(list, (T) o);
			if (ix == -1) return new Pair(coll, false);
			list.remove(ix);
			// When one entry is left it is stored bare, so a list form always holds at least two
			// entries.
			if (list.size() == 1)
				coll = list.get(0);
			return new Pair(coll, true);
		} else if (coll != null) {
			if (coll == o) {
				coll = null;
				return new Pair(coll, true);
			}
			return new Pair(coll, false);
		} else return new Pair(coll, false);
	}

	//---------------------------------------------------------------------------
	@Override
	public void clear() { d_obj = clear(d_obj); }
	
	@SuppressWarnings("unused")
	public static Object clear(Object coll) {
		coll = null;
		return coll;
	}
	
}
