package eltabex.legacy_2012_1.util;

import java.lang.reflect.Array;

/** Lightweight array implementation. Provides common array operations, but is more space-efficient than an actual array. */
public class LWArray {

    /** Returns a new array initialized to contain the specified objects. */
    public static <T> Object newArray(T[] objs) {
        // Encoding: null for empty, the bare object for one element, the array itself for two or
        // more, so a one-element array is never stored.
        if (objs.length == 0)
             return null;
        else if (objs.length == 1)
            return objs[0];
        else
            return objs;
    }

    /** Converts <code>coll</code> to an array of type <code>T</code> */
    public static <T> T[] toArray(Object coll, Class<T> type) {
        // The size rule treats any Object[] as an array, so a lone element that is itself an
        // Object[] would be misread.
        int size = size(coll);
        // Two or more elements are already stored as an array and are returned as is, without a
        // copy, so writes reach the stored array.
        if (size > 1)
            return (T[]) coll;
        T[] arr = (T[]) Array.newInstance(type, size);
        if (size == 1)
            arr[0] = (T) coll;
        return arr;
    }

    /** Returns the size of the specified collection: 0 for null, the length of an array of objects, 
     * or 1 for a singleton object.
     */
    public static <T> int size(Object coll) {
        // Null means empty; anything that is not an Object[] counts as a single element.
        if (coll == null)
            return 0;
        else if (coll instanceof Object[])
            return ((Object[]) coll).length;
        else
            return 1;
    }

    /** Returns <code>true</code> if <code>size(coll) == 0</code> */
    public static boolean isEmpty(Object coll) { return (coll == null); }

    /** Returns element at the specified index of the specified collection. If the collection is empty,
     *  then an <code>IndexOutOfBounds</code> exception will be thrown. If the collection is a single 
     *  object (as opposed to an array), then get(coll, 0) will return said object, and get(coll, i)
     *  where <code>i != 0</code> will throw an <code>IndexOutOfBounds</code> exception.
     */
    public static <T> T get(Object coll, int index) {
        if (coll == null)
            throw new IndexOutOfBoundsException();
        if (coll instanceof Object[]) {
            // Out-of-range indexes on the array form raise the array's own index exception.
            return (T) ((Object[]) coll)[index];
        } else if ((index > 0) || (index < 0)) {
            throw new IndexOutOfBoundsException();
        } else
            return (T) coll;
    }

    /** Sets the element at the specified index of the specified collection to the specified value. If the 
     *  collection is empty, then an <code>IndexOutOfBounds</code> exception will be thrown. 
     */
    public static <T> Object set(Object coll, int index, T obj) {
        if (coll == null)
            throw new IndexOutOfBoundsException();
        if (coll instanceof Object[]) {
            ((Object[]) coll)[index] = obj;
            // Callers must keep the returned value, since setting a singleton yields the new
            // object rather than changing coll.
            return coll;
        } else if ((index > 0) || (index < 0)) {
            throw new IndexOutOfBoundsException();
        } else
            return obj;
    }

}
