package eltabex.legacy_2012_1.util;

import java.lang.reflect.Array;

/**
 * Stores an array as null when empty, the element itself when single, or the array when two or
 * more.
 */
public class LWArray {

  /**
   * A one-element array is unwrapped, so a stored value that is itself an Object[] would be
   * misread as many elements.
   */
  public static <T> Object newArray(T[] objs) {
    if (objs.length == 0) {
      return null;
    }
    if (objs.length == 1) {
      return objs[0];
    }
    return objs;
  }

  public static <T> T[] toArray(Object coll, Class<T> type) {
    final int size = size(coll);
    if (size > 1) {
      // Two or more elements are returned as the stored array, not a copy.
      return (T[])coll;
    }

    // Empty and single forms need a fresh array of the given type.
    @SuppressWarnings("unchecked")
    T[] arr = (T[])Array.newInstance(type, size);
    if (size == 1) {
      arr[ 0 ] = (T)coll;
    }
    return arr;
  }

  public static <T> int size(Object coll) {
    if (coll == null) {
      return 0;
    }
    if (coll instanceof Object[]) {
      return ((Object[])coll).length;
    }
    return 1;
  }

  public static boolean isEmpty(Object coll) {
    return coll == null;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Object coll, int index) {
    if (coll == null) {
      throw new IndexOutOfBoundsException();
    }
    if (coll instanceof Object[]) {
      return (T)((Object[])coll)[ index ];
    }
    if (index > 0 || index < 0) {
      throw new IndexOutOfBoundsException();
    }
    return (T)coll;
  }

  /**
   * Callers must keep the return value: for a single element the replacement object itself becomes
   * the stored form.
   */
  public static <T> Object set(Object coll, int index, T obj) {
    if (coll == null) {
      throw new IndexOutOfBoundsException();
    }
    if (coll instanceof Object[]) {
      ((Object[])coll)[ index ] = obj;
      return coll;
    }
    if (index > 0 || index < 0) {
      throw new IndexOutOfBoundsException();
    }
    return obj;
  }

}
