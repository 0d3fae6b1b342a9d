// Stand-in for the maker's thunderheadeng library (not available): a predicate that accepts objects of any of the given types.
package thunderheadeng.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Accepts an object when it is an instance of any of the given types (null never is).
 */
public class TypeFilter<T> implements Predicate<T>
{
	private final Class<?>[] d_types;

	@SafeVarargs
	public TypeFilter( Class<? extends T>... types )
	{
		d_types = types.clone();
	}

	public TypeFilter( Collection<? extends Class<? extends T>> types )
	{
		d_types = types.toArray( new Class<?>[0] );
	}

	@Override
	public boolean test( T o )
	{
		for ( Class<?> type : d_types )
			if ( type.isInstance( o ) )
				return true;
		return false;
	}
}
