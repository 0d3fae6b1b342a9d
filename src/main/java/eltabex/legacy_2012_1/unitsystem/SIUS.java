/*
 * Maps every unit-type constant declared in UnitSystem to a JScience Unit, mostly metric ones such
 * as metres, kilograms, kilojoules and Celsius. A single static HashMap is filled once when the
 * class is initialised. The instance method getUnit, the static helper unit and the factory newud
 * all read that map. getInstance returns one shared instance, created after the map is filled.
 * Every constant UnitSystem declares, CONVECTION included, has an entry here; numbers no constant
 * uses, such as 14 or 49, yield null.
 */
package eltabex.legacy_2012_1.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Not every unit is coherent SI. PIPE_PRESSURE and OPERATING_PRESSURE use atmospheres while
 * AMBIENT_PRESSURE and PRESSURE use pascals, and VOLUME_FLOW_RATE is litres per minute.
 * SMALL_LENGTH is millimetres while PART_DIAM_UNIT is micrometres, so the same number differs by
 * 1000 between them. HEAT is kW and HEAT_EXCHANGE_RATE is kJ/s, which are equal in size.
 */
public class SIUS extends UnitSystem {
   /**
    * Keyed by the UnitSystem constants, autoboxed to Integer, and filled once by the static block
    * below. Several types share Unit.ONE, so a Unit alone doesn't identify its type. ATM_GRAD is
    * kelvin per metre, and kelvin has no zero offset, so a gradient converts by scale alone.
    * K_FACTOR is L/min per square root of atmosphere, so multiplying it by the root of a pressure
    * in atm leaves L/min: a K of 80 at 4 atm gives 80 × 2 = 160 L/min.
    */
   private static final Map<Integer, Unit> s_unitMap = new HashMap<Integer, Unit>();
   static {
// metres
 /* 0 */  s_unitMap.put(LENGTH,           SI.METER);
// deg Celsius
 /* 1 */  s_unitMap.put(TEMP,             SI.CELSIUS);
// sec
 /* 2 */  s_unitMap.put(TIME,             SI.SECOND);
// Pascal
 /* 7 */  s_unitMap.put(AMBIENT_PRESSURE, SI.PASCAL);
// atmosphere
 /*12 */  s_unitMap.put(PIPE_PRESSURE,    NonSI.ATMOSPHERE);
// degrees
 /*29 */  s_unitMap.put(ANGLE,            NonSI.DEGREE_ANGLE);
// sqrt(m.sec)
 /* 3 */  s_unitMap.put(RTI,              SI.METER.multiply(SI.SECOND).root(2).label("<html>&#8730(m&#183s)</html>"));
// kg/m^3
 /* 4 */  s_unitMap.put(DENSITY,          SI.KILOGRAM.divide(SI.METER.pow(3)));
// deg K/m
 /* 5 */  s_unitMap.put(ATM_GRAD,         SI.KELVIN.divide(SI.METER));
// m/sec^2
 /* 6 */  s_unitMap.put(ACCEL,            SI.METER.divide(SI.SECOND.pow(2)));
// m/sec
 /* 8 */  s_unitMap.put(VELOCITY,         SI.METER.divide(SI.SECOND));
// mm
 /* 9 */  s_unitMap.put(SMALL_LENGTH,     SI.MILLI(SI.METER));
// kJ/kg
 /*10 */  s_unitMap.put(SPEC_ENERGY,      SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
// kJ/kg/deg K
 /*11 */  s_unitMap.put(SPEC_HEAT,        (SI.KILO(SI.JOULE).divide(SI.KILOGRAM)).divide(SI.KELVIN));
// 1/m
 /*13 */  s_unitMap.put(ABSORPTION_COEFFICIENT, SI.METER.pow(-1));
// kJ/kmol
 /*15 */  s_unitMap.put(ENERGY_PER_MOL,   SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)));
// m
 /*16 */  s_unitMap.put(VISIBILITY,       SI.METER);
// gm/mol
 /*17 */  s_unitMap.put(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
// dimensionless
 /*18 */  s_unitMap.put(MASS_FRACTION,    Unit.ONE);
// m^2/s
 /*27 */  s_unitMap.put(DIFFUSION,        SI.METER.pow(2).divide(SI.SECOND));
// W/(m.deg K)
 /*19 */  s_unitMap.put(CONDUCTIVITY,     SI.WATT.divide(SI.METER).divide(SI.KELVIN));
// W/(m^2.deg K)
 /*81 */  s_unitMap.put(CONVECTION,       SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN));
// kg/(m^2.s)
 /*20 */  s_unitMap.put(BURNING_RATE,     SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));
