/*
 * Maps the unit-type constants declared in UnitSystem to JScience Unit objects, mostly US
 * customary ones such as feet, pounds, BTU and Fahrenheit. A single static HashMap is filled once
 * when the class is initialised. The instance method getUnit, the static helper unit and the
 * factory newud all read that same map, so they give the same Unit for the same key. getInstance
 * hands out one shared instance, created after the map is filled. A key with no entry, such as
 * CONVECTION or an unused number like 14, yields null from every lookup.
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
 * Not every entry is customary. HRRPUV, EXTINCTION_COEFFICIENT, PIPE_PRESSURE, PRESSURE,
 * VOLUME_FLOW_RATE and MOLECULAR_WEIGHT, among others, are expressed in metric units in this
 * system too.
 */
public class EnglishUS extends UnitSystem {
   /**
    * Keyed by the int constants of UnitSystem, autoboxed to Integer, and filled once by the static
    * block below; the code shown never changes it afterwards. Several keys share a Unit:
    * MASS_FRACTION, MIXTURE_FRACTION, UNITLESS, CONCENTRATION, ROTATIONS_PER_SECOND and
    * PARTS_PER_MILLION all map to Unit.ONE, so a Unit can't be traced back to one type. ATM_GRAD
    * uses Rankine per foot because a Rankine degree is the same size as a Fahrenheit degree but
    * has no zero offset, so a gradient converts by scale alone; its label still reads as
    * Fahrenheit per foot.
    */
   private static final Map<Integer, Unit> s_unitMap = new HashMap<Integer, Unit>();
   static {

// feets
 /* 0 */  s_unitMap.put(LENGTH,           NonSI.FOOT);
// deg Fahr
 /* 1 */  s_unitMap.put(TEMP,             NonSI.FAHRENHEIT);
// sec
 /* 2 */  s_unitMap.put(TIME,             SI.SECOND);
// sqrt(ft.sec)
 /* 3 */  s_unitMap.put(RTI,              NonSI.FOOT.multiply(SI.SECOND).root(2).label("<html>&#8730(ft&#183s)</html>"));
// lb/ft^3
 /* 4 */  s_unitMap.put(DENSITY,          NonSI.POUND.divide(NonSI.FOOT.pow(3)));
// deg Rank/ft, labelled as deg F/ft
 /* 5 */  s_unitMap.put(ATM_GRAD,         NonSI.RANKINE.divide(NonSI.FOOT).label(NonSI.FAHRENHEIT.toString()+"/"+NonSI.FOOT.toString()));
// ft/sec^2
 /* 6 */  s_unitMap.put(ACCEL,            NonSI.FOOT.divide(SI.SECOND.pow(2)));
// mm Hg
 /* 7 */  s_unitMap.put(AMBIENT_PRESSURE, NonSI.MILLIMETER_OF_MERCURY);
// ft/sec
 /* 8 */  s_unitMap.put(VELOCITY,         NonSI.FOOT.divide(SI.SECOND));
// inches
 /* 9 */  s_unitMap.put(SMALL_LENGTH,     NonSI.INCH);
// BTU/lb
 /*10 */  s_unitMap.put(SPEC_ENERGY,      NonSI.BTU.divide(NonSI.POUND));
// BTU/lb/deg Rank
 /*11 */  s_unitMap.put(SPEC_HEAT,        NonSI.BTU.divide(NonSI.POUND).divide(NonSI.RANKINE));
// 1/feet
 /*13 */  s_unitMap.put(ABSORPTION_COEFFICIENT, NonSI.FOOT.pow(-1));
// BTU/mol
 /*15 */  s_unitMap.put(ENERGY_PER_MOL,   NonSI.BTU.divide(SI.MOLE));
// ft
 /*16 */  s_unitMap.put(VISIBILITY,       NonSI.FOOT);
// gm/mol
 /*17 */  s_unitMap.put(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
// dimensionless
 /*18 */  s_unitMap.put(MASS_FRACTION,    Unit.ONE);
// ft^2/s
 /*27 */  s_unitMap.put(DIFFUSION,        NonSI.FOOT.pow(2).divide(SI.SECOND));
// BTU/(hr.ft.deg Rank)
 /*19 */  s_unitMap.put(CONDUCTIVITY,     NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.multiply(NonSI.RANKINE)));
// lb/(ft^2.s)
 /*20 */  s_unitMap.put(BURNING_RATE,     NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
// ft^2/(lb/s)
 /*21 */  s_unitMap.put(EXTINGUISHING_COEFFICIENT,      NonSI.FOOT.pow(2).divide(NonSI.POUND.divide(SI.SECOND)));
// BTU/(hr.ft^2)
 /*22 */  s_unitMap.put(HRRPUA,           NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)));
// kW/m^3
 /*25 */  s_unitMap.put(HRRPUV,           SI.KILO(SI.WATT).divide(SI.METER.pow(3)));
// lb/ft^2
 /*23 */  s_unitMap.put(SURFACE_DENSITY,  NonSI.POUND.divide(NonSI.FOOT.pow(2)));
// ft^3/min
 /*24 */  s_unitMap.put(VOLUME_FLUX,      NonSI.FOOT.pow(3).divide(NonSI.MINUTE));
// dimensionless
 /*26 */  s_unitMap.put(MIXTURE_FRACTION, Unit.ONE);
// dimensionless
 /*28 */  s_unitMap.put(UNITLESS,         Unit.ONE);
// %/ft
 /*31 */  s_unitMap.put(OBSCURATION,      NonSI.PERCENT.divide(NonSI.FOOT));
// 1/ft
 /*34 */  s_unitMap.put(KAPPA0,           Unit.ONE.divide(NonSI.FOOT).label("1/ft"));
// L/min
 /*30 */  s_unitMap.put(VOLUME_FLOW_RATE, NonSI.LITER.divide(NonSI.MINUTE));
// dimensionless
 /*32 */  s_unitMap.put(CONCENTRATION,    Unit.ONE);
// bar
 /*12 */  s_unitMap.put(PIPE_PRESSURE,    NonSI.BAR);
// deg
 /*29 */  s_unitMap.put(ANGLE,            NonSI.DEGREE_ANGLE);
// BTU/(hr.ft^2)
 /*33 */  s_unitMap.put(HEAT_FLUX,        NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2)));
