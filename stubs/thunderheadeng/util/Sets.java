// Stand-in for the maker's thunderheadeng library (not available): helpers that build sets from arrays.
package thunderheadeng.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Set tools.
 */
public class Sets
{
	/** A HashSet of objs. */
	@SafeVarargs
	public static <T> HashSet<T> fromArrayHS( T... objs )
	{
		HashSet<T> set = new HashSet<T>( (int) (objs.length / 0.75) + 1 );
		Collections.addAll( set, objs );
		return set;
	}

	/** A LinkedHashSet of objs, in their order. */
	@SafeVarargs
	public static <T> LinkedHashSet<T> fromArrayLHS( T... objs )
	{
		LinkedHashSet<T> set = new LinkedHashSet<T>( (int) (objs.length / 0.75) + 1 );
		Collections.addAll( set, objs );
		return set;
	}

	/** An IdentityHashSet of objs. */
	@SafeVarargs
	public static <T> IdentityHashSet<T> fromArrayIHS( T... objs )
	{
		IdentityHashSet<T> set = new IdentityHashSet<T>( objs.length );
		Collections.addAll( set, objs );
		return set;
	}
}
