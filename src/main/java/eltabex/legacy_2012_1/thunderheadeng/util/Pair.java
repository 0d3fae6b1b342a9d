/*
 * Holds two final references, compared and hashed member by member through theUtil, with null
 * members shown as null in toString.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

/**
 * A pair of two generic values.
 */
public class Pair<T1, T2> implements Serializable
{
	static private final long serialVersionUID = 5585139657684181353L;
	
	public final T1 v1;
	public final T2 v2;

	public Pair( T1 v1, T2 v2 )
	{
		this.v1 = v1;
		this.v2 = v2;
	}

	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true;
		if ( !(obj instanceof Pair) )
			return false;
		Pair pair = (Pair) obj;
		return theUtil.equal(v1,pair.v1) && theUtil.equal(v2,pair.v2);
	}

	public int hashCode()
	{
		int h1 = theUtil.hashCode(v1);
		int h2 = theUtil.hashCode(v2);

		// The low 16 bits of h1 fill both halves, e.g. 0x00AB00CD becomes 0x00CD00CD, before h2 is
		// XORed in.
		int hash = (h1 << 16) | (h1 & 0xffff);
		hash ^= h2;
		return hash;
	}
	
	@Override
	public String toString()
	{
		return String.format( "Pair[v1=%s, v2=%s]",
				(v1 != null ? v1.toString()+"" : "null"),
				(v2 != null ? v2.toString()+"" : "null") );
	}
}
