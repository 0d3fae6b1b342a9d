// Stand-in for the maker's thunderheadeng library (not available): a holder for a value that may be null, so "set to null" differs from "no value" (e.g. inside an Optional).
package thunderheadeng.util;

import java.util.Objects;

/**
 * Holds one value, which may be null.
 */
public final class Nullable<T>
{
	public final T val;

	private Nullable( T val )
	{
		this.val = val;
	}

	public static <T> Nullable<T> of( T val )
	{
		return new Nullable<T>( val );
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof Nullable && Objects.equals( val, ((Nullable<?>) o).val );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( val );
	}

	@Override
	public String toString()
	{
		return "Nullable[" + val + "]";
	}
}
