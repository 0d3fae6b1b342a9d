/*
 * Declares integer keys for the kinds of physical quantity the program handles, plus a base class
 * that names a system of units and resolves those keys to JScience Unit objects. Subclasses such
 * as SIUS and EnglishUS implement getUnit with a static map keyed by these constants. The
 * convenience getters here each call getUnit with one fixed constant, so they return whatever the
 * runtime subclass maps, null included. The name given to the constructor is kept and returned by
 * getSystemName.
 */
package eltabex.legacy_2012_1.unitsystem;

import org.jscience.physics.units.Unit;

/**
 * Abstract UnitSystem that defines a set of constants for the different unit types;
 * subclasses map each constant to a unit.
 */

public abstract class UnitSystem {
    /**
     * Keys run from 0 to 83 and must stay distinct, because subclasses store them in a HashMap
     * where a repeated key replaces the earlier unit. 14 and 49 are unused, and declaration order
     * doesn't matter: ANGLE (29) is declared before UNITLESS (28). A new constant needs a put in
     * each subclass map, or getUnit returns null for it there.
     */
    public static final int LENGTH = 0;              
    public static final int TEMP = 1;
    public static final int TIME = 2;
    public static final int RTI = 3;
    public static final int DENSITY = 4;
    public static final int ATM_GRAD = 5;
    public static final int ACCEL = 6;
    public static final int AMBIENT_PRESSURE = 7;
    public static final int VELOCITY = 8;
    public static final int SMALL_LENGTH = 9;
    public static final int SPEC_ENERGY = 10;
    public static final int SPEC_HEAT = 11;
    /**
     * PIPE_PRESSURE, PRESSURE, AMBIENT_PRESSURE and OPERATING_PRESSURE are separate keys with
     * separate units. SIUS uses atm, Pa, Pa and atm; EnglishUS uses bar, bar, mm Hg and atm.
     */
    public static final int PIPE_PRESSURE = 12;
    public static final int ABSORPTION_COEFFICIENT = 13;
    public static final int ENERGY_PER_MOL = 15;
    public static final int VISIBILITY = 16;
    public static final int MOLECULAR_WEIGHT = 17;
    public static final int MASS_FRACTION = 18;
    public static final int CONDUCTIVITY = 19;
    /**
     * BURNING_RATE, MLRPUA and MASS_FLUX get the same mass-per-area-per-time unit in both
     * subclasses, so their values are directly comparable.
     */
    public static final int BURNING_RATE = 20;
    public static final int EXTINGUISHING_COEFFICIENT = 21;
    public static final int HRRPUA = 22;
    public static final int SURFACE_DENSITY = 23;
    public static final int VOLUME_FLUX = 24;
    public static final int HRRPUV = 25;
    public static final int MIXTURE_FRACTION = 26;
    public static final int DIFFUSION = 27;
    public static final int ANGLE = 29;
    public static final int UNITLESS = 28;
    public static final int VOLUME_FLOW_RATE = 30;
    public static final int OBSCURATION = 31;
    public static final int CONCENTRATION = 32;
    public static final int HEAT_FLUX = 33;
    public static final int KAPPA0 = 34;
    public static final int DIVERGENCE = 35;
    public static final int H = 36;
    public static final int HEAT = 37;
    public static final int MASS_FLOW_RATE = 38;
    public static final int PRESSURE = 39;
    public static final int SOOT_DENSITY = 40;
    public static final int VISCOSITY = 41;
    public static final int LJ_SIGMA = 42;
    public static final int LJ_EPSILONK = 43;
    public static final int MLRPUA = 44;
    public static final int MASS_FLUX = 45;
    public static final int HEAT_OF_VAPORIZATION = 46;
    public static final int HEAT_OF_REACTION = 47;
    public static final int HEAT_OF_COMBUSTION = 48;
    public static final int REAC_PRE_EXP_FACTOR = 50;
    public static final int EXTINCTION_COEFFICIENT = 51;
    public static final int MASS_EXTINCTION_COEFFICIENT = 52;
    public static final int REAC_REF_RATE = 53;
    public static final int ACTIVATION_ENERGY = 54;
    public static final int DROPLET_DENSITY = 55;
    public static final int VOLUME = 56;
    public static final int ASPIRATION = 57;
    public static final int K_FACTOR = 58;
    public static final int OPERATING_PRESSURE = 59;
    public static final int C_FACTOR = 60;
    public static final int PART_DIAM_UNIT = 61;
    public static final int ENTHALPY = 62;
    public static final int OPTICAL_DENSITY = 63;
    public static final int RELATIVE_HUMIDITY = 64;
    public static final int SPECIFIC_ENTHALPY = 65;
    public static final int MOMENT_OF_INERTIA = 66;
    public static final int FORCE = 67;
    public static final int SMALL_AREA = 68;
    public static final int RADIAL_DAMPING_FORCE_COEFFICIENT = 69;
    public static final int ROTATIONS_PER_SECOND = 70;
    public static final int AGENT_DENSITY = 71;
    public static final int AGENT_INSERT_RATE = 72;
    public static final int VAPOR_FLUX = 73;
    public static final int HEATING_RATE = 74;
    public static final int MASS_PER_LENGTH = 75;
    public static final int MASS_PER_TIME = 76;
    public static final int MASS = 77;
    public static final int HEAT_EXCHANGE_RATE = 78;
    public static final int AREA = 79;
    public static final int TOTAL_OBSCURATION = 80;
    /**
     * Only SIUS maps CONVECTION, so EnglishUS.getUnit(CONVECTION) returns null.
     */
    public static final int CONVECTION = 81;
    /**
     * Both subclasses map this to the plain dimensionless Unit.ONE, so the unit itself carries no
     * factor of one million; a stored 5 converts to 5.
     */
    public static final int PARTS_PER_MILLION = 82;
    public static final int SURFACE_DEPOSITION = 83;

