package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Vector;

/**
 * VectorFromArray is a variable arguments helper class that is backed
 * by the function call's varargs array.
 * @param <E> type of the Vector
 */
public class VectorFromArray<E> extends Vector<E>
{
  static final long serialVersionUID = 7220987336464318304L;

  public VectorFromArray(E singleObject)
  {
    super(1);
    add(singleObject);
  }

  /**
   * The varargs array itself becomes the backing store, so a later write to the caller's array
   * shows up in this Vector and the other way round.
   */
  public VectorFromArray(E... initData)
  {
    super(initData.length);

    elementData = initData;
    // Setting the count by hand is needed because elementData was replaced directly instead of
    // filled through add.
    elementCount = initData.length;
  }
}
