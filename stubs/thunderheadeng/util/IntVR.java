// Stand-in for the maker's thunderheadeng library (not available): an immutable range of allowed integer values.
package thunderheadeng.util;

/**
 * Immutable range of Integer values; instances may be shared.
 */
public class IntVR extends ValueRange.Base<Integer>
{
	static final long serialVersionUID = 1L;

	/** Accepts every value. */
	public static final IntVR UNBOUNDED = new IntVR( 0, 0, false, false, false, false );

	private IntVR( int min, int max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive )
	{
		super( min, max, checkMin, checkMax, minInclusive, maxInclusive );
	}

	public static IntVR unbounded()
	{
		return UNBOUNDED;
	}

	/** Values above min (or equal to it when inclusive). */
	public static IntVR above( int min, boolean inclusive )
	{
		return new IntVR( min, 0, true, false, inclusive, false );
	}

	/** Values between min and max. */
	public static IntVR between( int min, int max, boolean minInclusive, boolean maxInclusive )
	{
		return new IntVR( min, max, true, true, minInclusive, maxInclusive );
	}

	@Override
	protected String format( Integer value )
	{
		return value.toString();
	}

	@Override
	protected Integer clampMinUnincl( Integer value )
	{
		return getMinValue() + 1;
	}

	@Override
	protected Integer clampMaxUnincl( Integer value )
	{
		return getMaxValue() - 1;
	}
}
