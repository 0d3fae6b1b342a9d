package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that hashes and compares its keys through an {@link IHasher} (by default the keys'
 * own hashCode and equals), optionally keeping insertion order.
 */
@Deprecated
public class theHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable
{
	static final long serialVersionUID = 1L;

	private final IHasher<K> d_hasher;
	private final boolean d_linked;
	/** The entries by their hasher keys; written as a count and the key/value pairs. */
	private transient Map<theHashSet.HasherKey<K>, Map.Entry<K, V>> d_map;

	public theHashMap(IHasher<K> hasher)
	{
		this(16, 0.75f, false, hasher);
	}

	public theHashMap(int initialCapacity, float loadFactor, boolean linked, IHasher<K> hasher)
	{
		d_hasher = hasher;
		d_linked = linked;
		d_map = newMap(initialCapacity, loadFactor);
	}

	private Map<theHashSet.HasherKey<K>, Map.Entry<K, V>> newMap(int initialCapacity, float loadFactor)
	{
		return d_linked ? new LinkedHashMap<theHashSet.HasherKey<K>, Map.Entry<K, V>>(initialCapacity, loadFactor)
			: new HashMap<theHashSet.HasherKey<K>, Map.Entry<K, V>>(initialCapacity, loadFactor);
	}

	public IHasher<K> getHasher()
	{
		return d_hasher;
	}

	@SuppressWarnings("unchecked")
	private theHashSet.HasherKey<K> key(Object key)
	{
		return new theHashSet.HasherKey<K>(d_hasher, (K) key);
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return d_map.containsKey(key(key));
	}

	@Override
	public V get(Object key)
	{
		Map.Entry<K, V> e = d_map.get(key(key));
		return e != null ? e.getValue() : null;
	}

	@Override
	public V put(K key, V value)
	{
		theHashSet.HasherKey<K> hkey = key(key);
		Map.Entry<K, V> e = d_map.get(hkey);
		if (e != null)
			return e.setValue(value);
		d_map.put(hkey, new SimpleEntry<K, V>(key, value));
		return null;
	}

	@Override
	public V remove(Object key)
	{
		Map.Entry<K, V> e = d_map.remove(key(key));
		return e != null ? e.getValue() : null;
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				return d_map.values().iterator();
			}

			@Override
			public int size()
			{
				return d_map.size();
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		try {
			theHashMap<K, V> clone = (theHashMap<K, V>) super.clone();
			clone.d_map = clone.newMap(Math.max(2 * size(), 11), 0.75f);
			for (Map.Entry<K, V> e : entrySet())
				clone.put(e.getKey(), e.getValue());
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (Map.Entry<K, V> e : d_map.values()) {
			out.writeObject(e.getKey());
			out.writeObject(e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int size = in.readInt();
		d_map = newMap(Math.max(2 * size, 11), 0.75f);
		for (int i = 0; i < size; i++) {
			K key = (K) in.readObject();
			put(key, (V) in.readObject());
		}
	}
}
