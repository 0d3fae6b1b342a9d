package eltabex.legacy_2006_2;

import org.jscience.physics.units.Unit;

/**
 * A system of display units: one unit for each kind of quantity the model stores.
 * AbstractUnitSystem maps the stored unit type codes onto these getters.
 */
public interface UnitSystem {

	/**
	 * @return the name shown for this system, e.g. "SI"
	 */
	public String getSystemName();

	/**
	 * @param type a stored unit type code
	 * @return the unit of this system for the type, or null for an unknown type
	 */
	public Unit getUnit(int type);

	/**
	 * Each getter gives the unit this system uses for one kind of quantity. A new kind needs a
	 * getter here, an implementation in every system and a type code mapping; until mapped,
	 * getUnit returns null for that code.
	 */
	public Unit getDiffusionUnit();
	public Unit getLengthUnit();
	public Unit getTempUnit();
	public Unit getTimeUnit();
	public Unit getRtiUnit();
	public Unit getDensityUnit();
	public Unit getAtmGradUnit();
	public Unit getAccelUnit();
	public Unit getAmbientPressureUnit();
	public Unit getVelocityUnit();
	/**
	 * Separate from getLengthUnit, so a system may show diameters in a different unit than
	 * lengths.
	 */
	public Unit getDiameterUnit();
	public Unit getSpecEnergyUnit();
	public Unit getSpecHeatUnit();
	/**
	 * Separate from getAmbientPressureUnit, so pipe and ambient pressures may use different units.
	 */
	public Unit getPipePressureUnit();
	public Unit getAbsorptionCoefficientUnit();
	public Unit getREACPreExpFactorUnit();
	public Unit getEnergyPerMolUnit();
	public Unit getVisibilityUnit();
	public Unit getMolecularWeightUnit();
	public Unit getMassFractionUnit();
	public Unit getConductivityUnit();
	public Unit getAngleUnit();
	public Unit getBurningRateUnit();
	public Unit getExtinguishingCoefficientUnit();
	public Unit getHRRPUAUnit();
	public Unit getHRRPUVUnit();
	public Unit getSurfaceDensityUnit();
	public Unit getVolumeFluxUnit();
	public Unit getMixFracUnit();
	public Unit getObscurationUnit();
	public Unit getKappa0Unit();
	public Unit getUnitlessUnit();
}
