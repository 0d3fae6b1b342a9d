/*
 * Supplies the display units of the SI system: metres, Celsius, kilograms, kilojoules and seconds.
 * Each unit is a static constant reached through its getter, and AbstractUnitSystem.getUnit
 * dispatches type codes to them. Some quantities are scaled away from base units: diameter in
 * micrometres, energy per mole in kJ per kmol, molecular weight in grams per mole, and the
 * reaction factor in cubic centimetres. Pipe pressure stays in bar and angle in degrees.
 * getInstance creates the single instance on first call and returns it afterwards.
 */
package eltabex.legacy_2006_2;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class FdsSISystem extends AbstractUnitSystem {
    private static final Unit d_rti = SI.METER.multiply(SI.SECOND).root(2);
    private static final Unit d_density = SI.KILOGRAM.divide(SI.METER.pow(3));
    /**
     * Celsius is an offset scale, so the gradient is built on kelvin, which has the same degree
     * size, and shown with the Celsius symbol.
     */
    private static final Unit d_atmGrad = SI.KELVIN.alternate(SI.CELSIUS.toString()).divide(SI.METER);
    private static final Unit d_accel = SI.METER.divide(SI.SECOND.pow(2));
    private static final Unit d_velocity = SI.METER.divide(SI.SECOND);
    /**
     * Diameters use micrometres although length uses metres.
     */
    private static final Unit d_diameter = SI.MICRO(SI.METER);
    private static final Unit d_specEnergy = SI.KILO(SI.JOULE).divide(SI.KILOGRAM);
    private static final Unit d_specHeat = SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN);
    private static final Unit d_absorptionCoefficient = SI.METER.pow(-1);
    /**
     * Uses cubic centimetres, not cubic metres, and is identical to the FdsNonSISystem definition.
     */
    private static final Unit d_REACPreExpFactor = SI.CENTI(SI.METER).pow(3).divide(SI.MOLE).divide(SI.SECOND);
    /**
     * kJ per kmol keeps the thousandfold prefixes on both sides of the ratio.
     */
    private static final Unit d_energyPerMol = SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE));
    private static final Unit d_visibility = SI.METER.pow(2).divide(SI.KILOGRAM);
    /**
     * Grams per mole, not kilograms, in both systems.
     */
    private static final Unit d_molecularWeight = SI.GRAM.divide(SI.MOLE);
    private static final Unit d_massFrac = SI.KILOGRAM.divide(SI.KILOGRAM);
    private static final Unit d_diffusion = SI.METER.pow(2).divide(SI.SECOND);
    private static final Unit d_conductivity = SI.WATT.divide(SI.METER).divide(SI.KELVIN);
    private static final Unit d_burnRate = SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND);
    private static final Unit d_extCoefficient = SI.METER.pow(2).divide(SI.KILOGRAM).divide(SI.SECOND);
    private static final Unit d_hrrpua = SI.KILO(SI.WATT).divide(SI.METER.pow(2));
    private static final Unit d_hrrpuv = SI.KILO(SI.WATT).divide(SI.METER.pow(3));
    private static final Unit d_surfDensity = SI.KILOGRAM.divide(SI.METER.pow(2));
    private static final Unit d_volFlux = SI.METER.pow(3).divide(SI.SECOND);
    /**
     * Dimensionless ONE shown as kg/kg, unlike d_massFrac, which is an actual
     * kilogram-over-kilogram quotient.
     */
    private static final Unit d_mixFrac = Unit.ONE.alternate("kg/kg");
    private static final Unit d_unitless = Unit.ONE;
    /**
     * Obscuration and kappa0 share the same per-metre definition and have no getUnit code.
     */
    private static final Unit d_obscure = Unit.ONE.divide(SI.METER);
    private static final Unit d_kappa0 = Unit.ONE.divide(SI.METER);

    /**
     * Null until the first getInstance call creates it.
     */
    private static FdsSISystem s_fdsSystem;

    /**
     * The name reported by getSystemName.
     */
    public static final String NAME = "SI";

    public String getSystemName() {
	return NAME;
    }

    public static FdsSISystem getInstance() {
	// Lazy creation: the first call builds the instance and later calls reuse it.
	if (s_fdsSystem == null) {
	    s_fdsSystem = new FdsSISystem();
	}

	return s_fdsSystem;
    }

    public Unit getDiffusionUnit() {
	return d_diffusion;
    }

    public Unit getLengthUnit() {
	return SI.METER;
    }

    public Unit getTempUnit() {
	return SI.CELSIUS;
    }

    public Unit getTimeUnit() {
	return SI.SECOND;
    }

    public Unit getRtiUnit() {
	return d_rti;
    }

    public Unit getDensityUnit() {
	return d_density;
    }

    public Unit getAtmGradUnit() {
	return d_atmGrad;
    }

    public Unit getAccelUnit() {
	return d_accel;
    }

    public Unit getAmbientPressureUnit() {
	// Ambient pressure is in pascals here but in millimetres of mercury in FdsNonSISystem.
	return SI.PASCAL;
    }

    public Unit getVelocityUnit() {
	return d_velocity;
    }

    public Unit getDiameterUnit() {
	return d_diameter;
    }

    public Unit getSpecEnergyUnit() {
	return d_specEnergy;
    }

    public Unit getSpecHeatUnit() {
	return d_specHeat;
    }

    /**
     * Bar is a non-SI unit, kept so pipe pressure reads the same in both systems.
     */
    public Unit getPipePressureUnit() {
	return NonSI.BAR;
    }

    public Unit getAbsorptionCoefficientUnit() {
	return d_absorptionCoefficient;
    }

    public Unit getREACPreExpFactorUnit() {
	return d_REACPreExpFactor;
    }

    public Unit getEnergyPerMolUnit() {
	return d_energyPerMol;
    }

    public Unit getVisibilityUnit() {
	return d_visibility;
    }

    public Unit getMolecularWeightUnit() {
	return d_molecularWeight;
    }

    public Unit getMassFractionUnit() {
	return d_massFrac;
    }

    public Unit getConductivityUnit() {
	return d_conductivity;
    }

    public Unit getAngleUnit() {
	// Angle stays in degrees rather than the SI radian.
	return NonSI.DEGREE_ANGLE;
    }

    public Unit getBurningRateUnit() {
	return d_burnRate;
    }

    public Unit getExtinguishingCoefficientUnit() {
	return d_extCoefficient;
    }

    public Unit getHRRPUAUnit() {
	return d_hrrpua;
    }

    public Unit getHRRPUVUnit() {
	return d_hrrpuv;
    }

    public Unit getSurfaceDensityUnit() {
	return d_surfDensity;
    }

    public Unit getVolumeFluxUnit() {
	return d_volFlux;
    }

    public Unit getMixFracUnit() {
	return d_mixFrac;
    }

    public Unit getObscurationUnit() {
	return d_obscure;
    }

    public Unit getKappa0Unit() {
	return d_kappa0;
    }

    public Unit getUnitlessUnit() {
	return d_unitless;
    }
}
