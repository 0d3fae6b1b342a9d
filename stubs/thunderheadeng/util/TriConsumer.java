// Stand-in for the maker's thunderheadeng library (not available): an action on three arguments.
package thunderheadeng.util;

/**
 * Action on three arguments, like java.util.function.BiConsumer.
 */
@FunctionalInterface
public interface TriConsumer<T1, T2, T3>
{
	public void accept( T1 t1, T2 t2, T3 t3 );
}
