// Stand-in for the maker's thunderheadeng library (not available): shared constant predicates and predicate combinators.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Predicate tools. alwaysTrue() and alwaysFalse() each return one shared instance, so callers may
 * test for them with ==.
 */
public class Predicates
{
	private static final Predicate<Object> ALWAYS_TRUE = new Predicate<Object>()
	{
		@Override
		public boolean test( Object o )
		{
			return true;
		}

		@Override
		public String toString()
		{
			return "alwaysTrue";
		}
	};

	private static final Predicate<Object> ALWAYS_FALSE = new Predicate<Object>()
	{
		@Override
		public boolean test( Object o )
		{
			return false;
		}

		@Override
		public String toString()
		{
			return "alwaysFalse";
		}
	};

	/** The shared predicate that accepts everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue()
	{
		return (Predicate<T>) ALWAYS_TRUE;
	}

	/** The shared predicate that rejects everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse()
	{
		return (Predicate<T>) ALWAYS_FALSE;
	}

	/** {@link #alwaysTrue()} or {@link #alwaysFalse()}. */
	public static <T> Predicate<T> always( boolean value )
	{
		return value ? alwaysTrue() : alwaysFalse();
	}

	/**
	 * Accepts what all preds accept. alwaysTrue members are dropped, and any alwaysFalse member
	 * makes the result alwaysFalse.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and( Predicate<? super T>... preds )
	{
		List<Predicate<? super T>> used = new ArrayList<Predicate<? super T>>( preds.length );
		for ( Predicate<? super T> pred : preds )
		{
			if ( pred == ALWAYS_FALSE )
				return alwaysFalse();
			if ( pred != ALWAYS_TRUE )
				used.add( pred );
		}
		if ( used.isEmpty() )
			return alwaysTrue();
		if ( used.size() == 1 )
			return (Predicate<T>) used.get( 0 );
		return o -> {
			for ( Predicate<? super T> pred : used )
				if ( !pred.test( o ) )
					return false;
			return true;
		};
	}

	/**
	 * Accepts what any of preds accepts. alwaysFalse members are dropped, and any alwaysTrue member
	 * makes the result alwaysTrue.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> or( Predicate<? super T>... preds )
	{
		List<Predicate<? super T>> used = new ArrayList<Predicate<? super T>>( preds.length );
		for ( Predicate<? super T> pred : preds )
		{
			if ( pred == ALWAYS_TRUE )
				return alwaysTrue();
			if ( pred != ALWAYS_FALSE )
				used.add( pred );
		}
		if ( used.isEmpty() )
			return alwaysFalse();
		if ( used.size() == 1 )
			return (Predicate<T>) used.get( 0 );
		return o -> {
			for ( Predicate<? super T> pred : used )
				if ( pred.test( o ) )
					return true;
			return false;
		};
	}
}
