/*
 * Lists every output quantity the program can offer. Each constant is a fixed record: a display
 * label from Intl.intl, an integer unit type, a QuantityType, a long of output flags, a
 * mix-fraction-only flag, an optional category string, and parallel arrays of required object
 * types and per-type filters. The four constructors all funnel into the last one, which splits a
 * trailing varargs list into those two arrays. The create methods build a StaticQuantity when no
 * objects are required and an ObjectQuantity otherwise, and checkArgs/isValidArgs match the
 * supplied objects position by position against requiredTypes and typeFilters. isDeprecated finds
 * constants marked with FDSDeprecated by runtime reflection.
 */
package eltabex.domain.quantity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.util.Predicates;

/**
 * An enumeration of all possible output quantity types that
 * {@link IQuantity} can represent.
 */
public enum Quantity {

	/**
	 * Constants with four arguments use the shortest constructor, so mixFracOnly is false,
	 * category is null and both requiredTypes and typeFilters are empty; create() with no objects
	 * is the only valid way to build one. values() returns the constants in this declaration
	 * order, so inserting a constant anywhere shifts the ordinal of every constant after it.
	 */
	ABSORPTION_COEFFICIENT(Intl.intl("Absorption Coefficient"),
		UnitSystem.ABSORPTION_COEFFICIENT, QuantityType.GAS, 572234297438568673L),

    /**
     * The outputTypes slot takes a QuantityOutput constant here rather than a literal, so this
     * quantity's flags are whatever that constant holds; ASPIRATION and similar entries pass a
     * literal long instead.
     */
    ADIABATIC_SURFACE_TEMPERATURE_GAS(Intl.intl("Adiabatic Surface Temperature Gas"),
            UnitSystem.TEMP, QuantityType.GAS, QuantityOutput.DEVICE_1D),

    /**
     * A fifth boolean argument selects the constructor that sets mixFracOnly, here true. With 0L,
     * no bit of outputTypes is set for this quantity.
     */
    ASPIRATION(Intl.intl("Aspiration"),
            UnitSystem.ASPIRATION, QuantityType.GAS, 0L,
            true),

	/**
	 * FDSDeprecated is kept at runtime, so isDeprecated returns true for this constant. The
	 * annotation's two members hold different kinds of version: vFDS is a string and vPyro is an
	 * integer.
	 */
	@FDSDeprecated(vFDS = "6.6.0", vPyro = 121)
	AVERAGE_SPECIFIC_HEAT(Intl.intl("Average Specific Heat"),
			UnitSystem.SPEC_HEAT, QuantityType.GAS, 572234297438568673L),

	/**
	 * Annotations go on the constant itself. isDeprecated looks up the field with the constant's
	 * identifier, so moving the annotation anywhere else would make it invisible to that check.
	 */
	@FDSDeprecated(vFDS = "6.0.1", vPyro = 83)
    CABLE_TEMPERATURE(Intl.intl("Cable Temperature"),
            UnitSystem.TEMP, QuantityType.GAS, 0L),

	/**
	 * This entry has the same unit type, quantity type and outputTypes value as
	 * ABSORPTION_COEFFICIENT. Only the label and the unit separate many of the gas quantities.
	 */
	CONDUCTIVITY(Intl.intl("Conductivity"),
        UnitSystem.CONDUCTIVITY, QuantityType.GAS, 572234297438568673L),

	/**
	 * The label "Density" is also used by SPEC_DENSITY and MATL_DENSITY. Labels are therefore not
	 * unique, and code that must tell constants apart has to use the constant itself or name(),
	 * not the name field.
	 */
	DENSITY(Intl.intl("Density"),
			UnitSystem.DENSITY, QuantityType.GAS, 572234297507774945L),

	/**
	 * This is another plain four-argument gas entry with no required objects.
	 */
	DIVERGENCE(Intl.intl("Divergence"),
        UnitSystem.DIVERGENCE, QuantityType.GAS, 572234297438568673L),

	/**
	 * ENTHALPY and SENSIBLE_ENTHALPY share one unit type and one outputTypes value and differ only
	 * in label.
	 */
	ENTHALPY(Intl.intl("Enthalpy"),
            UnitSystem.ENTHALPY, QuantityType.GAS, 572234297507774689L),

	SENSIBLE_ENTHALPY(Intl.intl("Sensible Enthalpy"),
			UnitSystem.ENTHALPY, QuantityType.GAS, 572234297507774689L),

	/**
	 * EXTINCTION is unitless, while EXTINCTION_COEFFICIENT below has its own unit type and is
	 * restricted to the mixture fraction model.
	 */
	EXTINCTION(Intl.intl("Extinction"),
			UnitSystem.UNITLESS, QuantityType.GAS, 129L),

	/**
	 * The trailing true sets mixFracOnly. The other constructor paths leave it false.
	 */
	EXTINCTION_COEFFICIENT(Intl.intl("Extinction Coefficient"),
			UnitSystem.EXTINCTION_COEFFICIENT, QuantityType.GAS, 572234297438568673L,
			true),

	/**
	 * FED and FIC both set mixFracOnly and have outputTypes values that differ from the common gas
	 * value.
	 */
	FED(Intl.intl("Fractional Effective Dose (FED)"),
			UnitSystem.UNITLESS, QuantityType.GAS, 16777313L,
			true),

	FIC(Intl.intl("Fractional Irritant Concentration (FIC)"),
			UnitSystem.UNITLESS, QuantityType.GAS, 16777345L,
			true),

	/**
	 * This constant and its unit type are both named H and are used as they stand.
	 */
	H(Intl.intl("H"),
			UnitSystem.H, QuantityType.GAS, 572234297438568673L),

	HRRPUL(Intl.intl("Heat Release Rate per Unit Length"),
            UnitSystem.HRRPUL, QuantityType.GAS, 572234297438568449L),

	HRRPUV(Intl.intl("Heat Release Rate per Unit Volume"),
        UnitSystem.HRRPUV, QuantityType.GAS, 572234297507774689L),

	MIXTURE_FRACTION(Intl.intl("Mixture Fraction"),
        UnitSystem.MIXTURE_FRACTION, QuantityType.GAS, 572234297438568673L),

