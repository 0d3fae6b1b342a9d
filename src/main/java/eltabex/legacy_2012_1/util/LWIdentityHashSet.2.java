package eltabex.legacy_2012_1.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Identity set of null, one element, an identity-compared list of up to nine, then an
 * IdentityHashSet.
 */
public class LWIdentityHashSet<T> extends AbstractCollection<T> {

  private Object d_obj = null;

  @Override
  public boolean contains(Object o) {
    return contains(d_obj, o);
  }

  /**
   * The single stored form compares by ==, matching the identity rules of the list and set forms.
   */
  public static boolean contains(Object coll, Object o) {
    if (coll instanceof Collection) {
      return ((Collection<?>)coll).contains(o);
    } else {
      return coll == o;
    }
  }

  @Override
  public Iterator<T> iterator() {
    return iterator(d_obj);
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterator<T> iterator(Object coll) {
    if (coll instanceof Collection) {
      return ((Collection<T>)coll).iterator();
    } else {
      return new SingleIterator<T>(coll);
    }
  }

  @Override
  public int size() {
    return size(d_obj);
  }

  public static int size(Object coll) {
    if (coll instanceof Collection) {
      return ((Collection<?>)coll).size();
    } else if (coll != null) {
      return 1;
    } else {
      return 0;
    }
  }

  private static class SingleIterator<T> implements Iterator<T> {

    private Object d_obj;

    public SingleIterator(Object obj) {
      d_obj = obj;
    }

    @Override
    public boolean hasNext() {
      // A null single value reads as empty, so a null element is never iterated.
      return d_obj != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
      // Returns null rather than throwing once exhausted.
      if (d_obj == null) {
        return null;
      }
      T next = (T)d_obj;
      d_obj = null;
      return next;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean add(T obj) {
    Pair<Object, Boolean> result = add(d_obj, obj);
    d_obj = result.v1;
    return result.v2.booleanValue();
  }

  /**
   * Returns the new stored form and whether it changed; callers must keep v1.
   */
  public static <T> Pair<Object, Boolean> add(Object coll, T obj) {
    if (coll instanceof Set) {
      @SuppressWarnings("unchecked")
      boolean result = ((Set<T>)coll).add(obj);
      return new Pair<>(coll, result);
    } else if (coll instanceof List) {
      @SuppressWarnings("unchecked")
      List<T> list = (List<T>)coll;
      int ix = indexOf(list, obj);
      if (ix != -1) {
        return new Pair<>(coll, false);
      }
      // A list of nine plus the new element becomes a set of ten.
      if (list.size() == 9) {
        Set<T> set = new IdentityHashSet<>(list);
        set.add(obj);
        coll = set;
      } else {
        list.add(obj);
      }
      return new Pair<>(coll, true);
    } else if (coll != null) {
      // Identity check keeps duplicates out of the single form.
      if (obj == coll) {
        return new Pair<>(coll, false);
      }
      List<T> list = new ArrayList<>();
      @SuppressWarnings("unchecked")
      T other = (T)coll;
      list.add(other);
      list.add(obj);
      coll = list;
      return new Pair<>(coll, true);
    } else {
      coll = obj;
      return new Pair<>(coll, true);
    }
  }

  /**
   * Linear == search so equal-but-distinct objects stay separate.
   */
  private static <T> int indexOf(List<T> list, T obj) {
    for (int m = 0; m < list.size(); m++) {
      if (list.get(m) == obj) {
        return m;
      }
    }
    return -1;
  }

  @Override
  public boolean remove(Object o) {
    Pair<Object, Boolean> result = remove(d_obj, o);
    d_obj = result.v1;
    return result.v2.booleanValue();
  }

  /**
   * Shrinks back toward the compact forms; callers must keep v1.
   */
  @SuppressWarnings("unchecked")
  public static <T> Pair<Object, Boolean> remove(Object coll, Object o) {
    if (coll instanceof Set) {
      Set<T> set = (Set<T>)coll;
      if (set.remove(o)) {
        // Back to a list when nine or fewer remain, so add's switch at ten does not thrash.
        if (set.size() <= 9) {
          coll = new ArrayList<>(set);
        }
        return new Pair<>(coll, true);
      } else {
        return new Pair<>(coll, false);
      }
    } else if (coll instanceof List) {
      List<T> list = (List<T>)coll;
      int ix = indexOf(list, (T)o);
      if (ix == -1) {
        return new Pair<>(coll, false);
      } else {
        list.remove(ix);
        // One element left collapses to the bare object.
        if (list.size() == 1) {
          coll = list.get(0);
        }
        return new Pair<>(coll, true);
      }
    } else if (coll != null) {
      if (coll == o) {
        coll = null;
        return new Pair<>(coll, true);
      } else {
        return new Pair<>(coll, false);
      }
    } else {
      return new Pair<>(coll, false);
    }
  }

  @Override
  public void clear() {
    d_obj = clear(d_obj);
  }

  public static Object clear(Object coll) {
    return null;
  }

}
