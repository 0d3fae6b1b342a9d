package eltabex.legacy_2012_1.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Like LWArray but up to ten elements are held in an array, then it switches to an ArrayList.
 */
public class LWArrayList {

  /**
   * Two or more elements start as an ArrayList, not an array, so the array stage only comes from
   * add.
   */
  public static <T> Object newList(Collection<? extends T> objs) {
    if (objs.isEmpty()) {
      return null;
    }
    if (objs.size() == 1) {
      return objs.iterator().next();
    }
    return new ArrayList<T>(objs);
  }

  public static <T> Object add(Object coll, T obj) {
    if (coll == null) {
      return obj;
    } else if (coll instanceof Object[]) {
      Object[] arr = (Object[])coll;
      // At ten elements the eleventh moves everything to an ArrayList; below that the array is
      // copied one larger each add.
      if (arr.length == 10) {
        List<Object> list = new ArrayList<>(arr.length + 1);
        list.addAll(Arrays.asList(arr));
        list.add(obj);
        return list;
      } else {
        arr = resizeArray(arr, arr.length + 1);
        arr[ arr.length - 1 ] = obj;
        return arr;
      }
    } else if (coll instanceof List) {
      @SuppressWarnings("unchecked")
      List<T> list = (ArrayList<T>)coll;
      list.add(obj);
      return coll;
    } else {
      // Second element: the single object becomes a two-element array.
      return new Object[] { coll, obj};
    }
  }

  private static Object[] resizeArray(Object[] arr, int newSize) {
    Object[] newArr = new Object[ newSize ];
    for (int m = 0; m < arr.length; m++) {
      newArr[ m ] = arr[ m ];
    }
    return newArr;
  }

  public static Object clear(Object coll) {
    return null;
  }

  public static int size(Object coll) {
    if (coll == null) {
      return 0;
    } else if (coll instanceof Object[]) {
      return ((Object[])coll).length;
    } else if (coll instanceof List) {
      return ((List<?>)coll).size();
    } else {
      return 1;
    }
  }

  public static boolean isEmpty(Object coll) {
    return coll == null;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Object coll, int index) {
    if (coll == null) {
      throw new IndexOutOfBoundsException();
    } else if (coll instanceof Object[]) {
      return (T)((Object[])coll)[ index ];
    } else if (coll instanceof List) {
      return (T)((List<?>)coll).get(index);
    } else if (index > 0 || index < 0) {
      throw new IndexOutOfBoundsException();
    } else {
      return (T)coll;
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> Object set(Object coll, int index, T obj) {
    if (coll == null) {
      throw new IndexOutOfBoundsException();
    } else if (coll instanceof Object[]) {
      ((Object[])coll)[ index ] = obj;
      return coll;
    } else if (coll instanceof List) {
      ((List<T>)coll).set(index, obj);
      return coll;
    } else if (index > 0 || index < 0) {
      throw new IndexOutOfBoundsException();
    } else {
      return obj;
    }
  }

}
