/*
 * Builds one fixed table that maps the integer unit-type ids declared in UnitSystem to JScience
 * Unit objects for the SI system, and answers lookups against it. The static initializer fills the
 * map first and creates the shared instance last, so getInstance never hands out an object whose
 * table is still incomplete. The instance method getUnit, the static unit and newud all read that
 * same static map, and newud pairs a raw double with the looked-up unit in a UnitDouble. The
 * constructor is public, so other instances can exist, but every one of them consults the same
 * static table.
 */
package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * Unit system class for the fds unit system
 * <p>
 * Singleton class.  Use getInstance() to access
 */
public class SIUS extends UnitSystem
{
    // hashmap that stores all units associated with this unitsystem
    private static final Map<Integer,Unit> s_unitMap = new HashMap<Integer,Unit>();

    // singleton instance
    private static final SIUS s_fdsSystem;

    /**
     * Runs after the field initializers above, in textual order, so s_unitMap already exists when
     * these puts execute. Keys are the int ids autoboxed to Integer, and because HashMap.put
     * overwrites, a repeated key would silently replace the earlier unit.
     */
    static
    {
        s_unitMap.put(LENGTH,SI.METER);
        // Ordinary temperatures use Celsius, while ABSOLUTE_TEMPERATURE and LJ_EPSILONK below use
        // kelvin, and per-degree types such as LAPSE_RATE and SPEC_HEAT divide by kelvin.
        s_unitMap.put(TEMP,SI.CELSIUS);
        s_unitMap.put(TIME,SI.SECOND);
        s_unitMap.put(AMBIENT_PRESSURE,SI.PASCAL);
        s_unitMap.put(PIPE_PRESSURE,NonSI.BAR);
        s_unitMap.put(ANGLE,NonSI.DEGREE_ANGLE);

        // Square root of m·s, built with root(2); the label replaces the derived symbol with HTML
        // markup for the root form, so any text built from this unit's symbol carries that markup.
        s_unitMap.put(RTI,SI.METER.multiply(SI.SECOND).root(2).label("<html>&#8730(m&#183s)</html>"));
        s_unitMap.put(DENSITY,SI.KILOGRAM.divide(SI.METER.pow(3)));
        s_unitMap.put(LAPSE_RATE,SI.KELVIN.divide(SI.METER));
        s_unitMap.put(ACCEL,SI.METER.divide(SI.SECOND.pow(2)));
        s_unitMap.put(VELOCITY,SI.METER.divide(SI.SECOND));
        s_unitMap.put(SMALL_LENGTH,SI.MILLI(SI.METER));
        s_unitMap.put(SPEC_ENERGY,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM));
        s_unitMap.put(SPEC_HEAT,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM).divide(SI.KELVIN));
        s_unitMap.put(ABSORPTION_COEFFICIENT,SI.METER.pow(-1));
        s_unitMap.put(ENERGY_PER_MOL,(SI.KILO(SI.JOULE)).divide(SI.KILO(SI.MOLE)));
        s_unitMap.put(VISIBILITY,SI.METER);
        s_unitMap.put(MOLECULAR_WEIGHT,SI.GRAM.divide(SI.MOLE));
        // Dimensionless quantities get an alternate unit on Unit.ONE so they display a symbol such
        // as kg/kg, ppm or mol/mol, while UNITLESS below stays plain ONE with no symbol.
        s_unitMap.put(MASS_FRACTION,Unit.ONE.alternate("kg/kg"));
        s_unitMap.put(DIFFUSION,SI.METER.pow(2).divide(SI.SECOND));
        s_unitMap.put(CONDUCTIVITY,SI.WATT.divide(SI.METER).divide(SI.KELVIN));
        s_unitMap.put(CONVECTION,SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN));
        s_unitMap.put(BURNING_RATE,(SI.KILOGRAM.divide(SI.METER.pow(2))).divide(SI.SECOND));
        s_unitMap.put(EXTINGUISHING_COEFFICIENT,SI.METER.pow(2).divide(SI.KILOGRAM.multiply(SI.SECOND)));
        s_unitMap.put(HRRPUL,(SI.KILO(SI.WATT)).divide(SI.METER));
        s_unitMap.put(HRRPUA,(SI.KILO(SI.WATT)).divide(SI.METER.pow(2)));
        s_unitMap.put(HRRPUV,(SI.KILO(SI.WATT)).divide(SI.METER.pow(3)));
        s_unitMap.put(SURFACE_DENSITY,(SI.KILOGRAM.divide(SI.METER.pow(2))));
        s_unitMap.put(VOLUME_FLUX,SI.METER.pow(3).divide(SI.SECOND));
        s_unitMap.put(MIXTURE_FRACTION,Unit.ONE.alternate("kg/kg"));
        s_unitMap.put(UNITLESS,Unit.ONE);
        s_unitMap.put(OBSCURATION,NonSI.PERCENT.divide(SI.METER));
        s_unitMap.put(KAPPA0,Unit.ONE.divide(SI.METER).label("1/m"));
        s_unitMap.put(VOLUME_FLOW_RATE,(NonSI.LITER.divide(NonSI.MINUTE)));
        s_unitMap.put(CONCENTRATION,Unit.ONE.alternate("mol/mol"));
        s_unitMap.put(HEAT_FLUX,SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
        s_unitMap.put(DIVERGENCE,(SI.SECOND.pow(-1)));
        // pow applies to the whole quotient, giving (m/s)², which is m²/s², not the m/s² used for
        // ACCEL.
        s_unitMap.put(H,SI.METER.divide(SI.SECOND).pow(2));
        s_unitMap.put(HEAT,SI.KILO(SI.WATT));
        s_unitMap.put(MASS_FLOW_RATE,SI.KILOGRAM.divide(SI.SECOND));
        s_unitMap.put(PRESSURE,SI.PASCAL);
        s_unitMap.put(SOOT_DENSITY,((SI.MILLI(SI.GRAM)).divide(SI.METER.pow(3))));
        s_unitMap.put(VISCOSITY,SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND));
        s_unitMap.put(LJ_SIGMA,NonSI.ANGSTROM);
        s_unitMap.put(LJ_EPSILONK,SI.KELVIN);
        s_unitMap.put(MLRPUA,(SI.KILOGRAM.divide(SI.METER.pow(2))).divide(SI.SECOND));
        s_unitMap.put(MASS_FLUX,((SI.KILOGRAM.divide(SI.METER.pow(2))).divide(SI.SECOND)));
        s_unitMap.put(HEAT_OF_VAPORIZATION,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM));
        s_unitMap.put(HEAT_OF_REACTION,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM));
        s_unitMap.put(HEAT_OF_COMBUSTION,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM));
        s_unitMap.put(REAC_PRE_EXP_FACTOR,(SI.SECOND.pow(-1)).label("1/s"));
        s_unitMap.put(EXTINCTION_COEFFICIENT,SI.METER.pow(-1).label("1/m"));
        s_unitMap.put(MASS_EXTINCTION_COEFFICIENT,SI.METER.pow(2).divide(SI.KILOGRAM));
        s_unitMap.put(REAC_REF_RATE,Unit.ONE.divide(SI.SECOND));
        s_unitMap.put(ACTIVATION_ENERGY,(SI.KILO(SI.JOULE)).divide(SI.KILO(SI.MOLE)));
        // Particle count has no SI base unit, so an alternate unit on ONE, with the symbol
        // returned by Intl.intl("Particles"), is divided by m³.
        s_unitMap.put(DROPLET_DENSITY,Unit.ONE.alternate(Intl.intl("Particles")).divide(SI.METER.pow(3)));
        s_unitMap.put(VOLUME,SI.METER.pow(3));
        s_unitMap.put(ASPIRATION,NonSI.PERCENT.divide(SI.METER));
        // Litres per minute divided by the square root of an atmosphere; a stored value of 80
        // therefore reads as 80 (L/min)/√atm.
        s_unitMap.put(K_FACTOR,(NonSI.LITER.divide(NonSI.MINUTE)).divide(NonSI.ATMOSPHERE.root(2)));
        s_unitMap.put(OPERATING_PRESSURE,NonSI.ATMOSPHERE);
        s_unitMap.put(C_FACTOR,(SI.METER.divide(SI.SECOND)).root(2).label("<html>&#8730(m/s)</html>"));
        s_unitMap.put(PART_DIAM_UNIT,SI.MICRO(SI.METER));
        s_unitMap.put(ENTHALPY,(SI.KILO(SI.JOULE)).divide(SI.METER.pow(3)));
        s_unitMap.put(OPTICAL_DENSITY,Unit.ONE.divide(SI.METER));
        s_unitMap.put(RELATIVE_HUMIDITY,NonSI.PERCENT);
        s_unitMap.put(SPECIFIC_ENTHALPY,(SI.KILO(SI.JOULE)).divide(SI.KILOGRAM));
        s_unitMap.put(MOMENT_OF_INERTIA,SI.KILOGRAM.multiply(SI.METER.pow(2)));
        s_unitMap.put(FORCE,SI.NEWTON);
        // CENTI is applied before pow, so this is (cm)², equal to 1e-4 m², rather than a centi
        // prefix on m².
        s_unitMap.put(SMALL_AREA,SI.CENTI(SI.METER).pow(2));
        s_unitMap.put(RADIAL_DAMPING_FORCE_COEFFICIENT,SI.NEWTON.divide(SI.METER.divide(SI.SECOND)));
        s_unitMap.put(ROTATIONS_PER_SECOND,Unit.ONE.alternate("rps"));
        s_unitMap.put(AGENT_DENSITY,Unit.ONE.alternate("pers").divide(SI.METER.pow(2)));
        s_unitMap.put(AGENT_INSERT_RATE,Unit.ONE.alternate("pers").divide(SI.SECOND));
        // The dimension is 1/s, but the alternate symbol shows HTML markup for an area per time
        // per area instead of the derived 1/s symbol.
        s_unitMap.put(VAPOR_FLUX,Unit.ONE.divide(SI.SECOND).alternate("<html>m<sup>2</sup>/(sm<sup>2</sup>)</html>"));
        s_unitMap.put(HEATING_RATE,SI.KELVIN.divide(NonSI.MINUTE));
        s_unitMap.put(MASS_PER_LENGTH,SI.KILOGRAM.divide(SI.METER));
        s_unitMap.put(MASS_PER_TIME,SI.KILOGRAM.divide(SI.SECOND));
        s_unitMap.put(MASS,SI.KILOGRAM);
        s_unitMap.put(HEAT_EXCHANGE_RATE,(SI.KILO(SI.JOULE)).divide(SI.SECOND));
        s_unitMap.put(AREA,SI.METER.pow(2));
        s_unitMap.put(TOTAL_OBSCURATION,NonSI.PERCENT);
        s_unitMap.put(PARTS_PER_MILLION,Unit.ONE.alternate("ppm"));
        s_unitMap.put(SURFACE_DEPOSITION,SI.KILOGRAM.divide(SI.METER.pow(2)));
        s_unitMap.put(PERCENT,NonSI.PERCENT);
        s_unitMap.put(HVAC_LOSS,Unit.ONE);
        s_unitMap.put(ENTHALPY_OF_FORMATION,(SI.KILO(SI.JOULE)).divide(SI.MOLE));
        s_unitMap.put(VOLUME_FRACTION,Unit.ONE.alias("<html>m<sup>3</sup>/m<sup>3</sup></html>"));
        s_unitMap.put(NORMALIZED_HEATING_RATE,SI.WATT.divide(SI.GRAM));
        s_unitMap.put(MICRO_LENGTH,SI.MICRO(SI.METER));
        s_unitMap.put(PRESSURE_DROP,SI.PASCAL.divide(SI.METER));
        s_unitMap.put(ABSOLUTE_TEMPERATURE,SI.KELVIN);
        s_unitMap.put(ENTHALPY_FLOW,SI.KILO(SI.WATT));

        // Created after the last put, so the instance exists only once the table is complete;
        // being static final, it is assigned exactly once during class initialization.
        s_fdsSystem = new SIUS();
    }

    /**
     * Constructor
     */
    public SIUS()
    {
        // The name comes from Intl.intl and is stored by UnitSystem as the system name; the unit
        // table is static and is not touched here.
        super(Intl.intl("SI"));
    }

    public static SIUS getInstance()
    {
        // Returns the instance built in the static block; class initialization finishes before any
        // static method runs, so the result is non-null.
        return s_fdsSystem;
    }

    /**
     * Gets the unit associated with the given unit type <code>Unit</code>
     */
    public Unit getUnit(int type)
    {
        // Looks up the shared static table; a type with no entry, such as getUndefinedUnit() (-1)
        // or an unused id like 14, returns null.
        return s_unitMap.get(type);
    }

    public static Unit unit(final int type)
    {
        // Same lookup as getUnit, for callers that have no instance at hand.
        return s_unitMap.get(type);
    }

    public static UnitDouble newud(final double val,final int id)
    {
        // Pairs val with unit(id); for example, newud(2.5, LENGTH) gives 2.5 with metres, and an
        // id with no entry passes null as the unit.
        return new UnitDouble(val, unit(id));
    }
}
