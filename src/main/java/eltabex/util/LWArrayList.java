/*
 * Uses the same single-reference encoding as LWArray with a third form: null for none, the object
 * itself for one, an Object array for a few, and an ArrayList once add goes past ten elements.
 * newList skips the array form and returns a list for two or more. Every mutator returns the
 * possibly new reference, and callers must store it, because add swaps arrays for longer ones or
 * for a list, and set on a lone element returns the new object. size, get and set dispatch on
 * null, Object[], List, or otherwise a lone element.
 */
package eltabex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LWArrayList {

	/**
	 * 
	 * @param objs
	 * @return Null denoting 0 elements, a reference to the specified element for 1 element, or a new list containing
	 * the specified elements for 2 or more elements.
	 */
	//--------------------------------------------------------------------------------------------------
	public static <T> Object newList(Collection<? extends T> objs) {
		if (objs.isEmpty())
			return null;
		else if (objs.size() == 1)
			return objs.iterator().next();
		else
			return new ArrayList<>(objs);
	}
	
	//--------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public static <T> Object add(Object coll, T obj) {
		
		// The first element is stored bare, not wrapped.
		if (coll == null)
			coll = obj;
		else if (coll instanceof Object[]) {
			var arr = (Object[])coll;
			// Small collections are kept as arrays; beyond that they become a list
			if (arr.length == 10) {
				var list = new ArrayList<>(arr.length + 1);
				list.addAll(Arrays.asList(arr));
				list.add(obj);
				coll = list;
			} else {
				arr = resizeArray(arr, arr.length + 1);
				arr[arr.length - 1] = obj;
				coll = arr;
			}
		} else if (coll instanceof List) {
			((ArrayList<Object>) coll).add(obj);
		} else {
			// A second element turns the lone object into a two-element array, e.g. a then b gives
			// {a, b}.
			coll = new Object[] { coll, obj };
		}
		
		return coll;
	}
	
	/**
	 * Copies the first arr.length slots into the new array, so newSize must be at least
	 * arr.length.
	 */
	private static Object[] resizeArray(Object[] arr, int newSize) {
		var newArr = new Object[newSize];
		for (int i = 0; i < arr.length; i++)
			newArr[i] = arr[i];
		return newArr;
	}

	//---------------------------------------------------------------------------
	@SuppressWarnings("unused")
	public static Object clear(Object coll) {
		// Assigning null here only changes the local parameter; the empty form is the returned
		// null, which the caller must store.
		coll = null;
		return coll;
	}
	
	//---------------------------------------------------------------------------
	public static int size(Object coll) {
		if (coll == null)
			return 0;
		else if (coll instanceof Object[])
			return ((Object[])coll).length;
		else if (coll instanceof List<?>)
			return ((List<?>)coll).size();
		else
			return 1;
	}
	
	//---------------------------------------------------------------------------
	public static boolean isEmpty(Object coll) {
		return coll == null;
	}
	
	//---------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public static <T> T get(Object coll, int index) {
		if (coll == null)
			throw new IndexOutOfBoundsException();
		else if (coll instanceof Object[])
			return (T) ((Object[])coll)[index];
		else if (coll instanceof List<?>)
			return ((List<T>)coll).get(index);
		else if (index > 0 || index < 0)
			throw new IndexOutOfBoundsException();
		else
			return (T) coll;
	}
	
	//---------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public static <T> Object set(Object coll, int index, T obj) {
		if (coll == null)
			throw new IndexOutOfBoundsException();
		else if (coll instanceof Object[]) {
			((Object[])coll)[index] = obj;
			return coll;
		} else if (coll instanceof List<?>) {
			((List<T>)coll).set(index, obj);
			return coll;
		} else if (index > 0 || index < 0)
			throw new IndexOutOfBoundsException();
		else
			return obj;
	}
	
}
