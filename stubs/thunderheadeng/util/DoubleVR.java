// Stand-in for the maker's thunderheadeng library (not available): an immutable range of allowed double values.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Immutable range of Double values; instances may be shared.
 */
public final class DoubleVR extends ValueRange.Base<Double>
{
	static final long serialVersionUID = 1L;

	/** Accepts every value. */
	public static final DoubleVR UNBOUNDED = new DoubleVR( 0.0, 0.0, false, false, false, false );

	private DoubleVR( double min, double max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive )
	{
		super( min, max, checkMin, checkMax, minInclusive, maxInclusive );
	}

	public static DoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	/** Values above min (or equal to it when inclusive). */
	public static DoubleVR above( double min, boolean minInclusive )
	{
		return new DoubleVR( min, 0.0, true, false, minInclusive, false );
	}

	/** Values between min and max. */
	public static DoubleVR between( double min, double max, boolean minInclusive, boolean maxInclusive )
	{
		return new DoubleVR( min, max, true, true, minInclusive, maxInclusive );
	}

	/** Up to 6 significant digits, without trailing zeros. */
	@Override
	protected String format( Double value )
	{
		if ( value.isNaN() || value.isInfinite() )
			return value.toString();
		return new BigDecimal( value ).round( new MathContext( 6 ) ).stripTrailingZeros().toPlainString();
	}

	/** Just above an excluded min; null when both ends are excluded at the same value (nothing allowed). */
	@Override
	protected Double clampMinUnincl( Double value )
	{
		if ( checksMax() && getMinValue().equals( getMaxValue() ) )
			return null;
		return getMinValue() + getClampOffset();
	}

	/** Just below an excluded max; null when both ends are excluded at the same value (nothing allowed). */
	@Override
	protected Double clampMaxUnincl( Double value )
	{
		if ( checksMin() && getMinValue().equals( getMaxValue() ) )
			return null;
		return getMaxValue() - getClampOffset();
	}

	/** A millionth of the width with both ends checked, else 0.01. */
	private double getClampOffset()
	{
		if ( checksMin() && checksMax() )
			return (getMaxValue() - getMinValue()) * 1e-6;
		return 0.01;
	}
}
