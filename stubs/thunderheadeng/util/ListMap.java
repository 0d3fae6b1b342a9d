// Stand-in for the maker's thunderheadeng library (not available): a small serializable map kept as parallel key and value lists, in insertion order.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Map kept as two lists in insertion order, keys compared with equals. Lookups are linear, so it
 * suits small maps.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<K> d_keys;
	private final ArrayList<V> d_vals;

	public ListMap()
	{
		d_keys = new ArrayList<K>();
		d_vals = new ArrayList<V>();
	}

	/** A copy of map, in its iteration order. */
	public ListMap( Map<? extends K, ? extends V> map )
	{
		d_keys = new ArrayList<K>( map.size() );
		d_vals = new ArrayList<V>( map.size() );
		putAll( map );
	}

	private int indexOf( Object key )
	{
		for ( int m = 0; m < d_keys.size(); m++ )
			if ( Objects.equals( d_keys.get( m ), key ) )
				return m;
		return -1;
	}

	@Override
	public int size()
	{
		return d_keys.size();
	}

	@Override
	public boolean containsKey( Object key )
	{
		return indexOf( key ) >= 0;
	}

	@Override
	public V get( Object key )
	{
		int ix = indexOf( key );
		return ix < 0 ? null : d_vals.get( ix );
	}

	/** Replaces the value of a present key in place; a new key goes last. */
	@Override
	public V put( K key, V value )
	{
		int ix = indexOf( key );
		if ( ix >= 0 )
			return d_vals.set( ix, value );
		d_keys.add( key );
		d_vals.add( value );
		return null;
	}

	@Override
	public V remove( Object key )
	{
		int ix = indexOf( key );
		if ( ix < 0 )
			return null;
		d_keys.remove( ix );
		return d_vals.remove( ix );
	}

	@Override
	public void clear()
	{
		d_keys.clear();
		d_vals.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public int size()
			{
				return d_keys.size();
			}

			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				return new Iterator<Map.Entry<K, V>>()
				{
					private int d_next = 0;
					private boolean d_canRemove = false;

					@Override
					public boolean hasNext()
					{
						return d_next < d_keys.size();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						if ( d_next >= d_keys.size() )
							throw new NoSuchElementException();
						final int ix = d_next++;
						d_canRemove = true;
						return new AbstractMap.SimpleEntry<K, V>( d_keys.get( ix ), d_vals.get( ix ) )
						{
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue( V value )
							{
								super.setValue( value );
								return d_vals.set( ix, value );
							}
						};
					}

					@Override
					public void remove()
					{
						if ( !d_canRemove )
							throw new IllegalStateException();
						d_canRemove = false;
						d_next--;
						d_keys.remove( d_next );
						d_vals.remove( d_next );
					}
				};
			}
		};
	}
}
