/*
 * Maps a legacy measurement, identified only by an integer id, to a current IQuantity. fromLegacy
 * is one switch on the id. Plain ids create a Quantity directly. Species ids go through
 * newObjQuant, which binds the quantity to a mixture fraction component's species. Equality and
 * hashing use the id alone, so two instances with the same id are interchangeable as keys.
 */
package eltabex.legacy_2012_1.legacy.v45.domain.measure;

import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

/**
 * Legacy static measurement, more simply designated by type rather than equation.
 */
public class StaticMsr extends AMeasurement {
	static final long serialVersionUID = 1L;
	
	/** legacy quantity id */
	private int d_id;
	
	/**
	 * The hash depends on d_id alone, which keeps it consistent with equals; id 3 gives
	 * -1843181574 + 3 = -1843181571.
	 */
	@Override
	public int hashCode() {
		return -1843181574 + d_id;
	}
	
	/**
	 * Two instances are equal exactly when their ids match; any state inherited from APyroObject
	 * is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// A null argument also fails this instanceof test and returns false.
		if (! (obj instanceof StaticMsr)) {
			return false;
		}
		return d_id == ((StaticMsr)obj).d_id;
	}

	
	/**
	 * The ids fall into blocks: 0–31, 40–57, 70–73 and 90–93, then single large values. Ids in the
	 * gaps, such as 32–39 or 58–69, match no case.
	 */
	@Override
	public IQuantity fromLegacy() {
		switch (d_id) {
		case 0 :
			return Quantity.ABSORPTION_COEFFICIENT.create();
		case 1 :
			// Species fractions pair a component with a quantity; for example, id 1 yields
			// SPEC_VOLUME_FRACTION bound to the CARBON_DIOXIDE species.
			return newObjQuant(ExSpecList.MixFrac.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION);
		case 2 :
			return newObjQuant(ExSpecList.MixFrac.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION);
		case 3 :
			return Quantity.DENSITY.create();
		case 4 :
			return Quantity.DIVERGENCE.create();
		case 5 :
			return Quantity.EXTINCTION_COEFFICIENT.create();
		case 6 :
			return newObjQuant(ExSpecList.MixFrac.FUEL, Quantity.SPEC_VOLUME_FRACTION);
		case 7 :
			return Quantity.H.create();
		case 8 :
			return Quantity.HRRPUV.create();
		case 9 :
			return newObjQuant(ExSpecList.MixFrac.HYDROGEN, Quantity.SPEC_VOLUME_FRACTION);
		case 10 :
			return Quantity.MIXTURE_FRACTION.create();
		case 11 :
			return newObjQuant(ExSpecList.MixFrac.NITROGEN, Quantity.SPEC_VOLUME_FRACTION);
		case 12 :
			return newObjQuant(ExSpecList.MixFrac.OTHER, Quantity.SPEC_VOLUME_FRACTION);
		case 13 :
			return newObjQuant(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_VOLUME_FRACTION);
		case 14 :
			// Ids 13 and 14 both use OXYGEN and differ only in quantity: 13 gives volume fraction
			// and 14 gives mass fraction.
			return newObjQuant(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_MASS_FRACTION);
		case 15 :
			return Quantity.PRESSURE.create();
		case 16 :
			return Quantity.RADIANT_INTENSITY.create();
		case 17 :
			return newObjQuant(ExSpecList.MixFrac.SOOT, Quantity.SPEC_VOLUME_FRACTION);
		case 18 :
			return newObjQuant(ExSpecList.MixFrac.SOOT, Quantity.SPEC_VOLUME_FRACTION);
		case 19 :
			// Id 19 binds soot to SPEC_DENSITY rather than a fraction.
			return newObjQuant(ExSpecList.MixFrac.SOOT, Quantity.SPEC_DENSITY);
		case 20 :
			return Quantity.TEMPERATURE.create();
		case 21 :
			return Quantity.THERMOCOUPLE.create();
		case 22 :
			return Quantity.U_VELOCITY.create();
		case 23 :
			return Quantity.V_VELOCITY.create();
		case 24 :
			return Quantity.W_VELOCITY.create();
		case 25 :
			return Quantity.VELOCITY.create();
		case 26 :
			return Quantity.VISCOSITY.create();
		case 27 :
			return Quantity.VISIBILITY.create();
		case 28 :
			return newObjQuant(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_VOLUME_FRACTION);
		case 29 :
			// Ids 29 and 31 give mass fractions, for OTHER and WATER_VAPOR, whereas 12 and 28 give
			// volume fractions for the same components.
			return newObjQuant(ExSpecList.MixFrac.OTHER, Quantity.SPEC_MASS_FRACTION);
		case 30 :
			return Quantity.RADIATIVE_HEAT_FLUX_GAS.create();
		case 31 :
			return newObjQuant(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_MASS_FRACTION);
		case 40 :
			return Quantity.ADIABATIC_SURFACE_TEMPERATURE.create();
		case 41 :
			return Quantity.BACK_WALL_TEMPERATURE.create();
		case 42 :
			return Quantity.BURNING_RATE.create();
		case 43 :
			return Quantity.CONVECTIVE_FLUX.create();
		case 44 :
			return Quantity.GAS_TEMPERATURE.create();
		case 45 :
			return Quantity.GAUGE_HEAT_FLUX.create();
		case 46 :
			return Quantity.HEAT_FLUX.create();
		case 47 :
			return Quantity.HEAT_TRANSFER_COEFFICIENT.create();
		case 48 :
			return Quantity.INCIDENT_HEAT_FLUX.create();
		case 49 :
			return Quantity.INSIDE_WALL_TEMPERATURE.create();
		case 50 :
			return Quantity.MASS_LOSS.create();
		case 51 :
			return Quantity.NORMAL_VELOCITY.create();
		case 52 :
			return Quantity.PRESSURE_COEFFICIENT.create();
		case 53 :
			return Quantity.RADIATIVE_FLUX.create();
		case 54 :
			return Quantity.RADIOMETER.create();
		case 55 :
			return Quantity.WALL_TEMPERATURE.create();
		case 56 :
			return Quantity.WALL_THICKNESS.create();
		case 57 :
			return Quantity.SURFACE_DENSITY.create();
		case 70 :
			return Quantity.HEAT_FLOW.create();
		case 71 :
			return Quantity.HRR.create();
		case 72 :
			return Quantity.MASS_FLOW.create();
		case 73 :
			return Quantity.VOLUME_FLOW.create();
		case 90 :
			return Quantity.LAYER_HEIGHT.create();
		case 91 :
			return Quantity.LOWER_TEMPERATURE.create();
		case 92 :
			return Quantity.PATH_OBSCURATION.create();
		case 93 :
			return Quantity.UPPER_TEMPERATURE.create();
		// From here on the ids are sparse large values; each is matched exactly, with no ranges.
		case 303 :
			return Quantity.ENTHALPY.create();
		case 506 :
			return Quantity.CPU_TIME.create();
		case 751 :
			return Quantity.FED.create();
		case 2100 :
			return Quantity.ACTUATED_SPRINKLERS.create();
		case 2106 :
			return Quantity.SPECIFIC_ENTHALPY.create();
		case 2291 :
			return Quantity.ITERATION.create();
		case 2734 :
			return Quantity.SPECIFIC_HEAT.create();
		case 4399 :
			return Quantity.PRESSURE_ZONE.create();
		case 8767 :
			return Quantity.AVERAGE_SPECIFIC_HEAT.create();
		case 29247 :
			return Quantity.RELATIVE_HUMIDITY.create();
		case 36671 :
			return Quantity.TIME_STEP.create();
		case 39677 :
			return Quantity.CONDUCTIVITY.create();
		case 40845 :
			return Quantity.OPTICAL_DENSITY.create();
		case 405123 :
			return Quantity.OPEN_NOZZLES.create();
		case 598927 :
			return Quantity.WALL_CLOCK_TIME.create();
		case 1217530 :
			return Quantity.ASPIRATION.create();
		case 2305007 :
			return Quantity.TURBULENCE_RESOLUTION.create();
		case 36690154 :
			return Quantity.CABLE_TEMPERATURE.create();
		case 45039256 :
			return Quantity.TIME.create();
		}
		// unknown id
		assert false;
		// An unlisted id such as 35 trips the preceding assertion when assertions are enabled;
		// with them disabled the method returns null, which callers must handle.
		return null;
	}

	/**
	 * Creates the given quantity for the species of a mixture fraction component.
	 */	
	private static ObjectQuantity newObjQuant(ExSpecList.MixFrac mf, Quantity quantity) {
		// Creates the quantity for mf.spec, the species held by the component, so the result is
		// tied to that species.
		return quantity.create(mf.spec);
	}
}
