// Stand-in for the maker's thunderheadeng library (not available): an immutable, serializable pair of two values.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of two generic values; either may be null.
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

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true;
		if ( obj == null || obj.getClass() != getClass() )
			return false;
		Pair<?, ?> pair = (Pair<?, ?>) obj;
		return Objects.equals( v1, pair.v1 ) && Objects.equals( v2, pair.v2 );
	}

	@Override
	public int hashCode()
	{
		int h1 = Objects.hashCode( v1 );
		int h2 = Objects.hashCode( v2 );
		// The low half of h1 goes into the high half, so swapped values usually hash differently.
		int hash = (h1 << 16) | (h1 & 0xffff);
		return hash ^ h2;
	}

	@Override
	public String toString()
	{
		return "Pair[v1=" + v1 + ", v2=" + v2 + "]";
	}
}
