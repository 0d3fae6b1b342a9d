// Stand-in for the maker's thunderheadeng library (not available): factories for filter predicates (accept or reject given objects, accept or reject all).
package thunderheadeng.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Filter (predicate) tools. The accept-all and reject-all filters are the shared instances of
 * {@link Predicates}, so they can be recognised.
 */
public class Filters
{
	/** Accepts everything. */
	public static <T> Predicate<T> acceptAll()
	{
		return Predicates.alwaysTrue();
	}

	/** Accepts every object of type (the type only fixes the generic type). */
	public static <T> Predicate<T> acceptAll( Class<T> type )
	{
		return Predicates.alwaysTrue();
	}

	/** Rejects everything. */
	public static <T> Predicate<T> rejectAll()
	{
		return Predicates.alwaysFalse();
	}

	/** Rejects every object of type (the type only fixes the generic type). */
	public static <T> Predicate<T> rejectAll( Class<T> type )
	{
		return Predicates.alwaysFalse();
	}

	public static <T> Predicate<T> alwaysTrue()
	{
		return Predicates.alwaysTrue();
	}

	public static <T> Predicate<T> alwaysFalse()
	{
		return Predicates.alwaysFalse();
	}

	/** Whether filter is the shared reject-all filter. */
	public static boolean alwaysFalse( Predicate<?> filter )
	{
		return filter == Predicates.alwaysFalse();
	}

	/** The shared accept-all or reject-all filter. */
	public static <T> Predicate<T> always( boolean accept )
	{
		return Predicates.always( accept );
	}

	/** Accepts only the given objects (compared with equals). */
	@SafeVarargs
	public static <T> Predicate<T> accept( T... objs )
	{
		Set<T> set = Sets.fromArrayHS( objs );
		return set::contains;
	}

	/** Accepts only members of objs; a Set is consulted as it is, so its own membership rules apply. */
	public static <T> Predicate<T> accept( Collection<?> objs )
	{
		Set<?> set = asSet( objs );
		return set::contains;
	}

	/** Rejects the given objects (compared with equals) and accepts all others. */
	@SafeVarargs
	public static <T> Predicate<T> reject( T... objs )
	{
		Set<T> set = Sets.fromArrayHS( objs );
		return o -> !set.contains( o );
	}

	/** Rejects members of objs; a Set is consulted as it is, so its own membership rules apply. */
	public static <T> Predicate<T> reject( Collection<?> objs )
	{
		Set<?> set = asSet( objs );
		return o -> !set.contains( o );
	}

	private static Set<?> asSet( Collection<?> objs )
	{
		return objs instanceof Set ? (Set<?>) objs : new HashSet<Object>( objs );
	}
}
