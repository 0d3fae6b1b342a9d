/*
 * Wraps a caller-supplied collection and forwards each Collection call to it unchanged, adding
 * only a Class tag that getType returns. Nothing here checks elements against that tag, so it is a
 * label for callers, not a rule the collection enforces.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class TypedCollection<E> implements Serializable, Collection<E>
{
  static final long serialVersionUID = 1L;
  private Collection<E> d_baseColl;
  private Class d_type;

  /**
   * The base collection is kept, not copied, so changes made through this wrapper or through the
   * original reference are seen by both.
   */
  public TypedCollection(Collection<E> baseColl, Class type)
  {
    d_baseColl = baseColl;
    d_type = type;
  }

  public int size()
  {
    return d_baseColl.size();
  }

  public boolean isEmpty()
  {
    return d_baseColl.isEmpty();
  }

  public boolean contains(Object o)
  {
    return d_baseColl.contains(o);
  }

  public Iterator<E> iterator()
  {
    return d_baseColl.iterator();
  }

  public Object[] toArray()
  {
    return d_baseColl.toArray();
  }

  public <T> T[] toArray(T[] a)
  {
    return d_baseColl.toArray(a);
  }

  public boolean add(E e)
  {
    return d_baseColl.add(e);
  }

  public boolean remove(Object o)
  {
    return d_baseColl.remove(o);
  }

  public boolean containsAll(Collection<?> c)
  {
    return d_baseColl.containsAll(c);
  }

  public boolean addAll(Collection<? extends E> c)
  {
    return d_baseColl.addAll(c);
  }

  public boolean removeAll(Collection<?> c)
  {
    return d_baseColl.removeAll(c);
  }

  public boolean retainAll(Collection<?> c)
  {
    return d_baseColl.retainAll(c);
  }

  public void clear()
  {
    d_baseColl.clear();
  }

  public Class getType()
  {
    return d_type;
  }
}