// 1/s
 /*35 */  s_unitMap.put(DIVERGENCE,       SI.SECOND.pow(-1));
// feets^2/sec^2
 /*36 */  s_unitMap.put(H,                NonSI.FOOT.divide(SI.SECOND).pow(2));
// BTU/hr
 /*37 */  s_unitMap.put(HEAT,             NonSI.BTU.divide(NonSI.HOUR));
// lb/sec
/* 38 */  s_unitMap.put(MASS_FLOW_RATE,   NonSI.POUND.divide(SI.SECOND));
// bar
 /*39 */  s_unitMap.put(PRESSURE,         NonSI.BAR);
// oz/ft^3
 /*40 */  s_unitMap.put(SOOT_DENSITY,     NonSI.OUNCE.divide(NonSI.FOOT.pow(3)));
// lb/ft/sec
 /*41 */  s_unitMap.put(VISCOSITY,        NonSI.POUND.divide(NonSI.FOOT).divide(SI.SECOND));
// Ångstrøm
 /*42 */  s_unitMap.put(LJ_SIGMA,         NonSI.ANGSTROM);
// degK
 /*43 */  s_unitMap.put(LJ_EPSILONK,      SI.KELVIN);
// lb/ft^2/sec
 /*44 */  s_unitMap.put(MLRPUA,           NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
// lb/ft^2/sec
 /*45 */  s_unitMap.put(MASS_FLUX,        NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND));
// BTU/lb
 /*46 */  s_unitMap.put(HEAT_OF_VAPORIZATION, NonSI.BTU.divide(NonSI.POUND));
 /*47 */  s_unitMap.put(HEAT_OF_REACTION, NonSI.BTU.divide(NonSI.POUND));
 /*48 */  s_unitMap.put(HEAT_OF_COMBUSTION, NonSI.BTU.divide(NonSI.POUND));
// 1/s
 /*50 */  s_unitMap.put(REAC_PRE_EXP_FACTOR, SI.SECOND.pow(-1).label("1/s"));
// 1/m
 /*51 */  s_unitMap.put(EXTINCTION_COEFFICIENT, SI.METER.pow(-1).label("1/m"));
// ft^2/lb
 /*52 */  s_unitMap.put(MASS_EXTINCTION_COEFFICIENT, NonSI.FOOT.pow(2).divide(NonSI.POUND));
// 1/sec, Arrhenius reaction rate
 /*53 */  s_unitMap.put(REAC_REF_RATE, Unit.ONE.divide(SI.SECOND));
// BTU/kmol - activation energy
 /*54 */  s_unitMap.put(ACTIVATION_ENERGY,  (NonSI.BTU.divide(SI.KILO(SI.MOLE))));
// 1/ft^3  -- droplet density number 
 /*55 */  s_unitMap.put(DROPLET_DENSITY, Unit.ONE.divide(NonSI.FOOT.pow(3)));
// ft^3
 /*56 */  s_unitMap.put(VOLUME, NonSI.FOOT.pow(3));
// %
 /*57 */  s_unitMap.put(ASPIRATION, NonSI.PERCENT);
// L/min/sqrt(bar) K-factor
 /*58 */  s_unitMap.put(K_FACTOR, NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.BAR.root(2)));
// atmosphere
 /*59 */  s_unitMap.put(OPERATING_PRESSURE, NonSI.ATMOSPHERE);
