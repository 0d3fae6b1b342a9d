package eltabex.legacy_2012_1.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/** Lightweight IdentityHashSet implementation. Provides common set operations, but is more space-efficient.
 * 
 * Allows space-saving optimization of empty and singleton sets.
 */
// this data structure allows a space-saving optimization when set is empty or singleton, by providing
//a small amount of number-crunching overhead when elements are added to or removed from the set
//it also saves the overhead of hashSet wrapping, if the set is small (less than or equal to 9
//elements)
public class LWIdentityHashSet<T> extends AbstractCollection<T> {
    //null, a single element, an ArrayList (of size 2-9), or an IdentityHashSet
    private Object d_obj = null;

    /** Constructs an empty hashset. */
    public LWIdentityHashSet() {
    }

    /** Returns true if obj is in the collection, otherwise returns false. Either uses a hashtable or linear search,
     * whichever is more efficient. */
    public boolean contains(Object o) { return contains(d_obj, o); }

    /**
     * Membership on the small forms uses ==, not equals, keeping identity semantics throughout.
     */
    public static boolean contains(Object coll, Object o) {
        if (coll instanceof List) {
            return indexOf((List<Object>) coll, o) != -1;
        } else if (coll instanceof Collection) {
            return ((Collection) coll).contains(o);
        } else
            return (coll == o);
    }

    /** Returns an iterator over this collection. */
    public Iterator<T> iterator() { return iterator(d_obj); }

    /**
     * Null also takes the single-element iterator, which reports no elements.
     */
    public static <T> Iterator<T> iterator(Object d_val) {
        if (d_val instanceof Collection)
            return ((Collection<T>) d_val).iterator();
        else
            return new SingleIterator(d_val);
    }

    private static class SingleIterator<T> implements Iterator<T> {
        private Object d_obj;

        public SingleIterator(Object obj) { d_obj = obj; }

        /**
         * A null element cannot be told apart from the empty set, so null entries are not
         * supported.
         */
        public boolean hasNext() { return (d_obj != null); }

        public T next() {
            // Past the end this returns null instead of throwing NoSuchElementException.
            if (d_obj == null) return null;
            T next = (T) d_obj;
            d_obj = null;
            return next;
        }

        public void remove() { throw new UnsupportedOperationException(); }
    }

    /** Returns the number of elements in this collection. */
    public int size() { return size(d_obj); }

    public static int size(Object coll) {
        if (coll instanceof Collection)
            return ((Collection) coll).size();
        else if (coll != null)
            return 1;
        else
            return 0;
    }

    /** Adds the specified object if it cannot be found. Returns true if it was added. */
    public boolean add(T obj) {
        // The static form returns the new representation and whether the element was added; both
        // must be applied.
        Pair<Object, Boolean> result = add(d_obj, obj);
        d_obj = result.v1;
        return result.v2;
    }

    public static <T> Pair<Object, Boolean> add(Object coll, T obj) {
        if (coll instanceof Set) {
            boolean result = ((Set) coll).add(obj);
            return new Pair<Object, Boolean>(coll, result);
        } else if (coll instanceof List) {
            List<T> list = (List<T>) coll;
            int ix = indexOf(list, obj);
            // Duplicates are found by identity with a linear scan, which the list size of at most
            // 9 keeps short.
            if (ix != -1) //already added
                return new Pair<Object, Boolean>(coll, false);
            //resize?
            if (list.size() == 9) {
                //switch to a "hashset" for greater performance
                IdentityHashSet<T> set = new IdentityHashSet(list);
                // On the 10th distinct element the nine listed ones are copied into an
                // IdentityHashSet, then obj is added.
                set.add(obj);
                coll = set;
            } else
                list.add(obj);
            return new Pair<Object, Boolean>(coll, true);
        } else if (coll != null) {
            //it's a singleton set. add it if its not already added.
            if (obj == coll)
                return new Pair<Object, Boolean>(coll, false);
            //it doesn't already occur. we'll allocate a list.
            List<T> list = new ArrayList();
            // A second distinct element turns the singleton into a list of two.
            list.add((T) coll);
            list.add(obj);
            coll = list;
            return new Pair<Object, Boolean>(coll, true);
        } else { //coll == null
            coll = obj;
            //we add this element, since it hasn't been added previously
            return new Pair<Object, Boolean>(coll, true);
        }
    }

    private static <T> int indexOf(List<T> list, T obj) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == obj) return i;
        return -1;
    }

    public boolean remove(Object o) {
        Pair<Object, Boolean> result = remove(d_obj, o);
        d_obj = result.v1;
        return result.v2;
    }

    public static <T> Pair<Object, Boolean> remove(Object coll, Object o) {
        if (coll instanceof Set) {
            Set<T> set = (Set) coll;
            if (set.remove(o)) {
                // Once the hash set is down to 9 or fewer it is copied back into an ArrayList.
                if (set.size() <= 9) {
                    coll = new ArrayList(set);
                }
                return new Pair<Object, Boolean>(coll, true);
            }
            return new Pair<Object, Boolean>(coll, false);
        } else if (coll instanceof List) {
            List<T> list = (List<T>) coll;
            int ix = indexOf(list, (T) o);
            if (ix == -1)
                return new Pair<Object, Boolean>(coll, false);
            list.remove(ix);
            // A list that falls to one element turns back into a bare singleton; a list is never
            // left with one or zero.
            if (list.size() == 1)
                 coll = list.get(0);
            return new Pair<Object, Boolean>(coll, true);
        } else if (coll != null) {
            if (coll == o) {
                // Removing the only element returns null, the empty form.
                return new Pair<Object, Boolean>(null, true);
            } else
                return new Pair<Object, Boolean>(coll, false);
        } else
            return new Pair<Object, Boolean>(coll, false);
    }

    public void clear() { d_obj = clear(d_obj); }

    public static Object clear(Object coll) {
        return null;
    }
}

/*
 * This class uses either a singleton, an ArrayList containing two to nine elements, or an IdentityHashSet
 */
