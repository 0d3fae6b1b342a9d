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
import java.util.Objects;
import java.util.Set;

/**
 * Map whose keys are compared by identity, iterated in insertion order (like LinkedHashMap).
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Key wrapper with identity equality. */
	private static final class IdKey
	{
		/**
		 * May be null: every IdKey of null is equal to the others, and identityHashCode(null) is
		 * 0.
		 */
		final Object obj;

		IdKey( Object obj )
		{
			this.obj = obj;
		}

		@Override
		public boolean equals( Object o )
		{
			// Compared with ==, so two equal but distinct objects stay separate keys.
			return o instanceof IdKey && ((IdKey) o).obj == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode( obj );
		}
	}

	/**
	 * Transient because IdKey is not Serializable and identity hashes do not carry over to the
	 * read copies; writeObject saves plain key/value pairs instead.
	 */
	private transient LinkedHashMap<IdKey, V> d_map;
	private transient Set<Map.Entry<K, V>> d_entries;
	private transient Set<K> d_keys;

	public LinkedIdentityHashMap()
	{
		d_map = new LinkedHashMap<IdKey, V>();
	}

	public LinkedIdentityHashMap( int initCapacity )
	{
		d_map = new LinkedHashMap<IdKey, V>( initCapacity );
	}

	public LinkedIdentityHashMap( Map<? extends K, ? extends V> map )
	{
		// Sized so putAll does not resize; e.g. 30 entries give 30 / 0.75 + 1 = 41, and never less
		// than 16.
		d_map = new LinkedHashMap<IdKey, V>( Math.max( (int) (map.size() / 0.75f) + 1, 16 ) );
		putAll( map );
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return d_map.isEmpty();
	}

	@Override
	public boolean containsKey( Object key )
	{
		return d_map.containsKey( new IdKey( key ) );
	}

	@Override
	public V get( Object key )
	{
		return d_map.get( new IdKey( key ) );
	}

	@Override
	public V put( K key, V value )
	{
		return d_map.put( new IdKey( key ), value );
	}

	@Override
	public V remove( Object key )
	{
		return d_map.remove( new IdKey( key ) );
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	/** Key view whose contains and remove go by identity, like the map. */
	@Override
	public Set<K> keySet()
	{
		// Built on first use and cached; the view reads d_map live, so it sees later changes.
		if ( d_keys == null )
			d_keys = new AbstractSet<K>()
			{
				@Override
				public Iterator<K> iterator()
				{
					final Iterator<IdKey> it = d_map.keySet().iterator();
					return new Iterator<K>()
					{
						@Override
						public boolean hasNext()
						{
							return it.hasNext();
						}

						@Override
						@SuppressWarnings("unchecked")
						public K next()
						{
							return (K) it.next().obj;
						}

						@Override
						public void remove()
						{
							it.remove();
						}
					};
				}

				@Override
				public int size()
				{
					return d_map.size();
				}

				@Override
				public boolean contains( Object o )
				{
					return containsKey( o );
				}

				@Override
				public boolean remove( Object o )
				{
					// Wrapped so removal goes by identity; the inherited remove would compare with
					// equals.
					return d_map.keySet().remove( new IdKey( o ) );
				}

				@Override
				public void clear()
				{
					d_map.clear();
				}
			};
		return d_keys;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		if ( d_entries == null )
			d_entries = new AbstractSet<Map.Entry<K, V>>()
			{
				@Override
				public Iterator<Map.Entry<K, V>> iterator()
				{
					final Iterator<Map.Entry<IdKey, V>> it = d_map.entrySet().iterator();
					return new Iterator<Map.Entry<K, V>>()
					{
						@Override
						public boolean hasNext()
						{
							return it.hasNext();
						}

						@Override
						@SuppressWarnings("unchecked")
						public Map.Entry<K, V> next()
						{
							final Map.Entry<IdKey, V> e = it.next();
							// A detached copy of the entry; setValue below also writes through to
							// the backing entry.
							return new AbstractMap.SimpleEntry<K, V>( (K) e.getKey().obj, e.getValue() )
							{
								private static final long serialVersionUID = 1L;

								@Override
								public V setValue( V value )
								{
									// Updates the copy too, so a later getValue on it agrees; the
									// old value comes from the backing entry.
									super.setValue( value );
									return e.setValue( value );
								}
							};
						}

						@Override
						public void remove()
						{
							it.remove();
						}
					};
				}

				@Override
				public int size()
				{
					return d_map.size();
				}

				@Override
				public void clear()
				{
					d_map.clear();
				}
			};
		return d_entries;
	}

	/** Sum over entries of the key's identity hash XOR the value's hash, consistent with identity keys. */
	@Override
	public int hashCode()
	{
		int hash = 0;
		for ( Map.Entry<IdKey, V> e : d_map.entrySet() )
			hash += System.identityHashCode( e.getKey().obj ) ^ Objects.hashCode( e.getValue() );
		return hash;
	}

	private void writeObject( ObjectOutputStream s ) throws IOException
	{
		// All fields are transient, so nothing is written here, but the call keeps the stream
		// readable by defaultReadObject.
		s.defaultWriteObject();
		// Layout: size, then key and value pairs in iteration order, so insertion order survives
		// reading.
		s.writeInt( d_map.size() );
		for ( Map.Entry<IdKey, V> e : d_map.entrySet() )
		{
			s.writeObject( e.getKey().obj );
			s.writeObject( e.getValue() );
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
	{
		// d_keys and d_entries come back null and are rebuilt on first use.
		s.defaultReadObject();
		int size = s.readInt();
		d_map = new LinkedHashMap<IdKey, V>( Math.max( (int) (size / 0.75f) + 1, 16 ) );
		for ( int m = 0; m < size; m++ )
		{
			Object key = s.readObject();
			// The key is read before the value, matching the order writeObject uses.
			d_map.put( new IdKey( key ), (V) s.readObject() );
		}
	}
}
