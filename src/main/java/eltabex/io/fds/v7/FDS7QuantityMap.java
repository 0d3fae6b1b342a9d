package eltabex.io.fds.v7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.util.Pair;

/**
FDS/EltaBex quantity mapping services.
*/
public class FDS7QuantityMap {
	public static final String CONTROL = "CONTROL";
	public static final String LINK_TEMPERATURE = "LINK TEMPERATURE";
	public static final String SPOT_OBSCURATION = "spot obscuration";
	public static final String CHAMBER_OBSCURATION = "CHAMBER OBSCURATION";
	public static final String SPRINKLER_LINK_TEMPERATURE = "SPRINKLER LINK TEMPERATURE";
	public static final String ASPIRATION = "ASPIRATION";
	public static final String HEAT_FLOW = "HEAT FLOW";
	public static final String MASS_FLOW = "MASS FLOW";
	public static final String VOLUME_FLOW = "VOLUME FLOW";
	public static final String CABLE_TEMPERATURE = "CABLE TEMPERATURE";
	public static final String FDS_TIME = "TIME";
	private final Map<Quantity, String> d_pyroToFDSMap = new HashMap<>();
	private final Map<String, IQuantity> d_fdsToPyroPredefMap = new HashMap<>();
	private final Map<String, Quantity> d_fdsToPyroObjMap = new HashMap<>();
	private final List<Pair<String, Quantity>> d_fdsToPyroLegPostfixMap = new ArrayList<>();
	private final Map<String, IQuantity> d_fdsToPyroPredefFlowMap = new HashMap<>();
	private final Map<String, Quantity> d_fdsToPyroObjFlowMap = new HashMap<>();
	private final Map<Quantity, Map<Byte, Quantity>> d_legacyFlowMap = new HashMap<>();

