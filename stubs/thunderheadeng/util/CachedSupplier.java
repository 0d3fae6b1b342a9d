// Stand-in for the maker's thunderheadeng library (not available): a supplier that computes its value once, on first use, and then returns it again.
package thunderheadeng.util;

import java.util.function.Supplier;

/**
 * Calls the wrapped supplier on the first get only and returns that value afterwards.
 */
public class CachedSupplier<T> implements Supplier<T>
{
	private Supplier<? extends T> d_source;
	private T d_value;

	public CachedSupplier( Supplier<? extends T> source )
	{
		d_source = source;
	}

	@Override
	public T get()
	{
		if ( d_source != null )
		{
			d_value = d_source.get();
			// Dropping the source marks the value as computed and frees what it holds.
			d_source = null;
		}
		return d_value;
	}
}
