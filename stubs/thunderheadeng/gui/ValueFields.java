// Stand-in for the maker's thunderheadeng library (not available): ValueFields, makes the
// ValueFields of the program's dialogs: UnitDouble fields shown in the unit of a unit source,
// double fields and integer fields, each with an optional initial value and range.
package thunderheadeng.gui;

import java.text.ParseException;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.ValueRange;

/**
 * Factory of ValueFields. A UnitDouble field without a unit source shows the unit of its value.
 */
public class ValueFields
{
	// --- UnitDouble fields ------------------------------------------------------------------

	public static ValueField<UnitDouble> udFld(IUnitSrc src)
	{
		return udFld(new UnitDouble(0.0, src.getUnit()), src);
	}

	public static ValueField<UnitDouble> udFld(IUnitSrc src, ValueRange<UnitDouble> range)
	{
		return udFld(range.clampValue(new UnitDouble(0.0, src.getUnit())), range, src);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc src)
	{
		return new ValueField<UnitDouble>(new UnitDoubleFormat(src), value);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, ValueRange<UnitDouble> range, IUnitSrc src)
	{
		ValueField<UnitDouble> fld = udFld(value, src);
		fld.setFilter(range);
		return fld;
	}

	/** @param filter accepted values; its toString tells the user what is accepted */
	public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<? super UnitDouble> filter, IUnitSrc src)
	{
		ValueField<UnitDouble> fld = udFld(value, src);
		fld.setFilter(filter);
		return fld;
	}

	public static ValueField<UnitDouble> udFld(double value, Unit<?> unit)
	{
		return udFld(value, unit, fixedUnit(unit));
	}

	public static ValueField<UnitDouble> udFld(double value, Unit<?> unit, IUnitSrc src)
	{
		return udFld(new UnitDouble(value, unit), src);
	}

	public static ValueField<UnitDouble> udFld(ValueRange<Double> range, Unit<?> unit)
	{
		return udFld(range, unit, fixedUnit(unit));
	}

	public static ValueField<UnitDouble> udFld(ValueRange<Double> range, Unit<?> unit, IUnitSrc src)
	{
		return udFld(range.clampValue(0.0), range, unit, src);
	}

	public static ValueField<UnitDouble> udFld(double value, ValueRange<Double> range, Unit<?> unit, IUnitSrc src)
	{
		return udFld(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit), src);
	}

	/** Shows the field's value in the unit of another source from now on. */
	public static void setUnitSource(ValueField<UnitDouble> fld, IUnitSrc src)
	{
		UnitDouble value = fld.getValue();
		fld.setFormat(new UnitDoubleFormat(src));
		if(value != null && !value.isCompatible(src.getUnit()))
			fld.setValue(value.reinterpret(src.getUnit()));
	}

	private static IUnitSrc fixedUnit(Unit<?> unit)
	{
		return () -> unit;
	}

	// --- double fields ----------------------------------------------------------------------

	public static ValueField<Double> doubleFld()
	{
		return doubleFld(0.0);
	}

	public static ValueField<Double> doubleFld(double value)
	{
		return new ValueField<Double>(new DoubleFormat(), value);
	}

	public static ValueField<Double> doubleFld(ValueRange<Double> range)
	{
		return doubleFld(range.clampValue(0.0), range);
	}

	public static ValueField<Double> doubleFld(double value, ValueRange<Double> range)
	{
		ValueField<Double> fld = doubleFld(value);
		fld.setFilter(range);
		return fld;
	}

	// --- integer fields ---------------------------------------------------------------------

	public static ValueField<Integer> intFld()
	{
		return intFld(0);
	}

	public static ValueField<Integer> intFld(int value)
	{
		return new ValueField<Integer>(new IntFormat(), value);
	}

	public static ValueField<Integer> intFld(ValueRange<Integer> range)
	{
		return intFld(range.clampValue(0), range);
	}

	public static ValueField<Integer> intFld(int value, ValueRange<Integer> range)
	{
		ValueField<Integer> fld = intFld(value);
		fld.setFilter(range);
		return fld;
	}

	/** @return the field's format (e.g. to alias texts to special values) */
	public static <T> AFormat<T> getFormat(ValueField<T> fld)
	{
		return fld.getFormat();
	}

	/** Numbers as Global formats and parses them. */
	private static class DoubleFormat extends AFormat<Double>
	{
		private static final long serialVersionUID = 5593640642175619494L;

		@Override
		public Double fromNumber(double number)
		{
			return number;
		}

		@Override
		protected Double parse(String s) throws ParseException
		{
			return Global.parseDouble(s);
		}

		@Override
		protected String toString(Double val)
		{
			return Global.format(val.doubleValue());
		}
	}

	/** Whole numbers. */
	private static class IntFormat extends AFormat<Integer>
	{
		private static final long serialVersionUID = -2603563306592283934L;

		@Override
		public Integer fromNumber(double number)
		{
			return (int) Math.round(number);
		}

		@Override
		protected Integer parse(String s) throws ParseException
		{
			try
			{
				return Integer.valueOf(s);
			}
			catch(NumberFormatException e)
			{
				throw new ParseException(String.format("Not a whole number: %s", s), 0);
			}
		}

		@Override
		protected String toString(Integer val)
		{
			return val.toString();
		}
	}
}
