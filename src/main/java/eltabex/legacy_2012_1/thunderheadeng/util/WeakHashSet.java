package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The Java API has a WeakHashMap implementation but no WeakHashSet.  This class makes the
 * latter available.
 * <p>
 * The implementation of this class consists of a {@link WeakHashMap} whose keys are the set's
 * elements; the map's values are unused and always null.
 */
public class WeakHashSet<T> implements Set<T> {

	/**
	 * The map holds set elements as weakly referenced keys, so an element disappears once nothing
	 * else references it. Size and iteration can shrink between calls without any remove.
	 */
	private final WeakHashMap<T, T> d_map = new WeakHashMap<T, T>();

	/**
	 * @see java.util.Set#size()
	 */
	public int size() {
		return d_map.size();
	}

	/**
	 * @see java.util.Set#isEmpty()
	 */
	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	/**
	 * @see java.util.Set#contains(java.lang.Object)
	 */
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	/**
	 * @see java.util.Set#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection<?> c) {
		return d_map.keySet().containsAll(c);
	}

	/**
	 * @see java.util.Set#iterator()
	 */
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	/**
	 * @see java.util.Set#toArray()
	 */
	public Object[] toArray() {
		return d_map.keySet().toArray();
	}

	/**
	 * @see java.util.Set#toArray(T[])
	 */
	public <T2> T2[] toArray(T2[] a) {
		return d_map.keySet().toArray(a);
	}

	/**
	 * @see java.util.Set#add(java.lang.Object)
	 */
	public boolean add(T o) {
		// Reports true only if the element was not already present.
		boolean present = d_map.containsKey(o);
		d_map.put(o, null);
		return !present;
	}

	/**
	 * @see java.util.Set#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection<? extends T> c) {
		boolean anyAdded = false;
		for (T o : c)
			if (add(o))
				anyAdded = true;
		return anyAdded;
	}

	/**
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	public boolean remove(Object o) {
		// values are always null, so presence has to be checked on the key
		boolean present = d_map.containsKey(o);
		d_map.remove(o);
		return present;
	}

	/**
	 * @see java.util.Set#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection<?> c) {
		// Reports true if any element of c was present and removed.
		boolean anyRemoved = false;
		for (Object o : c)
			if (remove(o))
				anyRemoved = true;
		return anyRemoved;
	}

	/**
	 * @see java.util.Set#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection<?> c) {
		return d_map.keySet().retainAll(c);
	}

	/**
	 * @see java.util.Set#clear()
	 */
	public void clear() {
		d_map.clear();
	}
}
