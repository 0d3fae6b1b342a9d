// Stand-in for the maker's thunderheadeng library (not available): guiConstUnitDoubleField, a field
// for a UnitDouble in one fixed unit; the text is the bare number in that unit (the unit is shown
// by a label next to it).
package thunderheadeng.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * ValueField of a UnitDouble typed as a plain number in a fixed unit.
 */
public class guiConstUnitDoubleField extends ValueField<UnitDouble>
{
	private static final long serialVersionUID = -1062088526787771326L;

	private final Unit<?> d_unit;

	public guiConstUnitDoubleField(Unit<?> unit)
	{
		super(new NumberInUnit(unit), new UnitDouble(0.0, unit));
		d_unit = unit;
	}

	/** @return the unit the number is typed in */
	public Unit<?> getUnit()
	{
		return d_unit;
	}

	/** Bare numbers in one unit. */
	private static class NumberInUnit extends AFormat<UnitDouble>
	{
		private static final long serialVersionUID = 2207467130493874542L;

		private final Unit<?> d_unit;

		NumberInUnit(Unit<?> unit)
		{
			d_unit = unit;
		}

		@Override
		public UnitDouble fromNumber(double number)
		{
			return new UnitDouble(number, d_unit);
		}

		@Override
		protected UnitDouble parse(String s) throws ParseException
		{
			return new UnitDouble(Global.parseDouble(s), d_unit);
		}

		@Override
		protected String toString(UnitDouble val)
		{
			return Global.format(val.getValue(d_unit));
		}
	}
}
