// Stand-in for the JScience 2 units API (org.jscience.physics.units), not served by any registry:
// the SI units and prefixes the program uses.
package org.jscience.physics.units;

/**
 * SI base and derived units, and the decimal prefixes.
 */
public final class SI
{
	private SI() {}

	public static final Unit<?> METER = Unit.standard(Unit.base("m"));
	public static final Unit<?> KILOGRAM = Unit.standard(Unit.base("kg"));
	public static final Unit<?> SECOND = Unit.standard(Unit.base("s"));
	public static final Unit<?> KELVIN = Unit.standard(Unit.base("K"));
	public static final Unit<?> MOLE = Unit.standard(Unit.base("mol"));

	public static final Unit<?> GRAM = Unit.standard(KILOGRAM.transform(Converter.ratio(1, 1000), "g"));
	public static final Unit<?> RADIAN = Unit.standard(Unit.ONE.alternate("rad"));
	public static final Unit<?> NEWTON = Unit.standard(METER.multiply(KILOGRAM).divide(SECOND.pow(2)).alternate("N"));
	public static final Unit<?> JOULE = Unit.standard(NEWTON.multiply(METER).alternate("J"));
	public static final Unit<?> WATT = Unit.standard(JOULE.divide(SECOND).alternate("W"));
	public static final Unit<?> PASCAL = Unit.standard(NEWTON.divide(METER.pow(2)).alternate("Pa"));
	/** Degree Celsius: K = °C + 273.15. */
	public static final Unit<?> CELSIUS = Unit.standard(KELVIN.transform(Converter.offset("273.15"), "°C"));

	/** @return the unit times 1000, labelled k + symbol */
	public static <Q> Unit<Q> KILO(Unit<Q> unit)
	{
		return unit.transform(Converter.ratio(1000, 1), "k" + unit);
	}

	/** @return the unit divided by 100, labelled c + symbol */
	public static <Q> Unit<Q> CENTI(Unit<Q> unit)
	{
		return unit.transform(Converter.ratio(1, 100), "c" + unit);
	}

	/** @return the unit divided by 1000, labelled m + symbol */
	public static <Q> Unit<Q> MILLI(Unit<Q> unit)
	{
		return unit.transform(Converter.ratio(1, 1000), "m" + unit);
	}

	/** @return the unit divided by 1000000, labelled µ + symbol */
	public static <Q> Unit<Q> MICRO(Unit<Q> unit)
	{
		return unit.transform(Converter.ratio(1, 1000000), "µ" + unit);
	}
}
