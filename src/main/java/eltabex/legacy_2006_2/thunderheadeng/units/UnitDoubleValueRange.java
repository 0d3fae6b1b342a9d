package eltabex.legacy_2006_2.thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.util.AbstractValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;

/**
 * Range of UnitDouble values (optional min/max, inclusive or not); values in other compatible
 * units are compared after conversion. Unchecked bounds are stored as null.
 */
public final class UnitDoubleValueRange extends AbstractValueRange<UnitDouble> implements Serializable
{
	static final long serialVersionUID = 1L;

	private UnitDoubleValueRange(UnitDouble min, UnitDouble max, boolean checkMin, boolean checkMax,
		boolean minInclusive, boolean maxInclusive)
	{
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}

	/**
	 * @return the range of values above min, given in unit u (or equal to it when inclusive)
	 */
	public static UnitDoubleValueRange createCheckedMin(double min, Unit u, boolean inclusive)
	{
		// There is no max: it stays null with checkMax false, so it is never compared.
		return new UnitDoubleValueRange(new UnitDouble(min, u), null, true, false, inclusive, false);
	}

	/**
	 * @return the range of values above min (or equal to it when inclusive)
	 */
	public static UnitDoubleValueRange createCheckedMin(UnitDouble min, boolean inclusive)
	{
		return new UnitDoubleValueRange(min, null, true, false, inclusive, false);
	}

	/**
	 * @return the range of plain doubles vr, read in unit u
	 */
	public static UnitDoubleValueRange createCheckedRange(DoubleValueRange vr, Unit u)
	{
		// Unchecked bounds stay null instead of being wrapped, so getMinValue or getMaxValue
		// returns null for them.
		return new UnitDoubleValueRange(
			vr.checksMin() ? new UnitDouble(vr.getMinValue(), u) : null,
			vr.checksMax() ? new UnitDouble(vr.getMaxValue(), u) : null,
			vr.checksMin(), vr.checksMax(), vr.isMinInclusive(), vr.isMaxInclusive());
	}

	/**
	 * @return this range as plain doubles in unit u
	 */
	public DoubleValueRange getDoubleRange(Unit u)
	{
		// Each bound is converted into u. A bound whose unit cannot convert to u throws from
		// getValue.
		if(checksMin() && checksMax())
			return DoubleValueRange.createCheckedMinAndMax(getMinValue().getValue(u),
				getMaxValue().getValue(u), isMinInclusive(), isMaxInclusive());
		if(checksMin())
			return DoubleValueRange.createCheckedMin(getMinValue().getValue(u), isMinInclusive());
		if(checksMax())
			return DoubleValueRange.createCheckedMax(getMaxValue().getValue(u), isMaxInclusive());
		return DoubleValueRange.createUncheckedRange();
	}

	@Override
	public String getDataType()
	{
		// Completes phrases from describeRange, e.g. "a floating-point number greater than 0".
		return "floating-point number";
	}

	@Override
	public String format(Object value)
	{
		// Uses UnitDouble.toString, so bounds are shown as the value followed by the unit.
		return String.valueOf(value);
	}

	/** The nearest value above an excluded min, in min's unit. */
	@Override
	protected UnitDouble clampMinUnincl(UnitDouble value)
	{
		UnitDouble min = getMinValue();
		// Example: an excluded min of 0 m clamps to Double.MIN_VALUE m. The result is always in
		// min's unit, whatever unit value has.
		return new UnitDouble(Math.nextUp(min.getValueNoUnit()), min.getUnit());
	}

	/** The nearest value below an excluded max, in max's unit. */
	@Override
	protected UnitDouble clampMaxUnincl(UnitDouble value)
	{
		UnitDouble max = getMaxValue();
		return new UnitDouble(Math.nextDown(max.getValueNoUnit()), max.getUnit());
	}
}