	OPTICAL_DENSITY(Intl.intl("Optical Density"),
			UnitSystem.OPTICAL_DENSITY, QuantityType.GAS, 572234297438568673L,
			true),

	/**
	 * PRESSURE and BACKGROUND_PRESSURE share one unit type and one outputTypes value.
	 */
	PRESSURE(Intl.intl("Pressure"),
        UnitSystem.PRESSURE, QuantityType.GAS, 572234297442762977L),

	BACKGROUND_PRESSURE(Intl.intl("Background Pressure"),
			UnitSystem.PRESSURE, QuantityType.GAS, 572234297442762977L),

	/**
	 * This gas quantity uses the same HEAT_FLUX unit type as the solid heat-flux entries. The
	 * quantityType field, not the unit, separates them.
	 */
	RADIATIVE_HEAT_FLUX_GAS(Intl.intl("Radiative Heat Flux Gas"),
        UnitSystem.HEAT_FLUX, QuantityType.GAS, 540709100011388929L),

	GAUGE_HEAT_FLUX_GAS(Intl.intl("Gauge Heat Flux Gas"),
			UnitSystem.HEAT_FLUX, QuantityType.GAS, 572234297438568465L),

	RELATIVE_HUMIDITY(Intl.intl("Relative Humidity"),
			UnitSystem.RELATIVE_HUMIDITY, QuantityType.GAS, 572234297438568673L),

	SPECIFIC_ENTHALPY(Intl.intl("Specific Enthalpy"),
			UnitSystem.SPECIFIC_ENTHALPY, QuantityType.GAS, 572234297438568673L),

	SPECIFIC_SENSIBLE_ENTHALPY(Intl.intl("Specific Sensible Enthalpy"),
			UnitSystem.SPECIFIC_ENTHALPY, QuantityType.GAS, 572234297438568673L),

	SPECIFIC_HEAT(Intl.intl("Specific Heat"),
			UnitSystem.SPEC_HEAT, QuantityType.GAS, 572234297438568673L),

	/**
	 * TEMPERATURE has an outputTypes value of its own; THERMOCOUPLE just below uses another.
	 */
	TEMPERATURE(Intl.intl("Temperature"),
        UnitSystem.TEMP, QuantityType.GAS, 572234297438568929L),

	THERMOCOUPLE(Intl.intl("Thermocouple"),
            UnitSystem.TEMP, QuantityType.GAS, 572234297438568449L),

	/**
	 * The three velocity components and VELOCITY all carry identical fields apart from the label.
	 */
	U_VELOCITY(Intl.intl("U-Velocity"),
        UnitSystem.VELOCITY, QuantityType.GAS, 572234297438568673L),

	V_VELOCITY(Intl.intl("V-Velocity"),
			UnitSystem.VELOCITY, QuantityType.GAS, 572234297438568673L),

	W_VELOCITY(Intl.intl("W-Velocity"),
			UnitSystem.VELOCITY, QuantityType.GAS, 572234297438568673L),

	VELOCITY(Intl.intl("Velocity"),
        UnitSystem.VELOCITY, QuantityType.GAS, 572234297438568673L),

	VISCOSITY(Intl.intl("Viscosity"),
        UnitSystem.VISCOSITY, QuantityType.GAS, 572234297438568673L),

	/**
	 * VISIBILITY sets mixFracOnly. SPEC_VISIBILITY further down uses the same unit without that
	 * flag.
	 */
	VISIBILITY(Intl.intl("Visibility"),
        UnitSystem.VISIBILITY, QuantityType.GAS, 572234297438568673L,
            true),

	/**
	 * The solid quantities start here: quantityType is SOLID and the outputTypes values differ
	 * from the gas ones.
	 */
	ADIABATIC_SURFACE_TEMPERATURE(Intl.intl("Adiabatic Surface Temperature"),
			UnitSystem.TEMP, QuantityType.SOLID, 540709100045402129L),

	BACK_WALL_TEMPERATURE(Intl.intl("Back Wall Temperature"),
            UnitSystem.TEMP, QuantityType.SOLID, 540709100045402129L),

	/**
	 * This and several other solid entries share an outputTypes value that is different from the
	 * one used by WALL_TEMPERATURE and similar entries.
	 */
	BURNING_RATE(Intl.intl("Burning Rate"),
            UnitSystem.BURNING_RATE, QuantityType.SOLID, 541834999960633361L),