// sqrt(ft/s) C-factor
 /*60 */  s_unitMap.put(C_FACTOR, ((NonSI.FOOT.divide(SI.SECOND)).root(2)));
// inches
 /*61 */  s_unitMap.put(PART_DIAM_UNIT, NonSI.INCH);
// BTU/(ft^3)
 /*62 */  s_unitMap.put(ENTHALPY, NonSI.BTU.divide(NonSI.FOOT.pow(3)));
// 1/ft
 /*63 */  s_unitMap.put(OPTICAL_DENSITY, Unit.ONE.divide(NonSI.FOOT));
// %
 /*64 */  s_unitMap.put(RELATIVE_HUMIDITY, NonSI.PERCENT);
// specific enthalpy given BTU/lb
 /*65 */  s_unitMap.put(SPECIFIC_ENTHALPY, NonSI.BTU.divide(NonSI.POUND));
 // lbm*ft^2
 /*66 */  s_unitMap.put(MOMENT_OF_INERTIA, NonSI.POUND.multiply(NonSI.FOOT.pow(2)));
 // lbf
 /*67 */  s_unitMap.put(FORCE, NonSI.POUND_FORCE);
 // in^2
 /*68 */  s_unitMap.put(SMALL_AREA, NonSI.INCH.pow(2));
 // lbf/(ft/s)
 /*69 */  s_unitMap.put(RADIAL_DAMPING_FORCE_COEFFICIENT, NonSI.POUND_FORCE.divide(NonSI.FOOT.divide(SI.SECOND)));
 // dimensionless
 /*70 */  s_unitMap.put(ROTATIONS_PER_SECOND, Unit.ONE);
 // 1/ft^2
 /*71 */  s_unitMap.put(AGENT_DENSITY, Unit.ONE.divide(NonSI.FOOT.pow(2)));
 // 1/s
 /*72 */  s_unitMap.put(AGENT_INSERT_RATE, Unit.ONE.divide(SI.SECOND));
 // 1/s
 /*73 */  s_unitMap.put(VAPOR_FLUX, Unit.ONE.divide(SI.SECOND));
 // deg Rank/min
 /*74 */  s_unitMap.put(HEATING_RATE, NonSI.RANKINE.divide(NonSI.MINUTE));
 // lb/ft
 /*75 */  s_unitMap.put(MASS_PER_LENGTH, NonSI.POUND.divide(NonSI.FOOT));
// lb/sec
 /*76 */  s_unitMap.put(MASS_PER_TIME, NonSI.POUND.divide(SI.SECOND));
// lb
 /*77 */  s_unitMap.put(MASS, NonSI.POUND);
// BTU/sec
 /*78 */  s_unitMap.put(HEAT_EXCHANGE_RATE, NonSI.BTU.divide(SI.SECOND));
// ft2
 /*79 */  s_unitMap.put(AREA, NonSI.FOOT.pow(2));
// %
 /*80 */  s_unitMap.put(TOTAL_OBSCURATION, NonSI.PERCENT);
 // ppm
 /*82*/  s_unitMap.put(PARTS_PER_MILLION, Unit.ONE);
 // lb/ft^2
 /*83*/  s_unitMap.put(SURFACE_DEPOSITION, NonSI.POUND.divide(NonSI.FOOT.pow(2)));
 }

   /**
    * Static fields initialise in textual order, so this shared instance is created only after the
    * static block has filled the map. The public constructor still allows other instances, and
    * they all read the same static map.
    */
   private static final EnglishUS s_fdsSystem = new EnglishUS();

   /**
    * Passes Intl.intl("English") up as the system name, which getSystemName returns unchanged.
    * Units are not stored per instance.
    */
   public EnglishUS() {
      super(Intl.intl("English"));
   }

   /**
    * Returns the one instance held in s_fdsSystem, so every call gives the same object.
    */
   public static EnglishUS getInstance() {
      return s_fdsSystem;
   }

   /**
    * Implements UnitSystem.getUnit, so every convenience getter there ends here. Example:
    * getUnit(LENGTH) boxes 0 and finds NonSI.FOOT, while getUnit(CONVECTION) or getUnit(14) finds
    * no key and returns null.
    */
   public Unit getUnit(int type) {
      return s_unitMap.get(type);
   }

   /**
    * Static twin of getUnit for callers without an instance. It reads the same map and returns the
    * same null for keys with no entry.
    */
   public static Unit unit(int type) {
      return s_unitMap.get(type);
   }

   /**
    * Pairs a raw number with this system's unit for the given type. For example, newud(3.0,
    * LENGTH) builds a UnitDouble of 3.0 with NonSI.FOOT. For an id with no entry, the unit handed
    * to UnitDouble is null.
    */
   public static UnitDouble newud(double val, int id) {
      return new UnitDouble(val, unit(id));
   }
}