// m^2/(kg/s)
 /*21 */  s_unitMap.put(EXTINGUISHING_COEFFICIENT, SI.METER.pow(2).divide(SI.KILOGRAM.divide(SI.SECOND)));
// kW/m^2
 /*22 */  s_unitMap.put(HRRPUA,           SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
// kW/m^3
 /*25 */  s_unitMap.put(HRRPUV,           SI.KILO(SI.WATT).divide(SI.METER.pow(3)));
// kg/m^2
 /*23 */  s_unitMap.put(SURFACE_DENSITY,  SI.KILOGRAM.divide(SI.METER.pow(2)));
// m^3/s
 /*24 */  s_unitMap.put(VOLUME_FLUX,      SI.METER.pow(3).divide(SI.SECOND));
// dimensionless
 /*26 */  s_unitMap.put(MIXTURE_FRACTION, Unit.ONE);
// dimensionless
 /*28 */  s_unitMap.put(UNITLESS,         Unit.ONE);
// %/m
 /*31 */  s_unitMap.put(OBSCURATION,      NonSI.PERCENT.divide(SI.METER));
// 1/m
 /*34 */  s_unitMap.put(KAPPA0,           Unit.ONE.divide(SI.METER).label("1/m"));
// L/min
 /*30 */  s_unitMap.put(VOLUME_FLOW_RATE, NonSI.LITER.divide(NonSI.MINUTE));
// dimensionless
 /*32 */  s_unitMap.put(CONCENTRATION,    Unit.ONE);
// kW/m^2
 /*33 */  s_unitMap.put(HEAT_FLUX,        SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
// 1/s
 /*35 */  s_unitMap.put(DIVERGENCE,       SI.SECOND.pow(-1));
// m^2/s^2
 /*36 */  s_unitMap.put(H,                SI.METER.divide(SI.SECOND).pow(2));
// kW
 /*37 */  s_unitMap.put(HEAT,             SI.KILO(SI.WATT));
// kg/s
/* 38 */  s_unitMap.put(MASS_FLOW_RATE,   SI.KILOGRAM.divide(SI.SECOND));
// Pascal
 /*39 */  s_unitMap.put(PRESSURE,         SI.PASCAL);
// mg/m^3
 /*40 */  s_unitMap.put(SOOT_DENSITY,     (SI.MILLI(SI.GRAM)).divide(SI.METER.pow(3)));
// kg/m/sec
 /*41 */  s_unitMap.put(VISCOSITY,        SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND));
// Ångstrøm
 /*42 */  s_unitMap.put(LJ_SIGMA,         NonSI.ANGSTROM);
// degK
 /*43 */  s_unitMap.put(LJ_EPSILONK,      SI.KELVIN);
// kg/m^2/sec
 /*44 */  s_unitMap.put(MLRPUA,           SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));
// kg/m^2/sec
 /*45 */  s_unitMap.put(MASS_FLUX,        SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));
// kJ/kg
 /*46 */  s_unitMap.put(HEAT_OF_VAPORIZATION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
 /*47 */  s_unitMap.put(HEAT_OF_REACTION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
 /*48 */  s_unitMap.put(HEAT_OF_COMBUSTION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
// 1/s
 /*50 */  s_unitMap.put(REAC_PRE_EXP_FACTOR, SI.SECOND.pow(-1).label("1/s"));
// 1/m
 /*51 */  s_unitMap.put(EXTINCTION_COEFFICIENT, SI.METER.pow(-1).label("1/m"));
// m^2/kg
 /*52 */  s_unitMap.put(MASS_EXTINCTION_COEFFICIENT, SI.METER.pow(2).divide(SI.KILOGRAM));
// 1/sec, Arrhenius reaction rate
 /*53 */  s_unitMap.put(REAC_REF_RATE, Unit.ONE.divide(SI.SECOND));
// kJ/kmol - activation energy
 /*54 */  s_unitMap.put(ACTIVATION_ENERGY,  (SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE))));
// 1/m^3  -- droplet density number
 /*55 */  s_unitMap.put(DROPLET_DENSITY, Unit.ONE.divide(SI.METER.pow(3)));
// m^3
 /*56 */  s_unitMap.put(VOLUME, SI.METER.pow(3));
// %
 /*57 */  s_unitMap.put(ASPIRATION, NonSI.PERCENT);
// L/min/sqrt(atm) K-factor
 /*58 */  s_unitMap.put(K_FACTOR, NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.ATMOSPHERE.root(2)));
// atmosphere
 /*59 */  s_unitMap.put(OPERATING_PRESSURE, NonSI.ATMOSPHERE);
