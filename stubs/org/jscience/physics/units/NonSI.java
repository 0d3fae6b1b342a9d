// Stand-in for the JScience 2 units API (org.jscience.physics.units), not served by any registry:
// the non-SI units the program uses, defined exactly from SI units.
package org.jscience.physics.units;

/**
 * Units outside the SI: imperial/US units, temperature scales, angles and others.
 */
public final class NonSI
{
	private NonSI() {}

	public static final Unit<?> PERCENT = Unit.standard(Unit.ONE.transform(Converter.ratio(1, 100), "%"));
	public static final Unit<?> DEGREE_ANGLE = Unit.standard(SI.RADIAN.transform(Converter.scale(Math.PI / 180), "°"));

	public static final Unit<?> FOOT = Unit.standard(SI.METER.transform(Converter.scale("0.3048"), "ft"));
	public static final Unit<?> INCH = Unit.standard(SI.METER.transform(Converter.scale("0.0254"), "in"));
	public static final Unit<?> YARD = Unit.standard(SI.METER.transform(Converter.scale("0.9144"), "yd"));
	public static final Unit<?> ANGSTROM = Unit.standard(SI.METER.transform(Converter.scale("1E-10"), "Å"));

	public static final Unit<?> POUND = Unit.standard(SI.KILOGRAM.transform(Converter.scale("0.45359237"), "lb"));
	public static final Unit<?> OUNCE = Unit.standard(POUND.transform(Converter.ratio(1, 16), "oz"));

	public static final Unit<?> MINUTE = Unit.standard(SI.SECOND.transform(Converter.ratio(60, 1), "min"));
	public static final Unit<?> HOUR = Unit.standard(SI.SECOND.transform(Converter.ratio(3600, 1), "h"));

	/** Degree Rankine: K = °R * 5/9. */
	public static final Unit<?> RANKINE = Unit.standard(SI.KELVIN.transform(Converter.ratio(5, 9), "°R"));
	/** Degree Fahrenheit: °R = °F + 459.67. */
	public static final Unit<?> FAHRENHEIT = Unit.standard(RANKINE.transform(Converter.offset("459.67"), "°F"));

	/** International Table British thermal unit. */
	public static final Unit<?> BTU = Unit.standard(SI.JOULE.transform(Converter.scale("1055.05585262"), "BTU"));
	public static final Unit<?> POUND_FORCE = Unit.standard(SI.NEWTON.transform(Converter.scale("4.4482216152605"), "lbf"));

	public static final Unit<?> ATMOSPHERE = Unit.standard(SI.PASCAL.transform(Converter.ratio(101325, 1), "atm"));
	public static final Unit<?> BAR = Unit.standard(SI.PASCAL.transform(Converter.ratio(100000, 1), "bar"));
	public static final Unit<?> MILLIMETER_OF_MERCURY = Unit.standard(SI.PASCAL.transform(Converter.scale("133.322"), "mmHg"));
	public static final Unit<?> INCH_OF_MERCURY = Unit.standard(SI.PASCAL.transform(Converter.scale("3386.388"), "inHg"));

	public static final Unit<?> LITER = Unit.standard(SI.METER.pow(3).transform(Converter.ratio(1, 1000), "L"));
	/** US liquid gallon, 231 in³. */
	public static final Unit<?> GALLON_LIQUID_US = Unit.standard(SI.METER.pow(3).transform(Converter.scale("0.003785411784"), "gal"));
}