	CONVECTIVE_FLUX(Intl.intl("Convective Heat Flux"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	FRICTION_VELOCITY(Intl.intl("Friction Velocity"),
			UnitSystem.UNITLESS, QuantityType.SOLID, 540709100045402129L),

	GAS_TEMPERATURE(Intl.intl("Gas Temperature"),
			UnitSystem.TEMP, QuantityType.SOLID, 540709100045402129L),

	GAUGE_HEAT_FLUX(Intl.intl("Gauge Heat Flux"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	HEAT_FLUX(Intl.intl("Net Heat Flux"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	/**
	 * HEAT_TRANSFER_COEFFICIENT takes the HRRPUA unit type. Any unit compatibility check based on
	 * unitType treats it like a per-area rate.
	 */
	HEAT_TRANSFER_COEFFICIENT(Intl.intl("Heat Transfer Coefficient"),
            UnitSystem.HRRPUA, QuantityType.SOLID, 541834999960633361L),

	HRRPUA(Intl.intl("Heat Release Rate per Unit Area"),
        UnitSystem.HRRPUA, QuantityType.SOLID, 540709100045402129L),

	INCIDENT_HEAT_FLUX(Intl.intl("Incident Heat Flux"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	/**
	 * INSIDE_WALL_TEMPERATURE and WALL_THICKNESS use an outputTypes value that differs from the
	 * other solid temperatures.
	 */
	INSIDE_WALL_TEMPERATURE(Intl.intl("Inside Wall Temperature"),
            UnitSystem.TEMP, QuantityType.SOLID, 540709100045402113L),

	NORMAL_VELOCITY(Intl.intl("Normal Velocity"),
			UnitSystem.VELOCITY, QuantityType.SOLID, 540709100045402129L),

	PRESSURE_COEFFICIENT(Intl.intl("Pressure Coefficient"),
            UnitSystem.UNITLESS, QuantityType.SOLID, 540709100045402129L),

	RADIATIVE_FLUX(Intl.intl("Radiative Heat Flux"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	RADIOMETER(Intl.intl("Radiometer"),
		UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L),

	SOLID_CONDUCTIVITY(Intl.intl("Solid Conductivity"),
            UnitSystem.CONDUCTIVITY, QuantityType.SOLID, 540709100045402129L),

	SOLID_SPECIFIC_HEAT(Intl.intl("Solid Specific Heat"),
			UnitSystem.SPEC_HEAT, QuantityType.SOLID, 540709100045402129L),

	SURFACE_DENSITY(Intl.intl("Surface Density"),
            UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L),

	WALL_TEMPERATURE(Intl.intl("Wall Temperature"),
            UnitSystem.TEMP, QuantityType.SOLID, 540709100045402129L),

	WALL_THICKNESS(Intl.intl("Wall Thickness"),
			UnitSystem.LENGTH, QuantityType.SOLID, 540709100045402113L),

	/**
	 * Both normalized rates take their outputTypes from QuantityOutput.DEVICE_1D and share one
	 * unit type.
	 */
	NORMALIZED_HEATING_RATE(Intl.intl("Normalized Heating Rate"),
			UnitSystem.NORMALIZED_HEATING_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_1D),

	NORMALIZED_HEAT_RELEASE_RATE(Intl.intl("Normalized Heat Release Rate"),
			UnitSystem.NORMALIZED_HEATING_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_1D),

	/**
	 * MASS_LOSS is marked deprecated, so isDeprecated returns true for it even though the constant
	 * is still selectable.
	 */
	@FDSDeprecated(vFDS = "6.0.1", vPyro = 52)
	MASS_LOSS(Intl.intl("Mass Loss"),
			UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L),

	/**
	 * HRR takes QuantityOutput.DEVICE_3D, while the flow quantities below take DEVICE_2D.
	 */
	HRR(Intl.intl("Heat Release Rate"),
            UnitSystem.HEAT, QuantityType.GAS, QuantityOutput.DEVICE_3D),

	/**
	 * Every flow constant annotated in this group carries the same vFDS and vPyro values.
	 * isDeprecated only checks whether the annotation is present, not what its values are.
	 */
	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
	HEAT_FLOW(Intl.intl("Heat Flow"),
			UnitSystem.HEAT, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
    HEAT_FLOW_WALL(Intl.intl("Heat Flow Wall"),
            UnitSystem.HEAT, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
	MASS_FLOW(Intl.intl("Mass Flow"),
            UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
	MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"),
            UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
	VOLUME_FLOW(Intl.intl("Volume Flow"),
            UnitSystem.VOLUME_FLUX, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	@FDSDeprecated(vFDS = "6.7.8", vPyro = 150)
	VOLUME_FLOW_WALL(Intl.intl("Volume Flow Wall"),
            UnitSystem.VOLUME_FLUX, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	/**
	 * The directional flows are not deprecated and sit alongside the deprecated undirected ones.
	 */
	VOLUME_FLOW_X(Intl.intl("Volume Flow in X Direction"),
            UnitSystem.VOLUME_FLUX, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	VOLUME_FLOW_Y(Intl.intl("Volume Flow in Y Direction"),
            UnitSystem.VOLUME_FLUX, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	VOLUME_FLOW_Z(Intl.intl("Volume Flow in Z Direction"),
            UnitSystem.VOLUME_FLUX, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	VOLUME_FLOW_BOUNDARY(Intl.intl("Volume Flow in X Direction"), // todo duplicate to 'VOLUME_FLOW_X'?
            UnitSystem.VOLUME_FLUX, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	/**
	 * The enthalpy flows mirror the volume flows, with X, Y and Z as gas quantities and WALL as a
	 * solid quantity.
	 */
	ENTHALPY_FLOW_X(Intl.intl("Enthalpy Flow in X Direction"),
			UnitSystem.ENTHALPY_FLOW, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	ENTHALPY_FLOW_Y(Intl.intl("Enthalpy Flow in Y Direction"),
			UnitSystem.ENTHALPY_FLOW, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	ENTHALPY_FLOW_Z(Intl.intl("Enthalpy Flow in Z Direction"),
			UnitSystem.ENTHALPY_FLOW, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	ENTHALPY_FLOW_WALL(Intl.intl("Enthalpy Wall"),
			UnitSystem.ENTHALPY_FLOW, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	/**
	 * The NOSPEC_ entries have labels identical to the deprecated MASS_FLOW and MASS_FLOW_WALL and
	 * to the SPEC_ mass flows. Only the constant, and for SPEC_ the required species, tells them
	 * apart.
	 */
	NOSPEC_MASS_FLOW(Intl.intl("Mass Flow"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	NOSPEC_TOTAL_MASS_FLOW_WALL(Intl.intl("Total Mass Flow Wall"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_X(Intl.intl("Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Y(Intl.intl("Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Z(Intl.intl("Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	/**
	 * Each direction has a total, an advective and a diffusive variant. All of them are gas
	 * quantities sharing MASS_FLOW_RATE and DEVICE_2D.
	 */
	NOSPEC_MASS_FLOW_X_TOTAL(Intl.intl("Total Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Y_TOTAL(Intl.intl("Total Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Z_TOTAL(Intl.intl("Total Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_X_ADVECTIVE(Intl.intl("Advective Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Y_ADVECTIVE(Intl.intl("Advective Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Z_ADVECTIVE(Intl.intl("Advective Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	NOSPEC_MASS_FLOW_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D),

	/**
	 * The beam quantities take QuantityOutput.DEVICE_BEAM. Of these, only PATH_OBSCURATION sets
	 * mixFracOnly.
	 */
	LAYER_HEIGHT(Intl.intl("Layer Height"),
            UnitSystem.LENGTH, QuantityType.GAS, QuantityOutput.DEVICE_BEAM),

	LOWER_TEMPERATURE(Intl.intl("Lower Temperature"),
            UnitSystem.TEMP, QuantityType.GAS, QuantityOutput.DEVICE_BEAM),

	PATH_OBSCURATION(Intl.intl("Path Obscuration"),
			UnitSystem.TOTAL_OBSCURATION, QuantityType.GAS, QuantityOutput.DEVICE_BEAM,
			true),

	TRANSMISSION(Intl.intl("Transmission"),
            UnitSystem.OBSCURATION, QuantityType.GAS, QuantityOutput.DEVICE_BEAM),

	UPPER_TEMPERATURE(Intl.intl("Upper Temperature"),
            UnitSystem.TEMP, QuantityType.GAS, QuantityOutput.DEVICE_BEAM),

	/**
	 * These control-related gas quantities pass 0L, so no outputTypes bit is set for them.
	 */
	CHAMBER_OBSCURATION(Intl.intl("Chamber Obscuration"),
			UnitSystem.OBSCURATION, QuantityType.GAS, 0L),

	LINK_TEMPERATURE(Intl.intl("Link Temperature"),
			UnitSystem.TEMP, QuantityType.GAS, 0L),

	SPRINKLER_LINK_TEMPERATURE(Intl.intl("Sprinkler Link Temperature"),
			UnitSystem.TEMP, QuantityType.GAS, 0L),

	CONTROL_VALUE(Intl.intl("Control Value"),
			UnitSystem.UNITLESS, QuantityType.GAS, 0L),

	ACTUATED_SPRINKLERS(Intl.intl("Actuated Sprinklers"),
            UnitSystem.UNITLESS, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	CPU_TIME(Intl.intl("CPU Time"),
            UnitSystem.TIME, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	/**
	 * CPU_TIME_PER_STEP is deprecated, while CPU_TIME just above is not.
	 */
	@FDSDeprecated(vFDS = "6.7.6", vPyro = 139)
	CPU_TIME_PER_STEP(Intl.intl("CPU Time per Step"),
            UnitSystem.TIME, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	/**
	 * DEPOSITION_VELOCITY is a gas quantity that uses the same outputTypes value as many solid
	 * entries.
	 */
	DEPOSITION_VELOCITY(Intl.intl("Deposition Velocity"),
            UnitSystem.VELOCITY, QuantityType.GAS, 540709100045402129L),

	ITERATION(Intl.intl("Iteration"),
			UnitSystem.UNITLESS, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	NUMBER_OF_PARTICLES(Intl.intl("Number of Particles"),
			UnitSystem.UNITLESS, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	OPEN_NOZZLES(Intl.intl("Open Nozzles"),
            UnitSystem.UNITLESS, QuantityType.GAS, 572234297438568449L),

	PRESSURE_ZONE(Intl.intl("Pressure Zone"),
			UnitSystem.UNITLESS, QuantityType.GAS, 129L),

	TIME(Intl.intl("Time"),
            UnitSystem.TIME, QuantityType.GAS, 572234297438568673L),

	TIME_STEP(Intl.intl("Time Step"),
            UnitSystem.TIME, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	/**
	 * TURBULENCE_RESOLUTION is deprecated and uses the same small outputTypes literal as
	 * EXTINCTION and PRESSURE_ZONE.
	 */
	@FDSDeprecated(vFDS = "6.3", vPyro = 85)
	TURBULENCE_RESOLUTION(Intl.intl("Turbulence Resolution"),
            UnitSystem.UNITLESS, QuantityType.GAS, 129L),

	WALL_CLOCK_TIME(Intl.intl("Wall Clock Time"),
            UnitSystem.TIME, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	WALL_CLOCK_TIME_ITERATIONS(Intl.intl("Wall Clock Time Iterations"),
            UnitSystem.TIME, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	// special quantities that will be created per-species

	AERO_VOLUME_FRACTION(Intl.intl("Aerosol Volume Fraction"),
			UnitSystem.CONCENTRATION, QuantityType.GAS, 572234297438568673L,
			QuantityCategory.SPECIES, ExSpec.class),

	/**
	 * A QuantityCategory after outputTypes selects the varargs constructor, with mixFracOnly
	 * false. The trailing ExSpec.class makes requiredTypes hold one entry, so checkArgs expects
	 * exactly one ExSpec and create() without objects fails its assertion.
	 */
	SPEC_MASS_FRACTION(Intl.intl("Mass Fraction"),
			UnitSystem.MASS_FRACTION, QuantityType.GAS, 572234297507774689L,
			QuantityCategory.SPECIES, ExSpec.class),

	/**
	 * This is a per-species quantity. The constructor stores category.category as the string
	 * category, and typeFilters holds the always-true default because no Predicate follows
	 * ExSpec.class.
	 */
	SPEC_VOLUME_FRACTION(Intl.intl("Volume Fraction"),
			UnitSystem.CONCENTRATION, QuantityType.GAS, 572234297438568673L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLUX_X(Intl.intl("Mass Flux in X Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762977L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLUX_Y(Intl.intl("Mass Flux in Y Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762977L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLUX_Z(Intl.intl("Mass Flux in Z Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762977L,
			QuantityCategory.SPECIES, ExSpec.class),

	/**
	 * SPEC_MASS_FLUX is the solid counterpart of the three directional gas fluxes above it.
	 */
	SPEC_MASS_FLUX(Intl.intl("Mass Flux"),
			UnitSystem.MASS_FLUX, QuantityType.SOLID, 540709100045402129L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_DENSITY(Intl.intl("Density"),
			UnitSystem.DENSITY, QuantityType.GAS, 572234297507774689L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_VISIBILITY(Intl.intl("Visibility"),
			UnitSystem.VISIBILITY, QuantityType.GAS, 572234297438568673L,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_OPTICAL_DENSITY(Intl.intl("Optical Density"),
			UnitSystem.OPTICAL_DENSITY, QuantityType.GAS, 572234297438568673L,
			QuantityCategory.SPECIES, ExSpec.class),

	/**
	 * SPEC_SURFACE_DEPOSITION is a solid per-species quantity with an outputTypes value used by no
	 * other constant.
	 */
	SPEC_SURFACE_DEPOSITION(Intl.intl("Surface Deposition"),
			UnitSystem.SURFACE_DEPOSITION, QuantityType.SOLID, 573360197423005713L,
			QuantityCategory.SPECIES, ExSpec.class),

    SPEC_AMPUA(Intl.intl("Accumulated Mass Per Unit Area"),
            UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L,
            QuantityCategory.SPECIES, ExSpec.class),

    SPEC_CPUA(Intl.intl("Cooling Per Unit Area"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L,
            QuantityCategory.SPECIES, ExSpec.class),

    SPEC_MPUA(Intl.intl("Mass Per Unit Area"),
            UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L,
            QuantityCategory.SPECIES, ExSpec.class),

    SPEC_MPUV(Intl.intl("Mass Per Unit Volume"),
            UnitSystem.DENSITY, QuantityType.GAS, 572234297507774657L,
            QuantityCategory.SPECIES, ExSpec.class),

    /**
     * The per-species mass flows combine a required ExSpec with DEVICE_2D output, mirroring the
     * NOSPEC_ set.
     */
    SPEC_MASS_FLOW(Intl.intl("Mass Flow"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_TOTAL_MASS_FLOW_WALL(Intl.intl("Total Mass Flow Wall"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.SOLID, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_X(Intl.intl("Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Y(Intl.intl("Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Z(Intl.intl("Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_X_TOTAL(Intl.intl("Total Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Y_TOTAL(Intl.intl("Total Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Z_TOTAL(Intl.intl("Total Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_X_ADVECTIVE(Intl.intl("Advective Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Y_ADVECTIVE(Intl.intl("Advective Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Z_ADVECTIVE(Intl.intl("Advective Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in X Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in Y Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	SPEC_MASS_FLOW_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flow in Z Direction"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.GAS, QuantityOutput.DEVICE_2D,
			QuantityCategory.SPECIES, ExSpec.class),

	// Special quantities that will be created per material

	MATL_DENSITY(Intl.intl("Density"),
			UnitSystem.DENSITY, QuantityType.GAS, 572234297507774720L,
			QuantityCategory.MATERIAL, Material.class),

	/**
	 * Per-material entries require one Material object. MATL_DENSITY is a gas quantity and
	 * MATL_SOLID_DENSITY a solid one.
	 */
	MATL_SOLID_DENSITY(Intl.intl("Solid Density"),
            UnitSystem.DENSITY, QuantityType.SOLID, 540709100045402113L,
            QuantityCategory.MATERIAL, Material.class),

	// special quantities that will be created per-particle

	PART_ACMPUA(Intl.intl("Accumulated Mass Per Unit Area"),
			UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	/**
	 * A Predicate right after a class is taken as that class's filter. Each PART_ entry therefore
	 * pairs Particle with a MasslessPartFilter, and checkArgs rejects tracer particles using the
	 * filter's message.
	 */
	PART_CPUA(Intl.intl("Cooling Per Unit Area"),
            UnitSystem.HEAT_FLUX, QuantityType.SOLID, 541834999960633361L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	/**
	 * The three particle mass-flux entries share an outputTypes value that differs from the
	 * species mass fluxes.
	 */
	PART_MASS_FLUX_X(Intl.intl("Mass Flux of Particles in X Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762944L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	PART_MASS_FLUX_Y(Intl.intl("Mass Flux of Particles in Y Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762944L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	PART_MASS_FLUX_Z(Intl.intl("Mass Flux of Particles in Z Direction"),
			UnitSystem.MASS_FLUX, QuantityType.GAS, 572234297442762944L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	PART_MPUA(Intl.intl("Mass Per Unit Area"),
            UnitSystem.SURFACE_DENSITY, QuantityType.SOLID, 541834999960633361L,
            QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	/**
	 * PART_MPUV mirrors SPEC_MPUV, with the same unit and outputTypes, but requires a massive
	 * Particle instead of a species.
	 */
	PART_MPUV(Intl.intl("Mass Per Unit Volume"),
            UnitSystem.DENSITY, QuantityType.GAS, 572234297507774657L,
			QuantityCategory.PARTICLE, Particle.class,
				new MasslessPartFilter()),

	// special quantities created for static, monitor, device, boundary, and plate objects in hvac ducts

	HVAC_AIRCOIL_HEAT_EXCHANGE(Intl.intl("Heat Exchange Rate for an Aircoil"),
			UnitSystem.HEAT, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	/**
	 * The duct quantities require one HvacDuct and set no outputTypes bit.
	 */
	HVAC_DUCT_DENSITY(Intl.intl("Density of the Flow in a Duct"),
			UnitSystem.DENSITY, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_CELL_DENSITY(Intl.intl("Gas density in a Duct cell"),
			UnitSystem.DENSITY, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	/**
	 * The int literal 0 is widened to long for outputTypes and behaves the same as 0L.
	 */
	HVAC_DUCT_CELL_MASS_FRACTION(Intl.intl("Mass fraction of a species in a Duct cell"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_CELL_TEMPERATURE(Intl.intl("Gas temperature in a Duct cell"),
			UnitSystem.TEMP, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_CELL_VOLUME_FRACTION(Intl.intl("Volume fraction of a species in a Duct cell"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_ENTHALPY_FLOW(Intl.intl("Enthalpy flow in a Duct"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_LOSS(Intl.intl("Total flow loss coefficient for a Duct"),
			UnitSystem.UNITLESS, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_MASS_FLOW(Intl.intl("Mass Flow in a Duct"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, HvacDuct.class),

	/**
	 * Two classes make requiredTypes of length two in this order, so checkArgs needs the duct
	 * first and the species second. Swapping the objects fails the isInstance test at position 0.
	 */
	HVAC_DUCT_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Duct"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class, ExSpec.class),

	HVAC_DUCT_TEMPERATURE(Intl.intl("Temperature of the Flow in a Duct"),
			UnitSystem.TEMP, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_VELOCITY(Intl.intl("Velocity of a Duct"),
			UnitSystem.VELOCITY, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_VOLUME_FLOW(Intl.intl("Volumetric Flow in a Duct"),
			UnitSystem.VOLUME_FLUX, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	HVAC_DUCT_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Duct"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class, ExSpec.class),

	/**
	 * HVAC_DUCT_ENERGY_FLOW is the only deprecated HVAC quantity.
	 */
	@FDSDeprecated(vFDS = "6.8.0", vPyro = 162)
	HVAC_DUCT_ENERGY_FLOW(Intl.intl("Energy Flow in a Duct"),
			UnitSystem.HEAT, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	/**
	 * The last duct entry; the node entries that follow switch to HVAC_NODE and HvacNode.
	 */
	HVAC_FAN_PRESSURE(Intl.intl("Pressure output of a Fan in a Duct"),
			UnitSystem.PRESSURE, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC, HvacDuct.class),

	// special quantities created for static, monitor, device, boundary, and plate objects on hvac nodes

	HVAC_FILTER_LOADING(Intl.intl("Loading of a Species in a Filter"),
			UnitSystem.MASS, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class, ExSpec.class),

	/**
	 * HVAC_FILTER_LOSS needs only the node. HVAC_FILTER_LOADING above also needs a species after
	 * the node.
	 */
	HVAC_FILTER_LOSS(Intl.intl("Flow Loss through a Filter"),
			UnitSystem.UNITLESS, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	/**
	 * The node entries require one HvacNode, plus an ExSpec for the fraction variants.
	 */
	HVAC_NODE_DENSITY(Intl.intl("Density of the Flow through a Node"),
			UnitSystem.DENSITY, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	HVAC_NODE_ENTHALPY(Intl.intl("Enthalpy of the Flow through a Node"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	HVAC_NODE_SENSIBLE_ENTHALPY(Intl.intl("Sensible Enthalpy of the Flow through a Node"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	HVAC_NODE_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Node"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class, ExSpec.class),

	HVAC_NODE_PRESSURE(Intl.intl("Pressure of a Node"),
			UnitSystem.PRESSURE, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	/**
	 * Two HvacNode classes give requiredTypes length two, so exactly two nodes must be passed.
	 * Each gets its own always-true filter.
	 */
	HVAC_NODE_PRESSURE_DIFFERENCE(Intl.intl("Pressure Difference between Two Nodes"),
			UnitSystem.PRESSURE, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class, HvacNode.class),

	HVAC_NODE_TEMPERATURE(Intl.intl("Temperature of the Flow through a Node"),
			UnitSystem.TEMP, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class),

	HVAC_NODE_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Node"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC, HvacNode.class, ExSpec.class),

	// 'Out' versions of the above quantities are used by g'objs on HvacDucts and HvacNodes
	OUT_HVAC_AIRCOIL_HEAT_EXCHANGE(Intl.intl("Heat Exchange Rate for an Aircoil"),
			UnitSystem.HEAT, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC),

	/**
	 * The OUT_ entries list no classes after the category, so their requiredTypes are empty and
	 * create() builds a StaticQuantity. Several take QuantityOutput.HVAC_DUCT as outputTypes,
	 * where their non-OUT twins pass 0L.
	 */
	OUT_HVAC_DUCT_DENSITY(Intl.intl("Density of the Flow in a Duct"),
			UnitSystem.DENSITY, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_CELL_DENSITY(Intl.intl("Gas density in a Duct cell"),
			UnitSystem.DENSITY, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC),

	/**
	 * Here ExSpec.class remains, so this OUT_ entry still requires one species while dropping the
	 * duct.
	 */
	OUT_HVAC_DUCT_CELL_MASS_FRACTION(Intl.intl("Mass fraction of a species in a Duct cell"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, ExSpec.class),

	OUT_HVAC_DUCT_CELL_TEMPERATURE(Intl.intl("Gas temperature in a Duct cell"),
			UnitSystem.TEMP, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_CELL_VOLUME_FRACTION(Intl.intl("Volume fraction of a species in a Duct cell"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_DUCT, 0,
			QuantityCategory.HVAC, ExSpec.class),

	OUT_HVAC_DUCT_ENTHALPY_FLOW(Intl.intl("Enthalpy flow in a Duct"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_LOSS(Intl.intl("Total flow loss coefficient for a Duct"),
			UnitSystem.UNITLESS, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_MASS_FLOW(Intl.intl("Mass Flow in a Duct"),
			UnitSystem.MASS_FLOW_RATE, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Duct"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC, ExSpec.class),

	OUT_HVAC_DUCT_TEMPERATURE(Intl.intl("Temperature of the Flow in a Duct"),
			UnitSystem.TEMP, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_VELOCITY(Intl.intl("Velocity of a Duct"),
			UnitSystem.VELOCITY, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_VOLUME_FLOW(Intl.intl("Volumetric Flow in a Duct"),
			UnitSystem.VOLUME_FLUX, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC),

	OUT_HVAC_DUCT_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Duct"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_DUCT, QuantityOutput.HVAC_DUCT,
			QuantityCategory.HVAC, ExSpec.class),

	/**
	 * The OUT_ fan pressure keeps 0L. Its label differs from HVAC_FAN_PRESSURE only in letter
	 * case.
	 */
	OUT_HVAC_FAN_PRESSURE(Intl.intl("Pressure output of a fan in a Duct"),
			UnitSystem.PRESSURE, QuantityType.HVAC_DUCT, 0L,
			QuantityCategory.HVAC),

	/**
	 * OUT_HVAC_FILTER_LOADING requires a species but no node, and sets no outputTypes bit.
	 */
	OUT_HVAC_FILTER_LOADING(Intl.intl("Loading of a Species in a Filter"),
			UnitSystem.MASS, QuantityType.HVAC_NODE, 0,
			QuantityCategory.HVAC, ExSpec.class),

	OUT_HVAC_FILTER_LOSS(Intl.intl("Flow Loss through a Filter"),
			UnitSystem.UNITLESS, QuantityType.HVAC_NODE, 0,
			QuantityCategory.HVAC),

	/**
	 * The OUT_ node entries take QuantityOutput.HVAC_NODE, apart from the filter and
	 * pressure-difference ones, which pass zero.
	 */
	OUT_HVAC_NODE_DENSITY(Intl.intl("Density of the Flow through a Node"),
			UnitSystem.DENSITY, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC),

	OUT_HVAC_NODE_ENTHALPY(Intl.intl("Enthalpy of the Flow through a Node"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC),

	OUT_HVAC_NODE_SENSIBLE_ENTHALPY(Intl.intl("Sensible Enthalpy of the Flow through a Node"),
			UnitSystem.ENTHALPY, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC),

	OUT_HVAC_NODE_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Node"),
			UnitSystem.MASS_FRACTION, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC, ExSpec.class),

	OUT_HVAC_NODE_PRESSURE(Intl.intl("Pressure of a Node"),
			UnitSystem.PRESSURE, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC),
	/**
	 * Unlike HVAC_NODE_PRESSURE_DIFFERENCE, this OUT_ variant requires no nodes at all.
	 */
	OUT_HVAC_NODE_PRESSURE_DIFFERENCE(Intl.intl("Pressure Difference between Two Nodes"),
			UnitSystem.PRESSURE, QuantityType.HVAC_NODE, 0L,
			QuantityCategory.HVAC),

	OUT_HVAC_NODE_TEMPERATURE(Intl.intl("Temperature of the Flow through a Node"),
			UnitSystem.TEMP, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC),

	OUT_HVAC_NODE_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Node"),
			UnitSystem.CONCENTRATION, QuantityType.HVAC_NODE, QuantityOutput.HVAC_NODE,
			QuantityCategory.HVAC, ExSpec.class),

	/**
	 * The three cell velocity components share one small outputTypes literal.
	 */
	CELL_U(Intl.intl("Cell U"),
			UnitSystem.VELOCITY, QuantityType.GAS, 161L),

	CELL_V(Intl.intl("Cell V"),
			UnitSystem.VELOCITY, QuantityType.GAS, 161L),

	CELL_W(Intl.intl("Cell W"),
			UnitSystem.VELOCITY, QuantityType.GAS, 161L),

	/**
	 * YPLUS takes its outputTypes from QuantityOutput.BD1, which is used as it stands.
	 */
	YPLUS(Intl.intl("Viscous Wall Units"),
			UnitSystem.UNITLESS, QuantityType.SOLID, QuantityOutput.BD1),

	/**
	 * PDPA is a unitless gas quantity whose outputTypes is QuantityOutput.DEVICE_1D.
	 */
	PDPA(Intl.intl("Particle Diagnostics"),
			UnitSystem.UNITLESS, QuantityType.GAS, QuantityOutput.DEVICE_1D),

	/**
	 * INTEGRATED_INTENSITY uses the HRRPUA unit type and the same outputTypes value as PRESSURE.
	 */
	INTEGRATED_INTENSITY(Intl.intl("Integrated Intensity"),
            UnitSystem.HRRPUA, QuantityType.GAS, 572234297442762977L),

	/**
	 * RADIATION_LOSS shares its unit type and outputTypes with HRRPUV.
	 */
	RADIATION_LOSS(Intl.intl("Radiation Loss"),
            UnitSystem.HRRPUV, QuantityType.GAS, 572234297507774689L),

	/**
	 * The semicolon after this last constant ends the list, and the class body follows. New
	 * constants must go before it.
	 */
	CHEMISTRY_ITER(Intl.intl("Chemical Subiterations"),
            UnitSystem.UNITLESS, QuantityType.GAS, QuantityOutput.SLICE);

	//==================================================================================================================
	// filters for quantity types that are only allowed for certain object types
	//==================================================================================================================

	private static class MasslessPartFilter implements Predicate<Particle> {
		/**
		 * A particle passes unless it is of type TRACER, so only particles that have mass are
		 * accepted. checkArgs calls this after confirming the object is a Particle, so o is not
		 * null there.
		 */
		@Override
		public boolean test(Particle o) { return !o.isType(Particle.Type.TRACER); }

		/**
		 * checkArgs throws with the filter's toString as its message, so this text is what the
		 * user sees when a tracer particle is rejected.
		 */
		@Override
		public String toString() { return Intl.intl("Particle must have mass."); }
	}

	//==================================================================================================================
	// region enum quantity properties
	//==================================================================================================================

    /** The name of this quantity as it will be presented to the user. */
	public final String name;

    /** The unit type used to determine compatability between quantities. */
	public final int unitType;

    /** The type of value represented by this quantity. */
	public final QuantityType quantityType;

    /**
     * Flags used to indicate what types of objects can store this quantity as a
     * {@link StaticQuantity}.
     */
	public final long outputTypes;

	/** Boolean flag indicating whether or not this quantity is restricted
	 * to be used only for objects that use the Mixture Fraction combustion model. */
	public final boolean mixFracOnly;

	/** A value of an EP Category that can hold this Quantity; as in,
	 * all slices can be contained by geoms. @see {@link TVEntryPoint#category}. */
	public final String category;

	/**
	 * Holds the object classes, in order, that create and checkArgs expect, one entry per required
	 * argument. It is empty when the constructor received no classes.
	 */
	public final Class<? extends IPyroObject>[] requiredTypes;
	/**
	 * Runs parallel to requiredTypes and always has the same length. Index i holds the filter
	 * applied to the i-th argument, which is either a supplied Predicate or the
	 * Predicates.alwaysTrue() default.
	 */
	public final Predicate[] typeFilters;

	/**
	 * The basic form: mixFracOnly is false and, through the boolean constructor, the category is
	 * null with no extra arguments.
	 */
	Quantity(String name, int unitType, QuantityType quantityType, long outputTypes) {
		this(name, unitType, quantityType, outputTypes, false);
	}

	/**
	 * This form is used by the per-object constants. It fixes mixFracOnly at false and forwards
	 * the category and the varargs list unchanged.
	 */
	Quantity(String name, int unitType, QuantityType quantityType, long outputTypes,
			 QuantityCategory category, Object... args) {
		this(name, unitType, quantityType, outputTypes, false, category, args);
	}

	/**
	 * Passing null as the sixth argument binds it to the category parameter and leaves args as an
	 * empty array. The result has no category and no required objects.
	 */
	Quantity(String name, int unitType, QuantityType quantityType, long outputTypes,
			boolean mixFracOnly) {
		this(name, unitType, quantityType, outputTypes, mixFracOnly, null);
	}

	/**
	 * Every constant is built here, and the fields it sets are final. A bad args list, such as a
	 * non-Class value where a type is expected, throws during enum initialization and makes the
	 * whole Quantity class unusable.
	 */
	Quantity(String name, int unitType, QuantityType quantityType, long outputTypes,
			 boolean mixFracOnly, QuantityCategory category, Object... args) {
		this.name = name;
		this.unitType = unitType;
		this.quantityType = quantityType;
		this.outputTypes = outputTypes;
		this.mixFracOnly = mixFracOnly;
		// Only the category's string is kept, and a null category leaves the field null rather
		// than throwing.
		this.category = category == null ? null : category.category;

		// extract the variable number of PyroObjects and Filters used to construct the required types/filter lists

		List<Class> types = new ArrayList<>();
		// Filters are collected alongside the types so that both arrays end up index-aligned.
		List<Predicate<? extends IPyroObject>> filters = new ArrayList<>();

		// Walks args as a sequence of classes, each optionally followed by one Predicate. For
		// example, [Particle.class, filter] yields one type and that filter, and [HvacNode.class,
		// HvacNode.class] yields two types with default filters.
		for (int i = 0; i < args.length; i++) {
			// Each position that is not consumed as a filter must be a Class. Any other value
			// throws a ClassCastException at this point.
			Class type = (Class)args[i];
			// When no Predicate follows a class, this default filter is used, so every type has a
			// filter to call in checkArgs.
			Predicate filter = Predicates.alwaysTrue();
			// Looks one element ahead, checking the bound first so that a class in the last
			// position simply keeps the default filter.
			if (i + 1 < args.length && args[i + 1] instanceof Predicate) {
				filter = (Predicate)args[i + 1];
				// Skips the consumed Predicate, so the loop's own increment moves to the next
				// class. Without this, the predicate would be cast to Class and fail.
				i++;
			}
			// The type and its filter are added together, which keeps the two lists the same
			// length.
			types.add(type);
			filters.add(filter);
		}

		// Converts both lists to arrays of equal length; both are empty when args was empty.
		requiredTypes = types.toArray(new Class[types.size()]);
		// The array is raw, so the per-type filter generics are not checked here. checkArgs
		// narrows each argument with type.cast before testing it.
		typeFilters = filters.toArray(new Predicate[filters.size()]);
	}

	//endregion

	//==================================================================================================================
	// region deprecated quantities

	@Retention(RetentionPolicy.RUNTIME)
	public @interface FDSDeprecated {
		/** The latest version of FDS which the quantity was supported. **/
		String vFDS();

		/** The latest version of Eltabex which output the quantity. **/
		int vPyro();
	}

	/**
	 * Gets whether or not this FDS quantity type
	 * is deprecated or not.
	 *
	 * @return true if the quantity is deprecated
	 */
	public boolean isDeprecated() {
		// Uses reflection because the annotation sits on the constant's field, and enum constants
		// are public static fields of the enum class.
		try {
			// name() is the constant's identifier, such as MASS_LOSS, not the display label held
			// in the name field. Passing the label would throw NoSuchFieldException for almost
			// every constant.
			return Quantity.class.getField(name()).isAnnotationPresent(FDSDeprecated.class);
		} catch (NoSuchFieldException e) {
			// Every constant has a matching public field, so this branch is not expected. With
			// assertions enabled it fails loudly; otherwise the method falls back to reporting
			// false.
			assert false;
			return false;
		}
	}

	//endregion

	public StaticQuantity create() {
		// This form builds a StaticQuantity and is meant only for constants with no required
		// objects. The check runs only when assertions are enabled, so a wrong call without them
		// still builds a StaticQuantity.
		assert requiredTypes.length == 0;
		return new StaticQuantity(this);
	}

	public ObjectQuantity create(IPyroObject... args) {
		// Requires at least one object and a full match in isValidArgs. As with all asserts here,
		// the check is skipped unless assertions are enabled.
		assert args.length > 0 && isValidArgs(args);
		// The objects are passed to ObjectQuantity as given, in the same order checkArgs
		// validated.
		return new ObjectQuantity(this, args);
	}

	/**
	 * Accepts objects from a collection and picks the product type from the constant rather than
	 * from the argument count. An empty collection for a constant with no required types yields a
	 * StaticQuantity.
	 */
	public IQuantity create(Collection<? extends IPyroObject> args) {
		// The collection's iteration order becomes the argument order that checkArgs matches
		// against requiredTypes, so for two-object quantities the collection must be ordered.
		IPyroObject[] vargs = args.toArray(new IPyroObject[args.size()]);
		assert isValidArgs(vargs);
		// A non-empty requiredTypes leads to ObjectQuantity. Otherwise the objects are dropped,
		// and any objects supplied would already have failed the length check in the assertion.
		if (requiredTypes.length > 0) return new ObjectQuantity(this, vargs);
		return new StaticQuantity(this);
	}

	/** Returns true if the specified arguments are valid for this type of quantity. Otherwise, false. */
	public boolean isValidArgs(IPyroObject... args) {
		// Turns checkArgs into a boolean by catching every Exception. That includes a
		// NullPointerException from a null args array, which also yields false.
		try { checkArgs(args); return true; } catch (Exception e) { return false; }
	}

	/** Throws if the specified arguments are invalid for this type of quantity. Otherwise, silent. */
	public void checkArgs(IPyroObject... args) throws Exception {
		// The count is checked first so that the loop below can index requiredTypes and
		// typeFilters by i without going out of bounds. Too many and too few objects are both
		// rejected.
		if (args.length != requiredTypes.length)
			throw new Exception(String.format(Intl.intl("%d objects must be specified."), requiredTypes.length));

		// Arguments are matched strictly by position, so the i-th object must fit the i-th
		// required type.
		for (int i = 0; i < args.length; i++) {
			// Raw Class is used so that isInstance and cast work for any required type.
			Class type = requiredTypes[i];

			// isInstance is false for null, so a null element is rejected here with the type
			// message rather than reaching the filter.
			if (!type.isInstance(args[i])) {
				// The index i in the message is zero-based, so the first object is reported as
				// object 0. The category name comes from TVEntryPoints for the required class.
				String msg = String.format(Intl.intl("Object %1$d must be a %2$s."), i, TVEntryPoints.ep(type).getCategoryName());
				throw new Exception(msg);
			}

			// The filter is called only after the instance check, so a filter such as
			// MasslessPartFilter always receives an object of its declared type. The cast keeps
			// that explicit for the raw predicate.
			if (!typeFilters[i].test(type.cast(args[i])))
				throw new Exception(typeFilters[i].toString());
		}
	}

	/**
	 * Equals the length of both requiredTypes and typeFilters, and it is the exact count checkArgs
	 * demands; it is zero for constants built without classes.
	 */
	public int getNumArgs() { return requiredTypes.length; }

}