// sqrt(m/s) C-factor
 /*60 */  s_unitMap.put(C_FACTOR, ((SI.METER.divide(SI.SECOND)).root(2).label("<html>&#8730(m/s)</html>")));
// micron
 /*61 */  s_unitMap.put(PART_DIAM_UNIT, SI.MICRO(SI.METER));
// kJ/(m^3)
 /*62 */  s_unitMap.put(ENTHALPY, SI.KILO(SI.JOULE).divide(SI.METER.pow(3)));
// 1/m
 /*63 */  s_unitMap.put(OPTICAL_DENSITY, Unit.ONE.divide(SI.METER));
// %
 /*64 */  s_unitMap.put(RELATIVE_HUMIDITY, NonSI.PERCENT);
// specific enthalpy given kJ/kg
 /*65 */  s_unitMap.put(SPECIFIC_ENTHALPY, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
 // kg*m^2
 /*66 */  s_unitMap.put(MOMENT_OF_INERTIA, SI.KILOGRAM.multiply(SI.METER.pow(2)));
 // N
 /*67 */  s_unitMap.put(FORCE, SI.NEWTON);
 // cm^2
 /*68 */  s_unitMap.put(SMALL_AREA, SI.CENTI(SI.METER).pow(2));
 // N/(m/s) = kg/s
 /*69 */  s_unitMap.put(RADIAL_DAMPING_FORCE_COEFFICIENT, SI.NEWTON.divide(SI.METER.divide(SI.SECOND)));
 // dimensionless
 /*70 */  s_unitMap.put(ROTATIONS_PER_SECOND, Unit.ONE);
 // 1/m^2
 /*71 */  s_unitMap.put(AGENT_DENSITY, Unit.ONE.divide(SI.METER.pow(2)));
 // 1/s
 /*72 */  s_unitMap.put(AGENT_INSERT_RATE, Unit.ONE.divide(SI.SECOND));
 // 1/s
 /*73 */  s_unitMap.put(VAPOR_FLUX, Unit.ONE.divide(SI.SECOND));
 // K/min
 /*74 */  s_unitMap.put(HEATING_RATE, SI.KELVIN.divide(NonSI.MINUTE));
 // kg/m
 /*75 */  s_unitMap.put(MASS_PER_LENGTH, SI.KILOGRAM.divide(SI.METER));
// kg/s
 /*76 */  s_unitMap.put(MASS_PER_TIME, SI.KILOGRAM.divide(SI.SECOND));
// kg
 /*77 */  s_unitMap.put(MASS, SI.KILOGRAM);
// kW
 /*78 */  s_unitMap.put(HEAT_EXCHANGE_RATE, SI.KILO(SI.JOULE).divide(SI.SECOND));
// m^2
 /*79 */  s_unitMap.put(AREA, SI.METER.pow(2));
// %
 /*80 */  s_unitMap.put(TOTAL_OBSCURATION, NonSI.PERCENT);
 // ppm
 /*82*/  s_unitMap.put(PARTS_PER_MILLION, Unit.ONE);
 // kg/m^2
 /*83*/  s_unitMap.put(SURFACE_DEPOSITION, SI.KILOGRAM.divide(SI.METER.pow(2)));
 }

   /**
    * Static fields initialise in textual order, so this shared instance exists only once the
    * static block has filled the map. Other instances made through the public constructor read the
    * same static map.
    */
   private static final SIUS s_fdsSystem = new SIUS();

   /**
    * Passes Intl.intl("SI") up as the system name, which getSystemName returns unchanged. Units
    * are not stored per instance.
    */
   public SIUS() {
      super(Intl.intl("SI"));
   }

   /**
    * Returns the single instance held in s_fdsSystem, so every call gives the same object.
    */
   public static SIUS getInstance() {
      return s_fdsSystem;
   }

   /**
    * Implements UnitSystem.getUnit, so the convenience getters there end here. Example:
    * getUnit(TEMP) boxes 1 and finds SI.CELSIUS, while getUnit(49) finds no key and returns null.
    */
   public Unit getUnit(int type) {
      return s_unitMap.get(type);
   }

   /**
    * Static twin of getUnit for callers without an instance. It reads the same map with the same
    * result.
    */
   public static Unit unit(int type) {
      return s_unitMap.get(type);
   }

   /**
    * Pairs a raw number with this system's unit for the type. For example, newud(2.5,
    * SMALL_LENGTH) builds a UnitDouble of 2.5 with millimetres. An id with no entry hands a null
    * unit to UnitDouble.
    */
   public static UnitDouble newud(double val, int id) {
      return new UnitDouble(val, unit(id));
   }
}