	/**
	Instantiate a new instance and build all quantity name mappings.
	*/
	public FDS7QuantityMap() {
		// Registration order matters for the reverse map. The first alias given is the one
		// rendered, and later registrations of an FDS name replace earlier ones in the forward
		// maps.
		mapPredef(Quantity.ABSORPTION_COEFFICIENT, "ABSORPTION COEFFICIENT", "ABSORPTION_COEFFICIENT");
		//NOTE: we have to put the "fixed" name first since this is the name used during rendering
		mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS, "ADIABATIC SURFACE TEMPERATURE GAS");
		mapPredef(Quantity.AVERAGE_SPECIFIC_HEAT, "AVERAGE SPECIFIC HEAT");
		mapPredef(Quantity.BACKGROUND_PRESSURE, "BACKGROUND PRESSURE");
		mapPredef(Quantity.CONDUCTIVITY, "CONDUCTIVITY");
		mapPredef(Quantity.DENSITY, "DENSITY");
		mapPredef(Quantity.DIVERGENCE, "DIVERGENCE");
		mapPredef(Quantity.ENTHALPY, "ENTHALPY");
		mapPredef(Quantity.SENSIBLE_ENTHALPY, "SENSIBLE ENTHALPY");
		mapPredef(Quantity.EXTINCTION_COEFFICIENT, "EXTINCTION COEFFICIENT", "extinction coefficient");
		mapPredef(Quantity.FED, "FED");
		mapPredef(Quantity.FIC, "FIC");
		mapPredef(Quantity.H, "H");
		mapPredef(Quantity.HRRPUA, "HRRPUA");
		mapPredef(Quantity.HRRPUV, "HRRPUV");
		mapPredef(Quantity.MIXTURE_FRACTION, "MIXTURE FRACTION", "MIXTURE_FRACTION");
		mapPredef(Quantity.OPTICAL_DENSITY, "OPTICAL DENSITY");
		mapPredef(Quantity.PRESSURE, "PRESSURE");
		mapPredef(Quantity.RADIATIVE_HEAT_FLUX_GAS, "RADIATIVE HEAT FLUX GAS");
		mapPredef(Quantity.GAUGE_HEAT_FLUX_GAS, "GAUGE HEAT FLUX GAS");
		mapPredef(Quantity.RELATIVE_HUMIDITY, "RELATIVE HUMIDITY");
		mapPredef(Quantity.SPECIFIC_ENTHALPY, "SPECIFIC ENTHALPY");
		mapPredef(Quantity.SPECIFIC_SENSIBLE_ENTHALPY, "SPECIFIC SENSIBLE ENTHALPY");
		mapPredef(Quantity.SPECIFIC_HEAT, "SPECIFIC HEAT");
		mapPredef(Quantity.TEMPERATURE, "TEMPERATURE");
		mapPredef(Quantity.THERMOCOUPLE, "THERMOCOUPLE");
		mapPredef(Quantity.U_VELOCITY, "U-VELOCITY");
		mapPredef(Quantity.V_VELOCITY, "V-VELOCITY");
		mapPredef(Quantity.W_VELOCITY, "W-VELOCITY");
		mapPredef(Quantity.VELOCITY, "VELOCITY");
		mapPredef(Quantity.VISCOSITY, "VISCOSITY");
		mapPredef(Quantity.VISIBILITY, "VISIBILITY", "visibility");
		mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE, "ADIABATIC SURFACE TEMPERATURE", "ADIABATIC_SURFACE_TEMPERATURE");
		mapPredef(Quantity.BACK_WALL_TEMPERATURE, "BACK WALL TEMPERATURE", "BACK_WALL_TEMPERATURE");
		mapPredef(Quantity.BURNING_RATE, "BURNING RATE", "BURNING_RATE");
		mapPredef(Quantity.CONVECTIVE_FLUX, "CONVECTIVE HEAT FLUX", "CONVECTIVE_FLUX");
		mapPredef(Quantity.FRICTION_VELOCITY, "FRICTION VELOCITY");
		mapPredef(Quantity.GAS_TEMPERATURE, "GAS TEMPERATURE");
		mapPredef(Quantity.GAUGE_HEAT_FLUX, "GAUGE HEAT FLUX", "GAUGE_HEAT_FLUX");
		mapPredef(Quantity.HEAT_FLUX, "NET HEAT FLUX", "HEAT_FLUX");
		mapPredef(Quantity.HEAT_TRANSFER_COEFFICIENT, "HEAT TRANSFER COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
		mapPredef(Quantity.INCIDENT_HEAT_FLUX, "INCIDENT HEAT FLUX", "INCIDENT_HEAT_FLUX");
		mapPredef(Quantity.INSIDE_WALL_TEMPERATURE, "INSIDE WALL TEMPERATURE", "INSIDE_WALL_TEMPERATURE");
		mapPredef(Quantity.NORMAL_VELOCITY, "NORMAL VELOCITY", "NORMAL_VELOCITY");
		mapPredef(Quantity.PRESSURE_COEFFICIENT, "PRESSURE COEFFICIENT", "PRESSURE_COEFFICIENT");
		mapPredef(Quantity.RADIATIVE_FLUX, "RADIATIVE HEAT FLUX", "RADIATIVE_FLUX");
		mapPredef(Quantity.RADIOMETER, "RADIOMETER");
		mapPredef(Quantity.SOLID_CONDUCTIVITY, "SOLID CONDUCTIVITY");
		mapPredef(Quantity.SOLID_SPECIFIC_HEAT, "SOLID SPECIFIC HEAT");
		mapPredef(Quantity.SURFACE_DENSITY, "SURFACE DENSITY");
		mapPredef(Quantity.WALL_TEMPERATURE, "WALL TEMPERATURE", "WALL_TEMPERATURE");
		mapPredef(Quantity.WALL_THICKNESS, "WALL THICKNESS", "WALL_THICKNESS");
		mapPredef(Quantity.HEAT_FLOW, "HEAT FLOW");
		mapPredef(Quantity.HEAT_FLOW_WALL, "HEAT FLOW WALL");
		mapPredef(Quantity.HRR, "HRR");
		mapPredef(Quantity.MASS_FLOW, "MASS FLOW");
		mapPredef(Quantity.MASS_FLOW_WALL, "MASS FLOW WALL");
		mapPredef(Quantity.VOLUME_FLOW, "VOLUME FLOW");
		mapPredef(Quantity.VOLUME_FLOW_WALL, "VOLUME FLOW WALL");
		// These FDS names also exist in the predefined map for other quantities. The flow map is
		// separate so that flow parsing returns the flow quantity while normal parsing still
		// returns the velocity.
		mapFlowPredef(Quantity.VOLUME_FLOW_X, "U-VELOCITY");
		mapFlowPredef(Quantity.VOLUME_FLOW_Y, "V-VELOCITY");
		mapFlowPredef(Quantity.VOLUME_FLOW_Z, "W-VELOCITY");
		mapFlowPredef(Quantity.VOLUME_FLOW_BOUNDARY, "NORMAL VELOCITY");
		mapFlowPredef(Quantity.ENTHALPY_FLOW_X, "ENTHALPY FLUX X");
		mapFlowPredef(Quantity.ENTHALPY_FLOW_Y, "ENTHALPY FLUX Y");
		mapFlowPredef(Quantity.ENTHALPY_FLOW_Z, "ENTHALPY FLUX Z");
		mapFlowPredef(Quantity.ENTHALPY_FLOW_WALL, "ENTHALPY FLUX WALL");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW, "MASS FLUX");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_WALL, "MASS FLUX WALL");
		mapFlowPredef(Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL, "TOTAL MASS FLUX WALL");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X, "MASS FLUX X");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y, "MASS FLUX Y");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z, "MASS FLUX Z");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_TOTAL, "TOTAL MASS FLUX X");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_TOTAL, "TOTAL MASS FLUX Y");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_TOTAL, "TOTAL MASS FLUX Z");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE, "ADVECTIVE MASS FLUX X");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE, "ADVECTIVE MASS FLUX Y");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE, "ADVECTIVE MASS FLUX Z");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE, "DIFFUSIVE MASS FLUX X");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE, "DIFFUSIVE MASS FLUX Y");
		mapFlowPredef(Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE, "DIFFUSIVE MASS FLUX Z");
		mapPredef(Quantity.LAYER_HEIGHT, "LAYER HEIGHT");
		mapPredef(Quantity.LOWER_TEMPERATURE, "LOWER TEMPERATURE");
		mapPredef(Quantity.PATH_OBSCURATION, "PATH OBSCURATION", "path obscuration");
		mapPredef(Quantity.TRANSMISSION, "TRANSMISSION");
		mapPredef(Quantity.UPPER_TEMPERATURE, "UPPER TEMPERATURE");
		mapPredef(Quantity.CHAMBER_OBSCURATION, "CHAMBER OBSCURATION");
		mapPredef(Quantity.LINK_TEMPERATURE, "LINK TEMPERATURE");
		mapPredef(Quantity.SPRINKLER_LINK_TEMPERATURE, "SPRINKLER LINK TEMPERATURE");
		mapPredef(Quantity.ACTUATED_SPRINKLERS, "ACTUATED SPRINKLERS");
		mapPredef(Quantity.CPU_TIME, "CPU TIME");
		mapPredef(Quantity.CPU_TIME_PER_STEP, "CPU TIME PER STEP");
		mapPredef(Quantity.DEPOSITION_VELOCITY, "DEPOSITION VELOCITY");
		mapPredef(Quantity.ITERATION, "ITERATION");
		mapPredef(Quantity.NUMBER_OF_PARTICLES, "NUMBER OF PARTICLES");
		mapPredef(Quantity.OPEN_NOZZLES, "OPEN NOZZLES");
		mapPredef(Quantity.PRESSURE_ZONE, "PRESSURE ZONE");
		mapPredef(Quantity.TIME, "TIME");
		mapPredef(Quantity.TIME_STEP, "TIME STEP");
		mapPredef(Quantity.TURBULENCE_RESOLUTION, "TURBULENCE RESOLUTION");
		mapPredef(Quantity.WALL_CLOCK_TIME, "WALL CLOCK TIME");
		mapPredef(Quantity.WALL_CLOCK_TIME_ITERATIONS, "WALL CLOCK TIME ITERATIONS");
		mapPredef(Quantity.CELL_U, "CELL U");
		mapPredef(Quantity.CELL_V, "CELL V");
		mapPredef(Quantity.CELL_W, "CELL W");
		mapPredef(Quantity.YPLUS, "VISCOUS WALL UNITS");
		mapPredef(Quantity.PDPA, "PDPA");
		mapPredef(Quantity.INTEGRATED_INTENSITY, "INTEGRATED INTENSITY");
		mapPredef(Quantity.HRRPUL, "HRRPUL");
		mapPredef(Quantity.EXTINCTION, "EXTINCTION");
		mapPredef(Quantity.NORMALIZED_HEATING_RATE, "NORMALIZED HEATING RATE");
		mapPredef(Quantity.NORMALIZED_HEAT_RELEASE_RATE, "NORMALIZED HEAT RELEASE RATE");
		mapPredef(Quantity.RADIATION_LOSS, "RADIATION LOSS");
		// The first name is the one written on render. The second is accepted only when parsing.
		mapPredef(Quantity.CHEMISTRY_ITER, "CHEMICAL SUBITERATIONS", "CHEMISTRY SUBITERATIONS");

		mapObj(Quantity.PART_ACMPUA, "AMPUA");
		mapObj(Quantity.PART_CPUA, "CPUA");
		mapObj(Quantity.PART_MASS_FLUX_X, "PARTICLE FLUX X");
		mapObj(Quantity.PART_MASS_FLUX_Y, "PARTICLE FLUX Y");
		mapObj(Quantity.PART_MASS_FLUX_Z, "PARTICLE FLUX Z");
		mapObj(Quantity.PART_MPUA, "MPUA");
		mapObj(Quantity.PART_MPUV, "MPUV");
		mapObj(Quantity.SPEC_AMPUA, "AMPUA_Z");
		mapObj(Quantity.SPEC_CPUA, "CPUA_Z");
		// "MASS FLUX" also appears in the flow maps. Plain and flow parsing use different maps, so
		// each name resolves to the quantity for its own context.
		mapObj(Quantity.SPEC_MASS_FLUX, "MASS FLUX");
		mapObj(Quantity.SPEC_MASS_FLUX_X, "MASS FLUX X");
		mapObj(Quantity.SPEC_MASS_FLUX_Y, "MASS FLUX Y");
		mapObj(Quantity.SPEC_MASS_FLUX_Z, "MASS FLUX Z");
		mapObj(Quantity.SPEC_MPUA, "MPUA_Z");
		mapObj(Quantity.SPEC_MPUV, "MPUV_Z");
		mapObj(Quantity.SPEC_MASS_FRACTION, "MASS FRACTION");
		mapObj(Quantity.SPEC_VOLUME_FRACTION, "VOLUME FRACTION");
		// "DENSITY" is also a predefined name. Without a species argument, parsing falls back to
		// the predefined DENSITY.
		mapObj(Quantity.SPEC_DENSITY, "DENSITY");
		mapObj(Quantity.SPEC_VISIBILITY, "VISIBILITY");
		mapObj(Quantity.SPEC_OPTICAL_DENSITY, "OPTICAL DENSITY");
		mapObj(Quantity.AERO_VOLUME_FRACTION, "AEROSOL VOLUME FRACTION");

		mapObj(Quantity.SPEC_SURFACE_DEPOSITION, "SURFACE DEPOSITION");

		// These calls overwrite the reverse entries for the matching NOSPEC names only if the
		// quantities are equal. Each SPEC flow quantity gets its own reverse entry to the shared
		// FDS name.
		mapFlowObj(Quantity.SPEC_MASS_FLOW, "MASS FLUX");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_WALL, "MASS FLUX WALL");
		mapFlowObj(Quantity.SPEC_TOTAL_MASS_FLOW_WALL, "TOTAL MASS FLUX WALL");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_X, "MASS FLUX X");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Y, "MASS FLUX Y");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Z, "MASS FLUX Z");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_X_TOTAL, "TOTAL MASS FLUX X");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_TOTAL, "TOTAL MASS FLUX Y");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_TOTAL, "TOTAL MASS FLUX Z");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_X_ADVECTIVE, "ADVECTIVE MASS FLUX X");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE, "ADVECTIVE MASS FLUX Y");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE, "ADVECTIVE MASS FLUX Z");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE, "DIFFUSIVE MASS FLUX X");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE, "DIFFUSIVE MASS FLUX Y");
		mapFlowObj(Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE, "DIFFUSIVE MASS FLUX Z");
		
		mapObj(Quantity.MATL_SOLID_DENSITY, "SOLID DENSITY");
		
		mapObj(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE, "AIRCOIL HEAT EXCHANGE");
		mapObj(Quantity.HVAC_DUCT_DENSITY, "DUCT DENSITY");
		mapObj(Quantity.HVAC_DUCT_MASS_FLOW, "DUCT MASS FLOW");
		mapObj(Quantity.HVAC_DUCT_MASS_FRACTION, "DUCT MASS FRACTION");
		mapObj(Quantity.HVAC_DUCT_TEMPERATURE, "DUCT TEMPERATURE");
		mapObj(Quantity.HVAC_DUCT_VELOCITY, "DUCT VELOCITY");
		mapObj(Quantity.HVAC_DUCT_VOLUME_FLOW, "DUCT VOLUME FLOW");
		mapObj(Quantity.HVAC_DUCT_VOLUME_FRACTION, "DUCT VOLUME FRACTION");
		mapObj(Quantity.HVAC_FILTER_LOADING, "FILTER LOADING");
		mapObj(Quantity.HVAC_FILTER_LOSS, "FILTER LOSS");
		mapObj(Quantity.HVAC_NODE_DENSITY, "NODE DENSITY");
		mapObj(Quantity.HVAC_NODE_MASS_FRACTION, "NODE MASS FRACTION");
		mapObj(Quantity.HVAC_NODE_PRESSURE, "NODE PRESSURE");
		mapObj(Quantity.HVAC_NODE_TEMPERATURE, "NODE TEMPERATURE");
		mapObj(Quantity.HVAC_NODE_VOLUME_FRACTION, "NODE VOLUME FRACTION");
		mapObj(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE, "NODE PRESSURE DIFFERENCE");
		mapObj(Quantity.HVAC_NODE_ENTHALPY, "NODE ENTHALPY");

		// Runs after all registrations, but it depends only on Quantity constants, not on the maps
		// built above.
		constructLegacyFlowMap();
	}

	/**
	 * Builds the legacy flow table keyed by legacy quantity, then by plane byte 0, 1 or 2. Gas
	 * forms pick an axis-specific flow (plane 1 on VOLUME_FLOW gives VOLUME_FLOW_Y). Wall forms
	 * map every plane to the same boundary flow, because the plane does not matter there.
	 */
	private void constructLegacyFlowMap() {
		//mapping from legacy mass, heat, and volumetric flow measures to plane-specific flow quantities

		//volumetric
		Map<Byte, Quantity> volGas = new HashMap<>();
		volGas.put((byte)0, Quantity.VOLUME_FLOW_X);
		volGas.put((byte)1, Quantity.VOLUME_FLOW_Y);
		volGas.put((byte)2, Quantity.VOLUME_FLOW_Z);

		Map<Byte, Quantity> volSolid = new HashMap<>();
		volSolid.put((byte)0, Quantity.VOLUME_FLOW_BOUNDARY);
		volSolid.put((byte)1, Quantity.VOLUME_FLOW_BOUNDARY);
		volSolid.put((byte)2, Quantity.VOLUME_FLOW_BOUNDARY);

		//mass
		Map<Byte, Quantity> massGas = new HashMap<>();
		massGas.put((byte)0, Quantity.NOSPEC_MASS_FLOW_X);
		massGas.put((byte)1, Quantity.NOSPEC_MASS_FLOW_Y);
		massGas.put((byte)2, Quantity.NOSPEC_MASS_FLOW_Z);

		Map<Byte, Quantity> massSolid = new HashMap<>();
		massSolid.put((byte)0, Quantity.NOSPEC_MASS_FLOW);
		massSolid.put((byte)1, Quantity.NOSPEC_MASS_FLOW);
		massSolid.put((byte)2, Quantity.NOSPEC_MASS_FLOW);

		//heat
		Map<Byte, Quantity> heatGas = new HashMap<>();
		heatGas.put((byte)0, Quantity.ENTHALPY_FLOW_X);
		heatGas.put((byte)1, Quantity.ENTHALPY_FLOW_Y);
		heatGas.put((byte)2, Quantity.ENTHALPY_FLOW_Z);

		Map<Byte, Quantity> heatSolid = new HashMap<>();
		heatSolid.put((byte)0, Quantity.ENTHALPY_FLOW_WALL);
		heatSolid.put((byte)1, Quantity.ENTHALPY_FLOW_WALL);
		heatSolid.put((byte)2, Quantity.ENTHALPY_FLOW_WALL);

		d_legacyFlowMap.put(Quantity.VOLUME_FLOW, volGas);
		d_legacyFlowMap.put(Quantity.VOLUME_FLOW_WALL, volSolid);
		d_legacyFlowMap.put(Quantity.MASS_FLOW, massGas);
		d_legacyFlowMap.put(Quantity.MASS_FLOW_WALL, massSolid);
		d_legacyFlowMap.put(Quantity.HEAT_FLOW, heatGas);
		d_legacyFlowMap.put(Quantity.HEAT_FLOW_WALL, heatSolid);
	}

	private void mapObj(Quantity quantity, String fdsName) {
		mapObj(quantity, fdsName, null);
	}

	/**
	 * Later calls with the same FDS name replace the earlier entry in both maps. A reused name
	 * therefore maps to the last quantity registered.
	 */
	private void mapObj(Quantity quantity, String fdsName, String optLegPostfix) {
		d_fdsToPyroObjMap.put(fdsName, quantity);
		d_pyroToFDSMap.put(quantity, fdsName);
		if(optLegPostfix != null) {
			d_fdsToPyroLegPostfixMap.add(new Pair<>(optLegPostfix, quantity));
		}
	}

	/**
	 * Flow object names such as "MASS FLUX" share text with the plain object map. They are kept in
	 * a separate map so that only flow parsing resolves them to flow quantities.
	 */
	private void mapFlowObj(Quantity quantity, String fdsName) {
		d_fdsToPyroObjFlowMap.put(fdsName, quantity);
		d_pyroToFDSMap.put(quantity, fdsName);
	}

	/**
	 * Only argument-free quantities may be registered as predefined, since create() is called here
	 * with no objects.
	 */
	private void mapPredef(Quantity quantity, String...fdsNames) {
		assert(quantity.getNumArgs() == 0);
		mapPredef(quantity.create(), fdsNames);
	}

	/**
	 * Every alias maps to the same shared IQuantity instance. Only the first name is recorded for
	 * rendering, so the first alias is the one written back out.
	 */
	private void mapPredef(IQuantity quantity, String...fdsNames) {
		for(String fdsName : fdsNames) {
			d_fdsToPyroPredefMap.put(fdsName, quantity);
		}
		// Only argument-free quantities get a reverse entry, because parameterized forms are
		// rendered through the object maps.
		if(quantity.get().getNumArgs() == 0) {
			d_pyroToFDSMap.put(quantity.get(), fdsNames[0]);
		}
	}

	private void mapFlowPredef(Quantity quantity, String...fdsNames) {
		assert(quantity.getNumArgs() == 0);
		mapFlowPredef(quantity.create(), fdsNames);
	}

	private void mapFlowPredef(IQuantity quantity, String...fdsNames) {
		for(String fdsName : fdsNames) {
			d_fdsToPyroPredefFlowMap.put(fdsName, quantity);
		}
		if(quantity.get().getNumArgs() == 0) {
			d_pyroToFDSMap.put(quantity.get(), fdsNames[0]);
		}
	}

	/**
	Tries to parse a flow quantity from ID records. If the quantity or all of its arguments do not
	match an object name, then the linking of that quantity is returned (e.g.,
	{@link Quantity#NOSPEC_MASS_FLOW_X}) without arguments.
	@param parseInfo Parsing info.
	@param rec Current record.
	@param quantKey Quantity ID key.
	@param partIdKey Particle ID key.
	@param specIdKey Species ID key.
	@param matIdKey Material ID key.
	@param ductIdKey Duct ID key.
	@param nodeIdKey Node ID key.
	@param quantityRequired True if quantity is not allowed to be null.
	@return The quantity measure or null if not found.
	@throws FDSRecordFormatException If the quantity is required but missing, or if the quantity is an
			object quantity and an invalid LAGRANGIAN_CLASS, SPECIES, or MATERIAL is cited.
	*/
	public IQuantity parseFlowQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantKey,
			String partIdKey,
			String specIdKey,
			String matIdKey,
			String ductIdKey,
			String nodeIdKey,
			boolean quantityRequired)
				throws FDSRecordFormatException {
		String quantName = rec.getString(quantKey);
		if(quantName == null) {
			if(quantityRequired) {
				throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
			}
			else {
				return null;
			}
		}
		// A null key means the caller has no field for that type, so any argument of that type is
		// treated as missing.
		Object partId = partIdKey == null ? null : rec.get(partIdKey);
		Object specId = specIdKey == null ? null : rec.get(specIdKey);
		Object matId = matIdKey == null ? null : rec.get(matIdKey);
		Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
		Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);
		return parseFlowQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId);
	}

	/**
	Tries to parse a quantity from ID records. If the quantity or all of its arguments do not
	match an object name, then the static form of that quantity is returned without arguments.
	@param parseInfo Parsing info.
	@param rec Current record.
	@param quantKey Quantity ID key.
	@param partIdKey Particle ID key.
	@param specIdKey Species ID key.
	@param matIdKey Material ID key.
	@param ductIdKey Duct ID key.
	@param nodeIdKey Node ID key.
	@param quantityRequired True if quantity is not allowed to be null.
	@return The quantity measure or null if the quantity is missing (only if not required).
	@throws FDSRecordFormatException If the quantity is required but missing, unknown, or if the quantity
			is an object quantity and an invalid LAGRANGIAN_CLASS, SPECIES, or MATERIAL is cited.
	*/
	public IQuantity parseQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantKey,
			String partIdKey,
			String specIdKey,
			String matIdKey,
			String ductIdKey,
			String nodeIdKey,
			boolean quantityRequired)
				throws FDSRecordFormatException {
		String quantName = rec.getString(quantKey);
		if(quantName == null) {
			if(quantityRequired) {
				throw new FDSRecordFormatException(rec, Intl.intl("Quantity missing."));
			}
			else {
				return null;
			}
		}

		Object partId = partIdKey == null ? null : rec.get(partIdKey);
		Object specId = specIdKey == null ? null : rec.get(specIdKey);
		Object matId = matIdKey == null ? null : rec.get(matIdKey);
		Object ductId = ductIdKey == null ? null : rec.get(ductIdKey);
		Object nodeId = nodeIdKey == null ? null : rec.get(nodeIdKey);

		return parseQuantity(parseInfo, rec, quantName, partId, specId, matId, ductId, nodeId);
	}

	/**
	Tries to parse a flow quantity from arguments.
	@param parseInfo Parsing info.
	@param rec Record (for reporting).
	@param quantName Quantity name.
	@param partId ID for particle-type quantity.
	@param specId ID for species-type quantity.
	@param matId ID for material-type quantity.
	@param ductId ID for duct-type quantity.
	@param nodeId ID for node-type quantity.
	@return The quantity measure or null if not found.
	@throws FDSRecordFormatException If the quantity is an object quantity and an invalid LAGRANGIAN_CLASS,
			SPECIES, or MATERIAL is cited.
	*/
	public IQuantity parseFlowQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantName,
			Object partId,
			Object specId,
			Object matId,
			Object ductId,
			Object nodeId)
				throws FDSRecordFormatException {
		return parseMappedQuantity(parseInfo, rec, quantName,
			partId, specId, matId, ductId, nodeId,
			key -> d_fdsToPyroObjFlowMap.get(key),
			key -> d_fdsToPyroPredefFlowMap.get(key));
	}

	/**
	Tries to parse a quantity using a pair of maps to map from strings to predefined and object quantities, respectivly.
	If the quantity or all of its arguments do not
	match an object name, then the static form of that quantity is returned without arguments.
	@param parseInfo Parsing info.
	@param rec Record (for reporting).
	@param quantName Quantity name.
	@param partId ID for particle-type quantity.
	@param specId ID for species-type quantity.
	@param matId ID for material-type quantity.
	@param ductId ID for duct-type quantity.
	@param nodeId ID for node-type quantity.
	@param objGetter Object-valued quantity getter method.
	@param staticGetter Static-valued (without arguments) quantity getter method.
	@return The quantity measure or null if not found.
	@throws FDSRecordFormatException If the quantity is an object quantity and an invalid LAGRANGIAN_CLASS,
			SPECIES, or MATERIAL is cited.
	*/
	public IQuantity parseMappedQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantName,
			Object partId,
			Object specId,
			Object matId,
			Object ductId,
			Object nodeId,
			Function<String, Quantity> objGetter,
			Function<String, IQuantity> staticGetter)
				throws FDSRecordFormatException {

		// The object form is tried before the static form, so a name present in both maps resolves
		// with arguments whenever any argument resolves.
		IQuantity quantity = tryParseObjQuantity(parseInfo, rec, quantName,
			partId, specId, matId, ductId, nodeId,
			objGetter, staticGetter);

		if(quantity != null) {
			return quantity;
		}

		//try the pre-defined quantity
		return staticGetter.apply(quantName);
	}

	/**
	Tries to parse a quantity from arguments. Names that are not mapped quantities are tried as
	legacy postfixed names, species and materials.
	@param parseInfo Parsing info.
	@param rec Record (for reporting).
	@param quantName Quantity name.
	@param partId ID for particle-type quantity.
	@param specId ID for species-type quantity.
	@param matId ID for material-type quantity.
	@param ductId ID for duct-type quantity.
	@param nodeId ID for node-type quantity.
	@return The quantity measure.
	@throws FDSRecordFormatException If the quantity is unknown, or if the quantity is an object quantity
			and an invalid LAGRANGIAN_CLASS, SPECIES, or MATERIAL is cited.
	*/
	public IQuantity parseQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantName,
			Object partId,
			Object specId,
			Object matId,
			Object ductId,
			Object nodeId)
				throws FDSRecordFormatException {
		// Object and predefined maps are tried first. The legacy, species and material fallbacks
		// run only when both return null.
		IQuantity quantity = parseMappedQuantity(parseInfo, rec, quantName,
			partId, specId, matId, ductId, nodeId,
			key -> d_fdsToPyroObjMap.get(key),
			key -> d_fdsToPyroPredefMap.get(key));

		if(quantity != null) {
			return quantity;
		}

		// Legacy postfixed names carry the object name before the postfix. For example, a
		// hypothetical "OXYGEN_X" with postfix "_X" looks up object "OXYGEN". An index of 0 is
		// skipped because it would leave an empty object name. No mapObj call here passes a
		// postfix, so this list stays empty unless one is added.
		for(Pair<String, Quantity> pair : d_fdsToPyroLegPostfixMap) {
			int ix = quantName.indexOf(pair.v1);
			if(ix > 0) {
				String objName = quantName.substring(0, ix);
				assert(pair.v2.requiredTypes.length == 1);
				try {
					IPyroObject obj = findObject(parseInfo, rec,
						pair.v2.requiredTypes[0],
						pair.v2.typeFilters[0],
						objName, quantName);
					return pair.v2.create(obj);
				}
				catch(FDSRecordFormatException e) {
					//do nothing; continue with next quant name
				}
			}
		}

		//try to get the quantity as an ExSpec
		ExSpec spec = parseInfo.findObject(ExSpec.class, quantName);
		if(spec != null) {
			return Quantity.SPEC_MASS_FRACTION.create(spec);
		}

		//try to get the quantity as a material
		Material mat = parseInfo.findObject(Material.class, quantName);
		if(mat != null) {
			return Quantity.MATL_DENSITY.create(mat);
		}

		throw new FDSRecordFormatException(rec,
			String.format(Intl.intl("Unknown quantity: %s"), quantName)
		);
	}

	@SuppressWarnings("unchecked")
	private static IQuantity tryParseObjQuantity(
			FDSParsingInfo parseInfo,
			FDSParseRecord rec,
			String quantName,
			Object partId,
			Object specId,
			Object matId,
			Object ductId,
			Object nodeId,
			Function<String, Quantity> objGetter,
			Function<String, IQuantity> staticGetter) throws FDSRecordFormatException {

		//get the measure directly from the PM
		Quantity objQuantity = objGetter.apply(quantName);
		// A name found in the object map is parsed as an object quantity. If the lookup returns
		// null, the caller falls back to the static form.
		if(objQuantity != null) {

			// if the measure also has a static form, its arguments are optional; if none of the arguments
			// can be resolved, then the static form is used
			IQuantity staticQuantity = staticGetter.apply(quantName);
			// When a static form exists under the same name, unresolved arguments are not an
			// error. The static form is returned only when every argument is unresolved.
			boolean argumentsOptional = staticQuantity != null;

			//first get the list of arguments. We also record if there are any missing
			//arguments, in which case the quantity cannot be created with arguments
			List<String> missingTypes = new ArrayList<>();
			List<IPyroObject> objects = new ArrayList<>(objQuantity.getNumArgs());
			// Walks argument slots in runs of consecutive equal required types, so one record
			// field can supply several IDs. For example, types [Spec, Spec, Matl] form a run of 2
			// read from specId, then a run of 1 from matId.
			for(int m=0; m<objQuantity.getNumArgs();) {
				Class<? extends IPyroObject> type = objQuantity.requiredTypes[m];
				int count = 1;
				for(int n=m+1; n<objQuantity.getNumArgs() && objQuantity.requiredTypes[n].equals(type); ++n) {
					++count;
				}

				Object ids = getObjVal(type, partId, specId, matId, ductId, nodeId);
				for(int n=0; n<count; ++n) {
					if(ids == null) {
						String typeDesc = TVEntryPoints.ep(type).getCategoryName();
						missingTypes.add(typeDesc);
						objects.add(null);
					}
					else {
						// A single String ID is reused for every slot in the run. A list supplies
						// one ID per slot, and a list shorter than the run throws
						// IndexOutOfBoundsException.
						String id = ids instanceof String ? (String)ids : ((List<String>)ids).get(n);
						try {
							IPyroObject obj = findObject(parseInfo, rec, type, objQuantity.typeFilters[m+n], id, quantName);
							objects.add(obj);
						}
						catch(FDSRecordFormatException e) {
							// When arguments are required, the first lookup failure is rethrown
							// unchanged. When they are optional, the failure is recorded as a
							// missing type and no object is added for that slot.
							if(!argumentsOptional) {
								throw e;
							}
							String typeDesc = TVEntryPoints.ep(type).getCategoryName();
							missingTypes.add(typeDesc);
						}
					}
				}

				m += count;
			}

			// The static form is used only when every slot is missing. Partial resolution falls
			// through to the error below.
			if(argumentsOptional && missingTypes.size() == objQuantity.requiredTypes.length) {
				//no arguments; revert to the static version
				return staticQuantity;
			}
			else {
				// Only the first missing type is reported in the message.
				if(!missingTypes.isEmpty()) {
					String typeDesc = missingTypes.get(0);
					String msg =
						String.format(
							Intl.intl("Use of quantity, %1$s, requires a %2$s to be specified."),
							quantName, typeDesc);
					throw new FDSRecordFormatException(rec, msg);
				}
				else {
					// Reached only when every slot resolved, so objects holds exactly one entry
					// per required type.
					assert objects.size() == objQuantity.requiredTypes.length;
					return objQuantity.create(objects.toArray(new IPyroObject[objects.size()]));
				}
			}
		}

		//not an object quantity
		return null;
	}

	/**
	Searches the given parsing info for a named object of the given type. If it cannot be found, or if
	it does not satisfy the given filter, then an exception is generated.
	@param parseInfo Parse info for object mapping.
	@param rec Record for exception tracking.
	@param type Type of the object.
	@param filter Object constraint filter.
	@param id unique ID of the object.
	@param quantName The quantity name.
	@return Object.
	@throws FDSRecordFormatException If the object cannot be found or doesn't satisfy the given constraint.
	*/
	private static IPyroObject findObject(
			FDSParsingInfo parseInfo, FDSParseRecord rec,
			Class type, Predicate filter, String id,
			String quantName) throws FDSRecordFormatException {
		String typeDesc = TVEntryPoints.ep(type).getCategoryName();
		IPyroObject obj = parseInfo.findObject(type, id);
		if(obj == null) {
			String msg =
				String.format(Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."),
					typeDesc, id, quantName);
			throw new FDSRecordFormatException(rec, msg);
		}
		else if(!filter.test(obj)) {
			String msg =
				String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"),
					typeDesc, quantName, filter.toString());
			throw new FDSRecordFormatException(rec, msg);
		}
		return obj;
	}

	/**
	Renders a quantity.
	@param rec Target record.
	@param quantKey Quantity key.
	@param partIdKey Particle ID key.
	@param specIdKey Species ID key.
	@param matIdKey Material ID key.
	@param ductIdKey Duct ID field name.
	@param nodeIdKey Node ID field name.
	@param msr Measure to render.
	*/
	public void renderQuantity(FDSRenderRecord rec, String quantKey,
			String partIdKey, String specIdKey, String matIdKey,
			String ductIdKey, String nodeIdKey, IQuantity msr) {

		//special treatment for pre-emptive resolution of 'MATL_DENSITY'
		if (msr.get() == Quantity.MATL_DENSITY) {
			// MATL_DENSITY has no entry in the reverse map. It is rendered as the material's own
			// name, matching how parsing reads a bare material name.
			rec.setValue(quantKey, Util.getName(((ObjectQuantity) msr).objects[0]));
			return;
		}

		// Every other rendered quantity must have been registered. Otherwise null is written as
		// the quantity value.
		String quantity = d_pyroToFDSMap.get(msr.get());
		assert(quantity != null);

		rec.setValue(quantKey, quantity);
		if(msr instanceof ObjectQuantity om) {
			Quantity q = msr.get();

			int count;

			// Uses the same run grouping as parsing, so each run of equal types is written to the
			// one ID field for that type.
			for(int m=0; m<q.getNumArgs();) {
				Class type = q.requiredTypes[m];
				count = 1;
				for(int n=m+1; n<q.getNumArgs() && q.requiredTypes[n].equals(type); ++n) {
					++count;
				}

				List<String> ids = new ArrayList<>(count);
				for(int n=0; n<count; ++n) {
					IPyroObject obj = om.objects[m+n];
					// Assumes each argument object is INamed, and fails with ClassCastException
					// otherwise.
					ids.add( ((INamed) obj).getName() );
				}

				String objIdKey = getObjVal(type, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey);

				// Runs whose type has no ID field are skipped silently.
				if(objIdKey != null && ids.size() > 0) {
					//figure out if the ID value should be written as a list.
					//only do this if the associated field is a list
					FDSRecordSpec.Field fld = rec.getSpec().fields.get(objIdKey);
					// A single-valued field gets only the first ID. That is correct only when a
					// run of one type has length 1 or all its IDs match.
					Object objVal = fld instanceof FDSRecordSpec.ListFld ? ids : ids.get(0);
					rec.setValue(objIdKey, objVal);
				}

				m += count;
			}
		}
	}

	/**
	Gets the quantity for the given quantity name. If the name is ambiguous
	(i.e., the name applies to two or more modules) then only one of them will be chosen.
	This method is not intended for rendering or parsing!
	@param quantityName Quantity name.
	@return The module or null if not found.
	*/
	public Quantity getQuantity(String quantityName) {
		//look in the predefined map first
		IQuantity predef = d_fdsToPyroPredefMap.get(quantityName);
		if(predef != null) {
			return predef.get();
		}
		else {
			return d_fdsToPyroObjMap.get(quantityName);
		}
	}

	/**
	Gets the FDS quantity name for the given quantity enum value.
	@param msr Quantity to look up.
	@return The FDS name. If the measure is not supported, this will be null.
	*/
	public String getFDSName(Quantity msr) {
		return d_pyroToFDSMap.get(msr);
	}

	/**
	Returns the applicable parameter for the given object type.
	@param type Object type.
	@param part Value corresponding to lagrangian particle class.
	@param spec Value corresponding to species name.
	@param mat Value corresponding to material name.
	@param duct ID for duct-type quantity.
	@param node ID for node-type quantity.
	@return The parameter value or null.
	*/
	private static<T> T getObjVal(Class type, T part, T spec, T mat, T duct, T node) {
		// Checks run in this order, so a type that is assignable to more than one of these classes
		// gets the first match. Any other type yields null, which parsing then treats as a missing
		// argument.
		if(ExSpec.class.isAssignableFrom(type)) {
			return spec;
		}
		else if(Particle.class.isAssignableFrom(type)) {
			return part;
		}
		else if(Material.class.isAssignableFrom(type)) {
			return mat;
		}
		else if(HvacNode.class.isAssignableFrom(type)) {
			return node;
		}
		if(HvacDuct.class.isAssignableFrom(type)) {
			return duct;
		}
		return null;
	}

	/**
	Indicates if the given quantity name is based on the legacy method for specifying volume, mass
	and heat flow based on the average velocity in a plane. This is determined based on whether the
	quantity name starts with MASS FLOW, HEAT FLOW, or VOLUME FLOW.
	@param quant Quantity name to test.
	@return True if the quantity is a legacy flow measure.
	*/
	public static boolean isLegacyFlowQuantity(String quant) {
		// This is a prefix test. Any name that starts with one of these words counts, including
		// "MASS FLOW WALL" and "HEAT FLOW WALL".
		return quant.startsWith(MASS_FLOW) || quant.startsWith(HEAT_FLOW) || quant.startsWith(VOLUME_FLOW);
	}

	/**
	Indicates if the given quantity name is one defined under the flow measure category.
	@param quant Quantity name to test.
	@return True if the quantity is a flow measure.
	*/
	public boolean isFlowMeasureQuantity(String quant) {
		// Matches exact names in either flow map. Legacy "MASS FLOW" style names are not in these
		// maps.
		return d_fdsToPyroObjFlowMap.containsKey(quant) || d_fdsToPyroPredefFlowMap.containsKey(quant);
	}

	/**
	Converts a legacy flow quantity to a corresponding non-parameterized non-legacy flow measure.
	This is used to map the legacy method for specifying flow (based on PLANE_NORMAL flagging orienting
	the average velocity in the corresponding coordinate direction) to the corresponding
	flow quantity. For example, the legacy "VOLUME FLOW" with
	PLANE_NORMAL=1 will map to {@link Quantity#VOLUME_FLOW_Y}.
	@param legQ Quantity and measure type enum value.
	@param plane Plane qualifier.
	@return The corresponding flow quantity.
	*/
	public Quantity convertLegacyFlowQuantity(Quantity legQ, byte plane) {
		// Throws NullPointerException if legQ is not one of the six legacy flow quantities.
		// Returns null for a plane outside 0 to 2, since only those three keys are filled.
		return d_legacyFlowMap.get(legQ).get(plane);
	}
}
