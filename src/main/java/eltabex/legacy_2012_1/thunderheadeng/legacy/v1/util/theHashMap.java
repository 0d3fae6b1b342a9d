package eltabex.legacy_2012_1.thunderheadeng.legacy.v1.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.PtrHasher;

/**
 * The hasher-based hash map of streams before version 2, only read back and then turned by
 * {@link #convert()} into a plain map of the same key comparison. Its saved form follows
 * java.util.HashMap's: after the hasher, the number of buckets, the size and the key/value pairs.
 */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable
{
	private static final long serialVersionUID = 362498820763181265L;

	private IHasher<K> d_hasher;
	/** The entries in the order they were read. */
	private transient List<Map.Entry<K, V>> d_entries = new ArrayList<Map.Entry<K, V>>();

	protected theHashMap()
	{
	}

	public IHasher<K> getHasher()
	{
		return d_hasher;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		// Read-only view in read order: AbstractMap.put throws UnsupportedOperationException.
		return new java.util.AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public java.util.Iterator<Map.Entry<K, V>> iterator()
			{
				return d_entries.iterator();
			}

			@Override
			public int size()
			{
				return d_entries.size();
			}
		};
	}

	/**
	 * A pointer-hashed map keeps identity semantics after conversion; any other map becomes a
	 * plain HashMap using equals.
	 */
	public Map<K, V> convert()
	{
		// A null hasher fails instanceof, so such a map converts to a HashMap.
		if (getHasher() instanceof PtrHasher<?>)
			return new IdentityHashMap<K, V>(this);
		// Duplicate keys read from the stream stay as separate entries here; the conversion keeps
		// the last value read for each.
		return new HashMap<K, V>(this);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The bucket count only sized the old table, but it must be read to stay aligned with the
		// stream.
		in.readInt(); // number of buckets
		int size = in.readInt();
		// Transient field initializers do not run on deserialization; without this d_entries would
		// be null.
		d_entries = new ArrayList<Map.Entry<K, V>>(size);
		for (int i = 0; i < size; i++) {
			K key = (K) in.readObject();
			V value = (V) in.readObject();
			d_entries.add(new SimpleEntry<K, V>(key, value));
		}
	}
}
