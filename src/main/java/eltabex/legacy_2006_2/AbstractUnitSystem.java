/*
 * Maps integer unit-type codes 0 to 29 onto the display units a concrete unit system supplies.
 * getUnit dispatches each code to one getter, and those getters are declared by the UnitSystem
 * interface and left to subclasses such as FdsSISystem and FdsNonSISystem. So a subclass only says
 * which unit each quantity uses, and callers holding a stored type code get the right unit for the
 * active system.
 */
package eltabex.legacy_2006_2;

import org.jscience.physics.units.Unit;

public abstract class AbstractUnitSystem implements UnitSystem {

    /*
     * Returns the display unit for the given unit type and this unit
     * system, or null for an unknown type.
     */
    public Unit getUnit(int type) {
	// Example: code 9 returns getDiameterUnit(), which is inch in FdsNonSISystem and micrometre in
	// FdsSISystem.
	switch (type) {
	case 0:
	    return getLengthUnit();
	case 1:
	    return getTempUnit();
	case 2:
	    return getTimeUnit();
	case 3:
	    return getRtiUnit();
	case 4:
	    return getDensityUnit();
	case 5:
	    return getAtmGradUnit();
	case 6:
	    return getAccelUnit();
	case 7:
	    return getAmbientPressureUnit();
	case 8:
	    return getVelocityUnit();
	case 9:
	    return getDiameterUnit();
	case 10:
	    return getSpecEnergyUnit();
	case 11:
	    return getSpecHeatUnit();
	case 12:
	    return getPipePressureUnit();
	case 13:
	    return getAbsorptionCoefficientUnit();
	case 14:
	    return getREACPreExpFactorUnit();
	case 15:
	    return getEnergyPerMolUnit();
	case 16:
	    return getVisibilityUnit();
	case 17:
	    return getMolecularWeightUnit();
	case 18:
	    return getMassFractionUnit();
	case 19:
	    return getConductivityUnit();
	case 20:
	    return getBurningRateUnit();
	case 21:
	    return getExtinguishingCoefficientUnit();
	case 22:
	    return getHRRPUAUnit();
	case 23:
	    return getSurfaceDensityUnit();
	case 24:
	    return getVolumeFluxUnit();
	case 25:
	    return getHRRPUVUnit();
	case 26:
	    return getMixFracUnit();
	case 27:
	    return getDiffusionUnit();
	case 28:
	    return getUnitlessUnit();
	case 29:
	    return getAngleUnit();
	// Negative codes and codes above 29 land here; the obscuration and kappa0 units have no code
	// in this switch.
	default:
	    return null;
	}
    }
}
