package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A hash set that hashes and compares its elements through an {@link IHasher} (by default the
 * elements' own hashCode and equals). Elements keep their insertion order. The saved form follows
 * java.util.HashSet's: after the hasher, the capacity, load factor, size and the elements.
 */
@Deprecated
public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable
{
	static final long serialVersionUID = -5024744406713321676L;

	private final IHasher<E> d_hasher;
	/** The elements by their hasher keys. */
	private transient Map<HasherKey<E>, E> d_map;
	/**
	 * Transient but written by hand, in HashSet's order.
	 */
	private transient float t_loadFactor;

	public theHashSet(int initialCapacity, float loadFactor, boolean linked)
	{
		this(initialCapacity, loadFactor, linked, JavaHasher.INSTANCE);
	}

	/**
	 * @param linked kept for the subclasses' constructors: every set keeps insertion order
	 */
	public theHashSet(int initialCapacity, float loadFactor, boolean linked, IHasher<E> hasher)
	{
		d_hasher = hasher;
		t_loadFactor = loadFactor;
		// linked is ignored here; the map is always a LinkedHashMap.
		d_map = new LinkedHashMap<HasherKey<E>, E>(initialCapacity, loadFactor);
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
		// Null is allowed: HasherKey hashes it to 0 and matches it only to null, without calling
		// the hasher.
		return d_map.containsKey(new HasherKey<E>(d_hasher, (E) o));
	}

	@Override
	public boolean add(E e)
	{
		HasherKey<E> key = new HasherKey<E>(d_hasher, e);
		// An equal element already present is kept, and the new one is not stored or moved in the
		// order.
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


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// Capacity written as twice the size, at least 16; e.g. 5 elements give 16, 12 give 24.
		out.writeInt(Math.max(2 * d_map.size(), 16));
		out.writeFloat(t_loadFactor);
		out.writeInt(d_map.size());
		for (E e : d_map.values())
			out.writeObject(e);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Restores d_hasher first; add below hashes through it.
		in.defaultReadObject();
		int capacity = in.readInt();
		t_loadFactor = in.readFloat();
		// The negated test also catches NaN; a zero, negative or NaN load factor would make
		// LinkedHashMap throw.
		if (!(t_loadFactor > 0))
			t_loadFactor = 0.75f;
		int size = in.readInt();
		// A negative capacity from the stream would make the constructor throw.
		d_map = new LinkedHashMap<HasherKey<E>, E>(Math.max(capacity, 1), t_loadFactor);
		for (int i = 0; i < size; i++)
			add((E) in.readObject());
	}

	/** An element wrapped so that the hasher decides its hash and equality. */
	static final class HasherKey<T>
	{
		/**
		 * Not Serializable, which is why the maps holding these keys are transient.
		 */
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
			// Null hashes to 0 without calling the hasher.
			return obj == null ? 0 : d_hasher.hash(obj);
		}

		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object o)
		{
			if (!(o instanceof HasherKey))
				return false;
			Object other = ((HasherKey<T>) o).obj;
			// other may be null here, so the hasher's equal must accept a null second argument.
			return obj == null ? other == null : d_hasher.equal(obj, other);
		}
	}
}
