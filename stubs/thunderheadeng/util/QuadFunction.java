// Stand-in for the maker's thunderheadeng library (not available): a function of four arguments.
package thunderheadeng.util;

/**
 * Function of four arguments, like java.util.function.BiFunction.
 */
@FunctionalInterface
public interface QuadFunction<T1, T2, T3, T4, R>
{
	public R apply( T1 t1, T2 t2, T3 t3, T4 t4 );
}
