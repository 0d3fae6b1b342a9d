/*
 * Stores a small group of objects in one Object reference: null for none, the object itself for
 * one, and an Object array for two or more. newArray builds that form, and size, get, set and
 * toArray decode it by testing for null and for Object[], so a lone element that is itself an
 * Object array is read as a whole group. Callers must keep the value set returns, because for a
 * lone element it returns the new object instead of changing anything.
 */
package eltabex.util;

import java.lang.reflect.Array;

public class LWArray {

	//	--------------------------------------------------------------------------------------------------
	public static <T> Object newArray(T[] objs) {
		if (objs.length == 0)
			return null;
		else if (objs.length == 1)
			return objs[0];
		else
			return objs;
	}
	
	//---------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Object coll, Class<T> type) {
		
		int size = size(coll);
		
		// With two or more elements the stored array itself is returned as is, so writes to it
		// change the group.
		if (size > 1)
			return (T[]) coll;
		
		// For zero or one element a new array of the given component type is made, with length 0
		// or 1.
		T[] arr = (T[]) Array.newInstance(type, size);
		
		if (size == 1)
			arr[0] = (T) coll;
		
		return arr;
	}

	//---------------------------------------------------------------------------
	public static <T> int size(Object coll) {
		if (coll == null)
			return 0;
		else if (coll instanceof Object[])
			return ((Object[])coll).length;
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
		else if (index > 0 || index < 0)
			throw new IndexOutOfBoundsException();
		else
			return (T) coll;
	}
	
	//---------------------------------------------------------------------------
	public static <T> Object set(Object coll, int index, T obj) {
		if (coll == null)
			throw new IndexOutOfBoundsException();
		else if (coll instanceof Object[]) {
			((Object[])coll)[index] = obj;
			return coll;
		} else if (index > 0 || index < 0)
			throw new IndexOutOfBoundsException();
		else
			return obj;
	}
	
	
}
