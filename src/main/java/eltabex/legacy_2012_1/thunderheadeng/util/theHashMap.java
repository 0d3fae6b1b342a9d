package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that hashes and compares its keys through an {@link IHasher} (by default the keys'
 * own hashCode and equals). Entries keep their insertion order. The saved form follows
 * java.util.HashMap's: after the hasher, the number of buckets, the size and the key/value pairs.
 */
@Deprecated
public class theHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable
{
	static final long serialVersionUID = 362498820763181265L;

	private final IHasher<K> d_hasher;
	/** The entries by their hasher keys. */
	private transient Map<theHashSet.HasherKey<K>, Map.Entry<K, V>> d_map;

	public theHashMap(IHasher<K> hasher)
	{
		d_hasher = hasher;
		d_map = new LinkedHashMap<theHashSet.HasherKey<K>, Map.Entry<K, V>>();
	}

	@SuppressWarnings("unchecked")
	private theHashSet.HasherKey<K> key(Object key)
	{
		// Unchecked cast: a key of another type reaches the hasher unchecked.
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
		// An existing entry keeps its original key object and place in the order; only its value
		// changes.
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
		// A new view on each call; entries are the stored ones, so setValue and iterator remove
		// write through.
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


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// d_map is transient because HasherKey is not Serializable; pairs are written by hand
		// below.
		out.defaultWriteObject();
		// Bucket count kept for HashMap's layout and ignored when reading; e.g. 10 entries write
		// max(20, 16) = 20.
		out.writeInt(Math.max(2 * d_map.size(), 16));
		out.writeInt(d_map.size());
		for (Map.Entry<K, V> e : d_map.values()) {
			out.writeObject(e.getKey());
			out.writeObject(e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Restores d_hasher first; the puts below hash through it.
		in.defaultReadObject();
		in.readInt(); // number of buckets
		int size = in.readInt();
		// Transient, so null after reading; made before put uses it.
		d_map = new LinkedHashMap<theHashSet.HasherKey<K>, Map.Entry<K, V>>();
		for (int i = 0; i < size; i++) {
			K key = (K) in.readObject();
			put(key, (V) in.readObject());
		}
	}
}
