package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * The hasher-based hash set of streams before version 2, only read back and then turned by
 * {@link #convert()} into a plain set of the same comparison. Its saved form follows
 * java.util.HashSet's: after the hasher, the capacity, load factor, size and the elements.
 */
public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable
{
	private static final long serialVersionUID = -5024744406713321676L;

	private IHasher<E> d_hasher;
	/** The elements in the order they were read. */
	private transient List<E> d_elements = new ArrayList<E>();

	protected theHashSet()
	{
	}

	public IHasher<E> getHasher()
	{
		return d_hasher;
	}

	@Override
	public Iterator<E> iterator()
	{
		return d_elements.iterator();
	}

	@Override
	public int size()
	{
		return d_elements.size();
	}

	/**
	 * A pointer-hashed set keeps identity semantics after conversion; any other set becomes a
	 * plain HashSet using equals.
	 */
	public Set<E> convert()
	{
		// A null hasher fails instanceof, so such a set converts to a HashSet.
		if (getHasher() instanceof PtrHasher<?>)
			return new IdentityHashSet<E>(this);
		// Duplicates read from the stream count in size() here but collapse into one in the
		// converted set.
		return new HashSet<E>(this);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Capacity and load factor are read only to reach the size and elements behind them.
		in.readInt(); // capacity
		in.readFloat(); // load factor
		int size = in.readInt();
		// Transient field initializers do not run on deserialization; without this d_elements
		// would be null.
		d_elements = new ArrayList<E>(size);
		for (int i = 0; i < size; i++)
			d_elements.add((E) in.readObject());
	}
}
