package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A hash set that hashes and compares its elements through an {@link IHasher} (by default the
 * elements' own hashCode and equals), optionally keeping insertion order.
 */
@Deprecated
public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable
{
	static final long serialVersionUID = 1L;

	private final IHasher<E> d_hasher;
	private final boolean d_linked;
	/** The elements by their hasher keys; written as a count and the elements. */
	private transient Map<HasherKey<E>, E> d_map;

	public theHashSet(int initialCapacity, float loadFactor, boolean linked)
	{
		this(initialCapacity, loadFactor, linked, JavaHasher.INSTANCE);
	}

	public theHashSet(int initialCapacity, float loadFactor, boolean linked, IHasher<E> hasher)
	{
		d_hasher = hasher;
		d_linked = linked;
		d_map = newMap(initialCapacity, loadFactor);
	}

	private Map<HasherKey<E>, E> newMap(int initialCapacity, float loadFactor)
	{
		return d_linked ? new LinkedHashMap<HasherKey<E>, E>(initialCapacity, loadFactor)
			: new HashMap<HasherKey<E>, E>(initialCapacity, loadFactor);
	}

	public IHasher<E> getHasher()
	{
		return d_hasher;
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean contains(Object o)
	{
		return d_map.containsKey(new HasherKey<E>(d_hasher, (E) o));
	}

	@Override
	public boolean add(E e)
	{
		HasherKey<E> key = new HasherKey<E>(d_hasher, e);
		if (d_map.containsKey(key))
			return false;
		d_map.put(key, e);
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object o)
	{
		HasherKey<E> key = new HasherKey<E>(d_hasher, (E) o);
		if (!d_map.containsKey(key))
			return false;
		d_map.remove(key);
		return true;
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Iterator<E> iterator()
	{
		return d_map.values().iterator();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		try {
			theHashSet<E> clone = (theHashSet<E>) super.clone();
			clone.d_map = clone.newMap(Math.max(2 * size(), 11), 0.75f);
			clone.d_map.putAll(d_map);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (E e : d_map.values())
			out.writeObject(e);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int size = in.readInt();
		d_map = newMap(Math.max(2 * size, 11), 0.75f);
		for (int i = 0; i < size; i++)
			add((E) in.readObject());
	}

	/** An element wrapped so that the hasher decides its hash and equality. */
	static final class HasherKey<T>
	{
		private final IHasher<T> d_hasher;
		final T obj;

		HasherKey(IHasher<T> hasher, T obj)
		{
			d_hasher = hasher;
			this.obj = obj;
		}

		@Override
		public int hashCode()
		{
			return obj == null ? 0 : d_hasher.hash(obj);
		}

		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object o)
		{
			if (!(o instanceof HasherKey))
				return false;
			Object other = ((HasherKey<T>) o).obj;
			return obj == null ? other == null : d_hasher.equal(obj, other);
		}
	}
}
