// Stand-in for the maker's thunderheadeng library (not available): UnitDoubleFormat, text format of
// a UnitDouble in the current unit of a unit source, e.g. "1.5 m"; text without a unit is read in
// that unit.
package thunderheadeng.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Formats values in the unit of a unit source.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble>
{
	private static final long serialVersionUID = -4714104436022336354L;

	private final IUnitSrc d_unit;

	public UnitDoubleFormat(IUnitSrc unit)
	{
		d_unit = unit;
	}

	/** @return the source of the display unit */
	public IUnitSrc getUnitType()
	{
		return d_unit;
	}

	/** @return the number in the source's current unit */
	@Override
	public UnitDouble fromNumber(double number)
	{
		return new UnitDouble(number, d_unit.getUnit());
	}

	@Override
	protected UnitDouble parse(String s) throws ParseException
	{
		return Global.parseUnitDouble(s, d_unit.getUnit());
	}

	/** A value whose unit does not fit the source's unit is shown in its own unit. */
	@Override
	protected String toString(UnitDouble val)
	{
		Unit<?> u = d_unit.getUnit();
		if(u == null || !val.isCompatible(u))
			u = val.getUnit();
		return Global.format(val.getValue(u), u);
	}
}
