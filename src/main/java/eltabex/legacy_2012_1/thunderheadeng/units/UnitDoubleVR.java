package eltabex.legacy_2012_1.thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.util.AbstractValueRange;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;

/**
 * A range of allowed UnitDouble values (optional min/max, inclusive or not); values in other
 * compatible units are compared after conversion.
 */
public final class UnitDoubleVR extends AbstractValueRange<UnitDouble> implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared: every unbounded() call returns this one instance.
	 */
	private static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, false, false, false, false);

	private UnitDoubleVR(UnitDouble min, UnitDouble max, boolean checkMin, boolean checkMax,
		boolean minInclusive, boolean maxInclusive)
	{
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}

	/** Accepts every value. */
	public static UnitDoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	/** Values above min, in unit u (or equal to it when inclusive). */
	public static UnitDoubleVR above(double min, Unit u, boolean minInclusive)
	{
		return new UnitDoubleVR(new UnitDouble(min, u), null, true, false, minInclusive, false);
	}

	/**
	 * @return the range of plain doubles vr, read in unit u
	 */
	public static UnitDoubleVR from(ValueRange<Double> vr, Unit u)
	{
		// A bound that is not checked is kept as null; the limits take unit u.
		return new UnitDoubleVR(
			vr.checksMin() ? new UnitDouble(vr.getMinValue(), u) : null,
			vr.checksMax() ? new UnitDouble(vr.getMaxValue(), u) : null,
			vr.checksMin(), vr.checksMax(), vr.isMinInclusive(), vr.isMaxInclusive());
	}

	@Override
	public String format(Object value)
	{
		// A null value is shown as "null".
		return String.valueOf(value);
	}

	/** The nearest value above an excluded min, in min's unit. */
	@Override
	protected UnitDouble clampMinUnincl(UnitDouble value)
	{
		UnitDouble min = getMinValue();
		// The next double up from the raw number: an excluded min of 1.0 clamps to
		// 1.0000000000000002 in min's unit.
		return new UnitDouble(Math.nextUp(min.getValueNoUnit()), min.getUnit());
	}

	/** The nearest value below an excluded max, in max's unit. */
	@Override
	protected UnitDouble clampMaxUnincl(UnitDouble value)
	{
		UnitDouble max = getMaxValue();
		// The next double down from the raw number: an excluded max of 1.0 clamps to
		// 0.9999999999999999 in max's unit.
		return new UnitDouble(Math.nextDown(max.getValueNoUnit()), max.getUnit());
	}
}
