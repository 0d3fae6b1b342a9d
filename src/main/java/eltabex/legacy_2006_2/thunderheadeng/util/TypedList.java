/*
 * Wraps a caller-supplied list and passes every List call straight to it, adding only a Class<E>
 * tag for callers that need the element type at run time. Nothing checks added elements against
 * the tag; it is only reported by getType.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TypedList<E> implements Serializable, List<E>
{
  static final long serialVersionUID = 1L;
  private List<E> d_list;
  private Class<E> d_type;

  /**
   * The list passed in is used directly, not copied, so edits through either reference show in
   * both.
   */
  public TypedList(List<E> baseList, Class<E> type)
  {
    d_list = baseList;
    d_type = type;
  }

  public Class<E> getType()
  {
    return d_type;
  }

  public int size()
  {
    return d_list.size();
  }

  public boolean isEmpty()
  {
    return d_list.isEmpty();
  }

  public boolean contains(Object o)
  {
    return d_list.contains(o);
  }

  public Iterator<E> iterator()
  {
    return d_list.iterator();
  }

  public Object[] toArray()
  {
    return d_list.toArray();
  }

  public <T> T[] toArray(T[] a)
  {
    return d_list.toArray(a);
  }

  public boolean add(E e)
  {
    return d_list.add(e);
  }

  public boolean remove(Object o)
  {
    return d_list.remove(o);
  }

  public boolean containsAll(Collection<?> c)
  {
    return d_list.containsAll(c);
  }

  public boolean addAll(Collection<? extends E> c)
  {
    return d_list.addAll(c);
  }

  public boolean addAll(int index, Collection<? extends E> c)
  {
    return d_list.addAll(index, c);
  }

  public boolean removeAll(Collection<?> c)
  {
    return d_list.removeAll(c);
  }

  public boolean retainAll(Collection<?> c)
  {
    return d_list.retainAll(c);
  }

  public void clear()
  {
    d_list.clear();
  }

  public E get(int index)
  {
    return d_list.get(index);
  }

  public E set(int index, E element)
  {
    return d_list.set(index, element);
  }

  public void add(int index, E element)
  {
    d_list.add(index, element);
  }

  public E remove(int index)
  {
    return d_list.remove(index);
  }

  public int indexOf(Object o)
  {
    return d_list.indexOf(o);
  }

  public int lastIndexOf(Object o)
  {
    return d_list.lastIndexOf(o);
  }

  /**
   * Iterators come from the base list, so removals or sets made through them change that list
   * directly.
   */
  public ListIterator<E> listIterator()
  {
    return d_list.listIterator();
  }

  public ListIterator<E> listIterator(int index)
  {
    return d_list.listIterator(index);
  }

  /**
   * The returned sublist is the base list's own view, not a TypedList, so it carries no type tag.
   */
  public List<E> subList(int fromIndex, int toIndex)
  {
    return d_list.subList(fromIndex, toIndex);
  }
}
