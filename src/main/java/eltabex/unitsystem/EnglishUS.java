/*
 * Maps integer unit ids to JScience units built mostly from feet, pounds, Rankine, BTU and inches,
 * and serves them through an instance override, a static lookup and a factory for unit-tagged
 * values. The map is filled once in a static initializer that runs before the shared instance
 * below is created. All three lookups read the same map, so an id that was never put there yields
 * null.
 */
package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

public class EnglishUS extends UnitSystem {
	
	/**
	 * Keyed by integer id; several ids hold equal units (for example 46, 47 and 48 all map to BTU
	 * per pound) as separate entries. Ids such as 14, 49 and 91 are never put, so lookups on them
	 * return null.
	 */
	private static final Map<Integer, Unit> s_unitMap = new HashMap<Integer, Unit>();
	static {
		// Square root of the foot-second product, taken with root(2) rather than a named unit.
		s_unitMap.put(3, NonSI.FOOT.multiply(SI.SECOND).root(2));
		s_unitMap.put(0, NonSI.FOOT);
		s_unitMap.put(1, NonSI.FAHRENHEIT);
		s_unitMap.put(2, SI.SECOND);
		s_unitMap.put(4, NonSI.POUND.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(5, NonSI.RANKINE.divide(NonSI.FOOT));
		s_unitMap.put(6, NonSI.FOOT.divide(SI.SECOND.pow(2)));
		s_unitMap.put(7, NonSI.INCH_OF_MERCURY);
		s_unitMap.put(8, NonSI.FOOT.divide(SI.SECOND));
		s_unitMap.put(9, NonSI.INCH);
		s_unitMap.put(10, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(11, NonSI.BTU.divide(NonSI.POUND).divide(NonSI.RANKINE));
		s_unitMap.put(13, NonSI.FOOT.pow(-1));
		s_unitMap.put(15, NonSI.BTU.divide(SI.MOLE));
		s_unitMap.put(16, NonSI.FOOT);
		s_unitMap.put(17, SI.GRAM.divide(SI.MOLE));
		// Dimensionless unit given its own symbol through alternate, so it is kept apart from
		// plain Unit.ONE as used for ids 28 and 85.
		s_unitMap.put(18, Unit.ONE.alternate("lb/lb"));
		s_unitMap.put(27, NonSI.FOOT.pow(2).divide(SI.SECOND));
		s_unitMap.put(19, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.multiply(NonSI.RANKINE)));
		s_unitMap.put(20, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(21, NonSI.FOOT.pow(2).divide(NonSI.POUND.multiply(SI.SECOND)));
		s_unitMap.put(88, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT));
		s_unitMap.put(22, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(25, NonSI.BTU.divide(SI.SECOND).divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(23, NonSI.POUND.divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(24, NonSI.FOOT.pow(3).divide(NonSI.MINUTE));
		s_unitMap.put(26, Unit.ONE.alternate("lb/lb"));
		s_unitMap.put(28, Unit.ONE);
		s_unitMap.put(31, NonSI.PERCENT.divide(NonSI.FOOT));
		// The label call makes this unit display as "1/ft"; id 63 builds the same ratio without a
		// label.
		s_unitMap.put(34, Unit.ONE.divide(NonSI.FOOT).label("1/ft"));
		s_unitMap.put(30, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE));
		s_unitMap.put(32, Unit.ONE.alternate("mol/mol"));
		s_unitMap.put(12, NonSI.POUND_FORCE.divide(NonSI.INCH.pow(2)).label("psi")); //use psi convention
		s_unitMap.put(29, NonSI.DEGREE_ANGLE);
		s_unitMap.put(33, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(35, SI.SECOND.pow(-1));
		s_unitMap.put(36, NonSI.FOOT.divide(SI.SECOND).pow(2));
		s_unitMap.put(37, NonSI.BTU.divide(NonSI.HOUR));
		s_unitMap.put(38, NonSI.POUND.divide(SI.SECOND));
		s_unitMap.put(39, NonSI.BAR);
		s_unitMap.put(40, NonSI.OUNCE.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(41, NonSI.POUND.divide(NonSI.FOOT).divide(SI.SECOND));
		s_unitMap.put(42, NonSI.ANGSTROM);
		s_unitMap.put(43, SI.KELVIN);
		s_unitMap.put(44, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(45, NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
		s_unitMap.put(46, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(47, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(48, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(50, SI.SECOND.pow(-1).label("1/s"));
		// Built on SI metres, unlike the foot-based ids around it.
		s_unitMap.put(51, SI.METER.pow(-1).label("1/m"));
		s_unitMap.put(52, NonSI.FOOT.pow(2).divide(NonSI.POUND));
		s_unitMap.put(53, Unit.ONE.divide(SI.SECOND));
		s_unitMap.put(54, NonSI.BTU.divide(SI.KILO(SI.MOLE)));
		// Dimensionless alternate named through Intl, so its symbol follows the active language,
		// then divided by cubic feet.
		s_unitMap.put(55, Unit.ONE.alternate(Intl.intl("Particles")).divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(56, NonSI.FOOT.pow(3));
		s_unitMap.put(57, NonSI.PERCENT.divide(NonSI.FOOT));
		// Gallons per minute divided by the square root of pounds-force per square inch, with the
		// pressure part built as at id 12 but without the psi label.
		s_unitMap.put(58, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE).divide(NonSI.POUND_FORCE.divide(NonSI.INCH.pow(2)).root(2)));
		s_unitMap.put(59, NonSI.ATMOSPHERE);
		s_unitMap.put(60, NonSI.FOOT.divide(SI.SECOND).root(2));
		s_unitMap.put(61, NonSI.INCH);
		s_unitMap.put(62, NonSI.BTU.divide(NonSI.FOOT.pow(3)));
		s_unitMap.put(63, Unit.ONE.divide(NonSI.FOOT));
		s_unitMap.put(64, NonSI.PERCENT);
		s_unitMap.put(65, NonSI.BTU.divide(NonSI.POUND));
		s_unitMap.put(66, NonSI.POUND.multiply(NonSI.FOOT.pow(2)));
		s_unitMap.put(67, NonSI.POUND_FORCE);
		s_unitMap.put(68, NonSI.INCH.pow(2));
		s_unitMap.put(69, NonSI.POUND_FORCE.divide(NonSI.FOOT.divide(SI.SECOND)));
		s_unitMap.put(70, Unit.ONE.alternate("rps"));
		s_unitMap.put(71, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(72, Unit.ONE.alternate("pers").divide(SI.SECOND));
		// The alternate symbol is an HTML string so Swing labels can render the superscripts.
		s_unitMap.put(73, Unit.ONE.divide(SI.SECOND).alternate("<html>ft<sup>2</sup>/(sft<sup>2</sup>)</html>"));
		s_unitMap.put(74, NonSI.RANKINE.divide(NonSI.MINUTE));
		s_unitMap.put(75, NonSI.POUND.divide(NonSI.FOOT));
		s_unitMap.put(76, NonSI.POUND.divide(SI.SECOND));
		s_unitMap.put(77, NonSI.POUND);
		s_unitMap.put(78, NonSI.BTU.divide(SI.SECOND));
		s_unitMap.put(79, NonSI.FOOT.pow(2));
		s_unitMap.put(80, NonSI.PERCENT);
		s_unitMap.put(82, Unit.ONE.alternate("ppm"));
		s_unitMap.put(83, NonSI.POUND.divide(NonSI.FOOT.pow(2)));
		s_unitMap.put(84, NonSI.PERCENT);
		s_unitMap.put(85, Unit.ONE);
		s_unitMap.put(81, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)).divide(NonSI.RANKINE));
		s_unitMap.put(86, NonSI.BTU.divide(SI.MOLE));
		// Uses alias rather than alternate, attaching an HTML symbol to the dimensionless unit.
		s_unitMap.put(87, Unit.ONE.alias("<html>ft<sup>3</sup>/ft<sup>3</sup></html>"));
		s_unitMap.put(89, NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.POUND));
		s_unitMap.put(90, NonSI.INCH);
		s_unitMap.put(92, NonSI.BAR.divide(NonSI.FOOT));
		s_unitMap.put(93, NonSI.RANKINE);
		s_unitMap.put(94, NonSI.BTU.divide(SI.SECOND));
	}
	
	/**
	 * Declared after the static block, so by the time this instance is created the map is already
	 * filled.
	 */
	private static final EnglishUS s_fdsSystem = new EnglishUS();
	
	public EnglishUS() {
		super(Intl.intl("English"));
	}
	
	/**
	 * Returns the one shared instance; the public constructor still allows more instances, and
	 * they all read the same static map.
	 */
	public static EnglishUS getInstance() { return s_fdsSystem; }
	
	@Override
	public Unit getUnit(int id) {
		// Same lookup as the static unit method; returns null for any id not put in the static
		// block.
		return s_unitMap.get(id);
	}
	
	public static Unit unit(int id) {
		return s_unitMap.get(id);
	}
	
	/**
	 * Pairs a value with the unit for id; for example newud(2.5, 0) gives 2.5 in NonSI.FOOT, and
	 * an id absent from the map passes a null unit to UnitDouble.
	 */
	public static UnitDouble newud(double val, int id) {
		return new UnitDouble(val, unit(id));
	}
	
}