    /**
     * Final, so it is set once by the constructor; getSystemName is its only reader here.
     */
    private final String d_name;
    /**
     * UnitSystem describes a system of units (eg SI or English).
     *
     * @param name name of the unit system
     */
    public UnitSystem(String name) {
        // Stored as given with no checks, so a null name makes getSystemName return null.
        d_name = name;
    }

    /**
     * Returns the constructor's name; the subclasses shown pass Intl.intl("SI") or
     * Intl.intl("English").
     */
    public String getSystemName() {
        return d_name;
    }

    /**
     * Contract: return the Unit for one of the constants above. SIUS and EnglishUS look the key up
     * in a HashMap, so a key they don't map gives null rather than an exception.
     */
    public abstract Unit getUnit(int type);
    /**
     * Each getter below hard-codes one constant and delegates to getUnit, so it follows the
     * runtime subclass; for example, getLengthUnit gives metres on SIUS and feet on EnglishUS.
     * Only some constants have getters: PRESSURE, VOLUME and H have none and must go through
     * getUnit.
     */
    public Unit getDiffusionUnit() { return getUnit(DIFFUSION); }
    public Unit getLengthUnit() { return getUnit(LENGTH); }
    public Unit getTempUnit() { return getUnit(TEMP); }
    public Unit getTimeUnit() { return getUnit(TIME); }
    public Unit getRtiUnit() { return getUnit(RTI); }
    public Unit getDensityUnit() { return getUnit(DENSITY); }
    public Unit getAtmGradUnit() { return getUnit(ATM_GRAD); }
    public Unit getAccelUnit() { return getUnit(ACCEL); }
    public Unit getAmbientPressureUnit() { return getUnit(AMBIENT_PRESSURE); }
    public Unit getVelocityUnit() { return getUnit(VELOCITY); }
    /**
     * Millimetres in SIUS and inches in EnglishUS; particle diameters use PART_DIAM_UNIT instead,
     * which is micrometres or inches.
     */
    public Unit getSmallLengthUnit() { return getUnit(SMALL_LENGTH); }
    public Unit getSpecEnergyUnit() { return getUnit(SPEC_ENERGY); }
    public Unit getSpecHeatUnit() { return getUnit(SPEC_HEAT); }
    public Unit getPipePressureUnit() { return getUnit(PIPE_PRESSURE); }
    public Unit getAbsorptionCoefficientUnit() { return getUnit(ABSORPTION_COEFFICIENT); }
    public Unit getEnergyPerMolUnit() { return getUnit(ENERGY_PER_MOL); }
    public Unit getVisibilityUnit() { return getUnit(VISIBILITY); }
    public Unit getMolecularWeightUnit() { return getUnit(MOLECULAR_WEIGHT); }
    public Unit getMassFractionUnit() { return getUnit(MASS_FRACTION); }
    public Unit getConductivityUnit() { return getUnit(CONDUCTIVITY); }
    public Unit getAngleUnit() { return getUnit(ANGLE); }
    public Unit getBurningRateUnit() { return getUnit(BURNING_RATE); }
    public Unit getExtinguishingCoefficientUnit() { return getUnit(EXTINGUISHING_COEFFICIENT); }
    public Unit getHRRPUAUnit() { return getUnit(HRRPUA); }
    public Unit getHRRPUVUnit() { return getUnit(HRRPUV); }
    public Unit getSurfaceDensityUnit() { return getUnit(SURFACE_DENSITY); }
    public Unit getVolumeFluxUnit() { return getUnit(VOLUME_FLUX); }
    public Unit getMixFracUnit() { return getUnit(MIXTURE_FRACTION); }
    /**
     * KAPPA0 carries an explicit label in both systems, 1/m or 1/ft, which sets its display text.
     */
    public Unit getKappa0Unit() { return getUnit(KAPPA0); }
    public Unit getObscurationUnit() { return getUnit(OBSCURATION); }
    public Unit getMassFlowrateUnit() { return getUnit(MASS_FLOW_RATE); }
    public Unit getVolumeFlowrateUnit() { return getUnit(VOLUME_FLOW_RATE); }
    public Unit getUnitlessUnit() { return getUnit(UNITLESS); }
    public Unit getConcentrationUnit() { return getUnit(CONCENTRATION); }
    public Unit getViscosityUnit() { return getUnit(VISCOSITY); }
    public Unit getLJSigmaUnit() { return getUnit(LJ_SIGMA); }
    public Unit getLJEpsilonKUnit() { return getUnit(LJ_EPSILONK); }
    /**
     * From here through getArea the names drop the Unit suffix, but each still returns a Unit from
     * getUnit in the same way.
     */
    public Unit getHeatFlux() { return getUnit(HEAT_FLUX); }
    public Unit getMLRPUA() { return getUnit(MLRPUA); }
    public Unit getHeatOfVaporization() { return getUnit(HEAT_OF_VAPORIZATION); }
    public Unit getHeatOfReaction() { return getUnit(HEAT_OF_REACTION); }
    public Unit getHeatOfCombustion() { return getUnit(HEAT_OF_COMBUSTION); }
    /**
     * ACTIVATION_ENERGY is per kilomole in both systems, while ENERGY_PER_MOL is per mole in
     * EnglishUS, so there the same number differs by 1000 between the two.
     */
    public Unit getActivationEnergy() { return getUnit(ACTIVATION_ENERGY); }
    /**
     * Returns REAC_REF_RATE's unit, not REAC_PRE_EXP_FACTOR's; both are per second in each
     * subclass.
     */
    public Unit getReacRate() { return getUnit(REAC_REF_RATE); }
    public Unit getMassExtinctionCoeff() { return getUnit(MASS_EXTINCTION_COEFFICIENT); }
    public Unit getDropletDensity() { return getUnit(DROPLET_DENSITY); }
    public Unit getMomentOfInertia() { return getUnit(MOMENT_OF_INERTIA); }
    public Unit getForce() { return getUnit(FORCE); }
    public Unit getAgentInsertRate() { return getUnit(AGENT_INSERT_RATE); }
    public Unit getHeatExchangeRate() { return getUnit(HEAT_EXCHANGE_RATE); }
    public Unit getMass() { return getUnit(MASS); }
    public Unit getArea() { return getUnit(AREA); }
    /**
     * ENTHALPY is per volume, kJ/m^3 or BTU/ft^3.
     */
    public Unit getEnthalpyUnit() { return getUnit(ENTHALPY); }
    /**
     * SPECIFIC_ENTHALPY is per mass, kJ/kg or BTU/lb, the same unit as SPEC_ENERGY and the heats
     * of vaporization, reaction and combustion in each subclass.
     */
    public Unit getSpecEnthalpyUnit() { return getUnit(SPECIFIC_ENTHALPY); }
}
