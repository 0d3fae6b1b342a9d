// Stand-in for the maker's thunderheadeng library (not available): UnitDoubleVR, an immutable
// range of allowed UnitDouble values (optional min/max, inclusive or not).
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ValueRange;

/**
 * Immutable range of UnitDoubles; values in other compatible units are compared after conversion.
 */
public final class UnitDoubleVR extends ValueRange.Base<UnitDouble>
{
	static final long serialVersionUID = 1L;

	/** Accepts every value. */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR( null, null, false, false, false, false );

	private UnitDoubleVR( UnitDouble min, UnitDouble max, boolean checkMin, boolean checkMax,
		boolean minInclusive, boolean maxInclusive )
	{
		super( min, max, checkMin, checkMax, minInclusive, maxInclusive );
	}

	/** Values above min (or equal to it when inclusive). */
	public static UnitDoubleVR above( UnitDouble min, boolean minInclusive )
	{
		return new UnitDoubleVR( min, null, true, false, minInclusive, false );
	}

	/** Values above min, in unit u (or equal to it when inclusive). */
	public static UnitDoubleVR above( double min, Unit u, boolean minInclusive )
	{
		return above( new UnitDouble( min, u ), minInclusive );
	}

	/** Values between min and max, in unit u. */
	public static UnitDoubleVR between( double min, double max, Unit u,
		boolean minInclusive, boolean maxInclusive )
	{
		return new UnitDoubleVR( new UnitDouble( min, u ), new UnitDouble( max, u ), true, true,
			minInclusive, maxInclusive );
	}

	/**
	 * @return the range of plain doubles vr, read in unit u
	 */
	public static UnitDoubleVR from( ValueRange<Double> vr, Unit u )
	{
		return new UnitDoubleVR(
			vr.checksMin() ? new UnitDouble( vr.getMinValue(), u ) : null,
			vr.checksMax() ? new UnitDouble( vr.getMaxValue(), u ) : null,
			vr.checksMin(), vr.checksMax(), vr.isMinInclusive(), vr.isMaxInclusive());
	}

	/**
	 * @return this range as plain doubles in unit u
	 */
	public DoubleVR getDoubleRange( Unit u )
	{
		// Only min-bounded and two-sided ranges can be built (there is no max-only factory).
		if( checksMin() && checksMax())
			return DoubleVR.between( getMinValue().getValue( u ), getMaxValue().getValue( u ),
				isMinInclusive(), isMaxInclusive());
		if( checksMin())
			return DoubleVR.above( getMinValue().getValue( u ), isMinInclusive());
		return DoubleVR.UNBOUNDED;
	}

	@Override
	protected String format( UnitDouble value )
	{
		return value.toString();
	}

	/** The nearest value above an excluded min, in min's unit. */
	@Override
	protected UnitDouble clampMinUnincl( UnitDouble value )
	{
		UnitDouble min = getMinValue();
		return new UnitDouble( Math.nextUp( min.getValueNoUnit()), min.getUnit());
	}

	/** The nearest value below an excluded max, in max's unit. */
	@Override
	protected UnitDouble clampMaxUnincl( UnitDouble value )
	{
		UnitDouble max = getMaxValue();
		return new UnitDouble( Math.nextDown( max.getValueNoUnit()), max.getUnit());
	}
}
