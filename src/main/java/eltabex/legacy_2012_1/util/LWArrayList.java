package eltabex.legacy_2012_1.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Lightweight ArrayList implementation. Provides common ArrayList operations, but is more space-efficient. */
public class LWArrayList {

    /** Returns a new list initialized to contain the specified objects. */
    public static <T> Object newList(Collection<? extends T> objs) {
        // Same encoding as LWArray, except that two or more elements become a copied ArrayList.
        if (objs.isEmpty())
             return null;
        else if (objs.size() == 1)
            return objs.iterator().next();
        else
            return new ArrayList(objs);
    }

    /** Appends object to the end of list */
    public static <T> Object add(Object coll, T obj) {
        if (coll == null) {
            coll = obj;
        } else if (coll instanceof Object[]) {
            Object[] arr = (Object[]) coll;
            // An array of exactly 10 is moved into an ArrayList of 11; shorter arrays grow by one
            // copy per add.
            if (arr.length == 10) {
                ArrayList list = new ArrayList(arr.length + 1);
                list.addAll(Arrays.asList(arr));
                list.add(obj);
                coll = list;
            } else {
                arr = resizeArray(arr, arr.length + 1);
                arr[arr.length - 1] = obj;
                coll = arr;
            }
        } else if (coll instanceof List) {
            // Any List in this slot is assumed to be an ArrayList; another List type fails the
            // cast.
            ArrayList list = (ArrayList) coll;
            list.add(obj);
            coll = list;
        } else {
            // A singleton becomes a two-element array, so the array form holds 2 to 10 elements.
            Object[] list = new Object[2];
            list[0] = coll;
            list[1] = obj;
            coll = list;
        }
        // The caller must store the result, because the representation can change on every add.
        return coll;
    }

    private static Object[] resizeArray(Object[] arr, int newSize) {
        Object[] newArr = new Object[newSize];
        for (int i = 0; i < arr.length; i++) {
            newArr[i] = arr[i];
        }
        return newArr;
    }

    /** Returns the empty list. */
    public static Object clear(Object coll) {
        // Null is the empty form, so clearing just hands back null for the caller to store.
        return null;
    }

    /** Returns the size of the specified collection: 0 for null, the number of elements of an array of 
     * objects or a List, or 1 for a singleton object.
     */
    public static int size(Object coll) {
        if (coll == null)
            return 0;
        else if (coll instanceof Object[])
            return ((Object[]) coll).length;
        else if (coll instanceof List)
            return ((List) coll).size();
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
            return (T) ((Object[]) coll)[index];
        } else if (coll instanceof List) {
            // On the List form a bad index throws from List.get.
            return (T) ((List) coll).get(index);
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
            return coll;
        } else if (coll instanceof List) {
            ((List) coll).set(index, obj);
            // The array and List forms change in place; a singleton is replaced by obj in the
            // returned value.
            return coll;
        } else if ((index > 0) || (index < 0)) {
            throw new IndexOutOfBoundsException();
        } else
            return obj;
    }

}
