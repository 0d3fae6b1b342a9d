package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * WeakHashSet is a hashed set backed by a WeakHashMap.
 *
 * Weak references allow normal garbage collection to occur.
 */
public class WeakHashSet<T> implements Set<T>
{
  // underlying data structure
  private final WeakHashMap<T, T> d_map = new WeakHashMap<T, T>();
  
  public WeakHashSet()
  {
  }

  public int size()
  {
    return d_map.size();
  }

  public boolean isEmpty()
  {
    return d_map.isEmpty();
  }

  public boolean contains(Object o)
  {
    return d_map.containsKey(o);
  }

  public boolean containsAll(Collection<?> c)
  {
    return d_map.keySet().containsAll(c);
  }

  public Iterator<T> iterator()
  {
    return d_map.keySet().iterator();
  }

  public Object[] toArray()
  {
    return d_map.keySet().toArray();
  }

  public <T2> T2[] toArray(T2[] a)
  {
    return d_map.keySet().toArray(a);
  }

  public boolean add(T o)
  {
    // Reports true only if the element was not already present.
    boolean present = d_map.containsKey(o);
    d_map.put(o, null);

    return !present;
  }

  public boolean addAll(Collection<? extends T> c)
  {
    boolean anyAdded = false;
    for (T o : c)
    {
      if (add(o))
        anyAdded = true;
    }
    
    return anyAdded;
  }

  public boolean remove(Object o)
  {
    // values are always null, so presence is checked on the keys
    boolean present = d_map.containsKey(o);
    // The presence check comes first because WeakHashMap.remove returns the stored value, which is
    // always null here.
    d_map.remove(o);
    return present;
  }

  public boolean removeAll(Collection<?> c)
  {
    boolean anyRemoved = false;
    for (Object o : c)
    {
      // Reports true if any element of c was present and removed.
      if (remove(o))
        anyRemoved = true;
    }

    return anyRemoved;
  }

  public boolean retainAll(Collection<?> c)
  {
    return d_map.keySet().retainAll(c);
  }

  public void clear()
  {
    d_map.clear();
  }
}
