/*
 * Key/value metadata whose light methods change the table in place. set and multiSet leave this
 * object untouched and return what d_pool.get gives for a changed copy. Equality and hashing
 * depend only on the table, so copies with the same entries compare equal.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents metadata stored as a table of serializable
 * key/value pairs. Modified copies are shared through a MetaPool.
 */
public class Meta implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;

	final private MetaPool d_pool;
	private HashMap<Serializable,Serializable> d_table;

	protected Meta()
	{
		this(null);
	}

	public Meta( MetaPool pool )
	{
		d_table = new HashMap<Serializable,Serializable>();
		d_pool = pool;
	}

	public <T extends MetaPool> T getPool()
	{
		return (T) d_pool;
	}

	public boolean isSet( Object key )
	{
		return d_table.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T get( Serializable key )
	{
		return (T) d_table.get( key );
	}
	
	public <T extends Serializable> void lightSet( Serializable key, T val )
	{
		d_table.put( key, val );
	}
	
	public <T extends Serializable> void lightMultiSet( Serializable val, Serializable... keys )
	{
		for ( Serializable key : keys )
			d_table.put( key, val );
	}
	
	public <T extends Serializable> Meta set( Serializable key, T val )
	{
		// Needs a non-null pool, since the copy is passed to d_pool.get; the copy shares this pool
		// but gets its own table.
		Meta newMeta = (Meta) clone();
		newMeta.lightSet( key, val );

		return d_pool.get( newMeta );
	}
	
	
	public <T extends Serializable> Meta multiSet( Serializable val, Serializable... keys )
	{
		Meta newMeta = (Meta) clone();
		newMeta.lightMultiSet( val, keys );
		
		return d_pool.get( newMeta );
	}
	
	private void readObject( ObjectInputStream ois )
		throws IOException, ClassNotFoundException
	{
		// A deserialized object with a pool is handed to it, just as set and multiSet do with new
		// copies.
		ois.defaultReadObject();

		// add this meta object to the pool.
		if ( d_pool != null )
			d_pool.get(this);
	}

	protected Object clone()
	{
		try
		{
			Meta clone = (Meta) super.clone();
			// HashMap.clone is shallow: the copy's entries can change independently, but keys and
			// values are shared objects.
			clone.d_table = (HashMap) d_table.clone();
			return clone;
		}
		catch ( CloneNotSupportedException cns )
		{
			assert false;
		}
		return null;
	}

	public int hashCode()
	{
		int hash = 0;
		for ( Map.Entry<Serializable, Serializable> entry : d_table.entrySet() )
		{
			// Keeps the key hash's upper 16 bits and ORs in the value's hash, e.g. key 0x12345678
			// and value 0xABCD give 0x1234ABCD; summing makes entry order irrelevant.
			int ehash = entry.getKey().hashCode() & ~0xffff;
			if ( entry.getValue() != null )
				ehash |= entry.getValue().hashCode();
			hash += ehash;
		}
		return hash;
	}

	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true;
		if ( !(obj instanceof Meta) )
			return false;
		Meta meta = (Meta) obj;
		return this == obj || d_table.equals( meta.d_table );
	}
}
