// Stand-in for the maker's thunderheadeng library (not available): a pair whose order does not matter, so (a, b) equals (b, a).
package thunderheadeng.util;

import java.util.Objects;

/**
 * Pair compared without regard to order: equals(new UnorderedPair(a, b), new UnorderedPair(b, a)) is true.
 */
public class UnorderedPair<T1, T2> extends Pair<T1, T2>
{
	private static final long serialVersionUID = 7202304860688473830L;

	public UnorderedPair( T1 v1, T2 v2 )
	{
		super( v1, v2 );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true;
		if ( !(obj instanceof UnorderedPair) )
			return false;
		UnorderedPair<?, ?> pair = (UnorderedPair<?, ?>) obj;
		return Objects.equals( v1, pair.v1 ) && Objects.equals( v2, pair.v2 )
			|| Objects.equals( v1, pair.v2 ) && Objects.equals( v2, pair.v1 );
	}

	@Override
	public int hashCode()
	{
		// A sum does not depend on order, which keeps it consistent with equals.
		return Objects.hashCode( v1 ) + Objects.hashCode( v2 );
	}
}
