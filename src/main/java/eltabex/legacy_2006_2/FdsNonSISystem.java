/*
 * Supplies the display units of the English system: feet, Fahrenheit, pounds and BTU, with seconds
 * for time. Each unit is built once as a static constant, and AbstractUnitSystem.getUnit reaches
 * them through the getters. Several quantities keep SI or metric units here too: the reaction
 * pre-exponential factor, molecular weight, heat release per volume, pipe pressure and angle. One
 * instance exists, created when the class loads and returned by every getInstance call.
 */
package eltabex.legacy_2006_2;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class FdsNonSISystem extends AbstractUnitSystem {
    /**
     * The label gives the composite root unit a fixed display string in place of its generated
     * symbol.
     */
    private static final Unit d_rti = NonSI.FOOT.multiply(SI.SECOND).root(2).label("&#8730(ft&#183s");
    private static final Unit d_density = NonSI.POUND.divide(NonSI.FOOT.pow(3));
    /**
     * A gradient needs a scale-only temperature step, so it is built on Rankine, whose degree
     * equals the Fahrenheit degree, and then labelled in Fahrenheit per foot.
     */
    private static final Unit d_atmGrad = NonSI.RANKINE.divide(NonSI.FOOT).label(NonSI.FAHRENHEIT.toString() + "/" + NonSI.FOOT.toString());
    private static final Unit d_accel = NonSI.FOOT.divide(SI.SECOND.pow(2));
    /**
     * Ambient pressure uses millimetres of mercury, while pipe pressure below stays in bar.
     */
    private static final Unit d_ambientPressure = NonSI.MILLIMETER_OF_MERCURY;
    private static final Unit d_velocity = NonSI.FOOT.divide(SI.SECOND);
    private static final Unit d_diameter = NonSI.INCH;
    private static final Unit d_specEnergy = NonSI.BTU.divide(NonSI.POUND);
    private static final Unit d_specHeat = NonSI.BTU.divide(NonSI.POUND).divide(NonSI.RANKINE);
    private static final Unit d_absorptionCoefficient = NonSI.FOOT.pow(-1);
    /**
     * Same cm³/(mol·s) definition as FdsSISystem, so this quantity does not change with the
     * system.
     */
    private static final Unit d_REACPreExpFactor = SI.CENTI(SI.METER).pow(3).divide(SI.MOLE).divide(SI.SECOND);
    /**
     * BTU per mole, whereas FdsSISystem uses kJ per kmol.
     */
    private static final Unit d_energyPerMol = NonSI.BTU.divide(SI.MOLE);
    private static final Unit d_visibility = NonSI.FOOT.pow(2).divide(NonSI.POUND);
    private static final Unit d_molecularWeight = SI.GRAM.divide(SI.MOLE);
    private static final Unit d_massFrac = SI.KILOGRAM.divide(SI.KILOGRAM);
    private static final Unit d_diffusion = NonSI.FOOT.pow(2).divide(SI.SECOND);
    /**
     * Built as BTU per hour divided by the product foot times Rankine.
     */
    private static final Unit d_conductivity = NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.multiply(NonSI.RANKINE));
    private static final Unit d_burnRate = NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND);
    private static final Unit d_extCoefficient = NonSI.FOOT.pow(2).divide(NonSI.POUND).divide(SI.SECOND);
    private static final Unit d_hrrpua = NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2));
    /**
     * Heat release per volume stays kW/m³, matching FdsSISystem.
     */
    private static final Unit d_hrrpuv = SI.KILO(SI.WATT).divide(SI.METER.pow(3));
    private static final Unit d_surfDensity = NonSI.POUND.divide(NonSI.FOOT.pow(2));
    private static final Unit d_volFlux = NonSI.FOOT.pow(3).divide(SI.SECOND);
    /**
     * Dimensionless ONE shown as kg/kg, unlike d_massFrac, which is an actual
     * kilogram-over-kilogram quotient.
     */
    private static final Unit d_mixFrac = Unit.ONE.alternate("kg/kg");
    private static final Unit d_unitless = Unit.ONE;
    /**
     * Obscuration and kappa0 are both per-foot units with the same definition.
     */
    private static final Unit d_obscure = Unit.ONE.divide(NonSI.FOOT);
    private static final Unit d_kappa0 = Unit.ONE.divide(NonSI.FOOT);

    private static final FdsNonSISystem s_fdsSystem = new FdsNonSISystem();

    /**
     * The name reported by getSystemName.
     */
    public static final String NAME = "English";

    public static FdsNonSISystem getInstance() {
	return s_fdsSystem;
    }

    public String getSystemName() {
	return NAME;
    }

    public Unit getDiffusionUnit() {
	return d_diffusion;
    }

    public Unit getLengthUnit() {
	return NonSI.FOOT;
    }

    /**
     * Fahrenheit is an offset scale, which is why the gradient unit above builds on Rankine
     * instead.
     */
    public Unit getTempUnit() {
	return NonSI.FAHRENHEIT;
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
	return d_ambientPressure;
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
     * Bar in both systems, so pipe pressure is never converted to an English unit.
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

    /**
     * Not reachable through getUnit codes; callers must ask for it by this getter.
     */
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
