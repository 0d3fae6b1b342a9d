package eltabex.io.fds.v7;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import eltabex.io.fds.FDSRecordSpec;

/**
 * Holds the namelist group and parameter names for FDS 7 input, plus a static table of record
 * specs filled once when the class loads.
 */
public class FDS7Const {

	// --- REAC ---
	public static final String REAC_HRRPUA_SHEET = "HRRPUA_SHEET";
	public static final String REAC_HRRPUV_AVERAGE = "HRRPUV_AVERAGE";
	/**
	 * The same text "ID" is reused by many groups (SLCF, SPEC, SURF, TABL, TRN, VENT, ZONE).
	 * Because the constants are compared by value, one group's constant can stand in for
	 * another's.
	 */
	public static final String REAC_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String REAC_IDEAL = "IDEAL";
	public static final String REAC_N = "N";						// DO NOT CHANGE THIS VALUE
	public static final String REAC_NU = "NU";						// DO NOT CHANGE THIS VALUE
	public static final String REAC_N_S = "N_S";					// DO NOT CHANGE THIS VALUE
	public static final String REAC_N_T = "N_T";					// DO NOT CHANGE THIS VALUE
	public static final String REAC_O = "O";						// DO NOT CHANGE THIS VALUE
	public static final String REAC_RADIATIVE_FRACTION = "RADIATIVE_FRACTION";
	public static final String REAC_REAC_ATOM_ERROR = "REAC_ATOM_ERROR";
	public static final String REAC_REAC_MASS_ERROR = "REAC_MASS_ERROR";
	public static final String REAC_SOOT_H_FRACTION = "SOOT_H_FRACTION";
	public static final String REAC_SOOT_YIELD = "SOOT_YIELD";
	public static final String REAC_HCN_YIELD = "HCN_YIELD";
	public static final String REAC_SPEC_ID_N_S = "SPEC_ID_N_S";	// DO NOT CHANGE THIS VALUE
	public static final String REAC_SPEC_ID_NU = "SPEC_ID_NU";		// DO NOT CHANGE THIS VALUE

	// --- SLCF ---
	public static final String SLCF = "SLCF";
	public static final String SLCF_AGL_SLICE = "AGL_SLICE";
	public static final String SLCF_CELL_CENTERED = "CELL_CENTERED";
	public static final String SLCF_FYI = "FYI";
	public static final String SLCF_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String SLCF_MAXIMUM_VALUE = "MAXIMUM_VALUE";
	public static final String SLCF_MESH_NUMBER = "MESH_NUMBER";
	public static final String SLCF_MINIMUM_VALUE = "MINIMUM_VALUE";
	public static final String SLCF_PART_ID = "PART_ID";
	/**
	 * Only one of PBX, PBY and PBZ names a slice plane at a fixed coordinate; XB gives a box
	 * instead.
	 */
	public static final String SLCF_PBX = "PBX";
	public static final String SLCF_PBY = "PBY";	
	public static final String SLCF_PBZ = "PBZ";	
	public static final String SLCF_QUANTITY = "QUANTITY";			// DO NOT CHANGE THIS VALUE
	/**
	 * This is the second quantity name. It sits next to QUANTITY and is used together with VECTOR
	 * and the PB* slice planes.
	 */
	public static final String SLCF_QUANTITY2 = "QUANTITY2";
	public static final String SLCF_SPEC_ID = "SPEC_ID";
	public static final String SLCF_VECTOR = "VECTOR";
	public static final String SLCF_VELO_INDEX = "VELO_INDEX";
	public static final String SLCF_XB = "XB";						// DO NOT CHANGE THIS VALUE
	public static final String SLCF_EVACUATION = "EVACUATION";

	// --- SPEC ---
	public static final String SPEC = "SPEC";
	public static final String SPEC_AEROSOL = "AEROSOL";
	public static final String SPEC_ALIAS = "ALIAS";
	public static final String SPEC_BACKGROUND = "BACKGROUND";
	public static final String SPEC_CONDUCTIVITY = "CONDUCTIVITY";
	public static final String SPEC_CONDUCTIVITY_SOLID = "CONDUCTIVITY_SOLID";
	public static final String SPEC_DENSITY_LIQUID = "DENSITY_LIQUID";
	public static final String SPEC_DENSITY_SOLID = "DENSITY_SOLID";
	public static final String SPEC_DIFFUSIVITY = "DIFFUSIVITY";
	public static final String SPEC_ENTHALPY_OF_FORMATION = "ENTHALPY_OF_FORMATION";
	public static final String SPEC_EPSILONKLJ = "EPSILONKLJ";
	public static final String SPEC_FIC_CONCENTRATION = "FIC_CONCENTRATION";
	public static final String SPEC_FLD_LETHAL_DOSE = "FLD_LETHAL_DOSE";
	public static final String SPEC_FORMULA = "FORMULA";
	public static final String SPEC_FYI = "FYI";
	public static final String SPEC_HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION";
	public static final String SPEC_H_V_REFERENCE_TEMPERATURE = "H_V_REFERENCE_TEMPERATURE";
	public static final String SPEC_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String SPEC_LUMPED_COMPONENT_ONLY = "LUMPED_COMPONENT_ONLY";
	public static final String SPEC_MASS_FRACTION = "MASS_FRACTION";
	public static final String SPEC_MASS_FRACTION_0 = "MASS_FRACTION_0";
	public static final String SPEC_MASS_EXTINCTION_COEFFICIENT = "MASS_EXTINCTION_COEFFICIENT";
	public static final String SPEC_MEAN_DIAMETER = "MEAN_DIAMETER";
	public static final String SPEC_MELTING_TEMPERATURE = "MELTING_TEMPERATURE";
	public static final String SPEC_MW = "MW";
	public static final String SPEC_PR_GAS = "PR_GAS";				// DO NOT CHANGE THIS VALUE
	public static final String SPEC_PRIMITIVE = "PRIMITIVE";
	public static final String SPEC_RADCAL_ID = "RADCAL_ID";
	public static final String SPEC_RAMP_CP = "RAMP_CP";			// DO NOT CHANGE THIS VALUE
	public static final String SPEC_RAMP_CP_L = "RAMP_CP_L";		// DO NOT CHANGE THIS VALUE
	public static final String SPEC_RAMP_D = "RAMP_D";				// DO NOT CHANGE THIS VALUE
	public static final String SPEC_RAMP_K = "RAMP_K";				// DO NOT CHANGE THIS VALUE
	public static final String SPEC_RAMP_MU = "RAMP_MU";			// DO NOT CHANGE THIS VALUE
	public static final String SPEC_REFERENCE_ENTHALPY = "REFERENCE_ENTHALPY";
	public static final String SPEC_REFERENCE_TEMPERATURE = "REFERENCE_TEMPERATURE";
	public static final String SPEC_SIGMALJ = "SIGMALJ";
	public static final String SPEC_SPEC_ID = "SPEC_ID";			// DO NOT CHANGE THIS VALUE
	public static final String SPEC_SPECIFIC_HEAT = "SPECIFIC_HEAT";
	public static final String SPEC_SPECIFIC_HEAT_LIQUID = "SPECIFIC_HEAT_LIQUID";
	public static final String SPEC_THIRD_BODY = "THIRD_BODY";
	public static final String SPEC_VAPORIZATION_TEMPERATURE = "VAPORIZATION_TEMPERATURE";
	public static final String SPEC_VISCOSITY = "VISCOSITY";
	public static final String SPEC_VOLUME_FRACTION = "VOLUME_FRACTION";

	// --- SURF ---
	public static final String SURF = "SURF";
	/**
	 * Listed with the other SURF parameter names. INERT, OPEN and MIRROR below are instead
	 * reserved SURF ID values.
	 */
	public static final String SURF_ADIABATIC = "ADIABATIC";
	public static final String SURF_BACKING = "BACKING";
	public static final String SURF_BURN_AWAY = "BURN_AWAY";
	public static final String SURF_CELL_SIZE_FACTOR = "CELL_SIZE_FACTOR";
	public static final String SURF_C_FORCED_CONSTANT = "C_FORCED_CONSTANT";
	public static final String SURF_C_FORCED_RE = "C_FORCED_RE";
	public static final String SURF_C_FORCED_RE_EXP = "C_FORCED_RE_EXP";
	public static final String SURF_C_FORCED_PR_EXP = "C_FORCED_PR_EXP";
	public static final String SURF_C_HORIZONTAL = "C_HORIZONTAL";
	public static final String SURF_C_VERTICAL = "C_VERTICAL";
	public static final String SURF_COLOR = "COLOR";
	public static final String SURF_CONVECTION_LENGTH_SCALE = "CONVECTION_LENGTH_SCALE";
	public static final String SURF_CONVECTIVE_HEAT_FLUX = "CONVECTIVE_HEAT_FLUX";
	public static final String SURF_CONVERT_VOLUME_TO_MASS = "CONVERT_VOLUME_TO_MASS";
	public static final String SURF_DEFAULT = "DEFAULT";
	public static final String SURF_DT_INSERT = "DT_INSERT";
	public static final String SURF_E_COEFFICIENT = "E_COEFFICIENT";
	public static final String SURF_EMISSIVITY = "EMISSIVITY";
	public static final String SURF_EMISSIVITY_BACK = "EMISSIVITY_BACK";
	public static final String SURF_EVAC_DEFAULT = "EVAC_DEFAULT";
	public static final String SURF_EXTERNAL_FLUX = "EXTERNAL_FLUX";
	public static final String SURF_FREE_SLIP = "FREE_SLIP";
	public static final String SURF_FYI = "FYI";
	public static final String SURF_GEOMETRY = "GEOMETRY";
	public static final String SURF_HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION";
	public static final String SURF_HEAT_TRANSFER_COEFFICIENT = "HEAT_TRANSFER_COEFFICIENT";
	public static final String SURF_HEAT_TRANSFER_COEFFICIENT_BACK = "HEAT_TRANSFER_COEFFICIENT_BACK";
	public static final String SURF_HEAT_TRANSFER_MODEL = "HEAT_TRANSFER_MODEL";
	public static final String SURF_HRRPUA = "HRRPUA";
	public static final String SURF_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String SURF_IGNITION_TEMPERATURE = "IGNITION_TEMPERATURE";
	public static final String SURF_INNER_RADIUS = "INNER_RADIUS";
	public static final String SURF_INTERNAL_HEAT_SOURCE = "INTERNAL_HEAT_SOURCE";
	public static final String SURF_LAYER_DIVIDE = "LAYER_DIVIDE";
	public static final String SURF_LEAK_PATH = "LEAK_PATH";
	public static final String SURF_LENGTH = "LENGTH";
	public static final String SURF_MASS_FLUX = "MASS_FLUX";
	public static final String SURF_MASS_FLUX_TOTAL = "MASS_FLUX_TOTAL";
	public static final String SURF_MASS_FLUX_VAR = "MASS_FLUX_VAR";
	public static final String SURF_MASS_FRACTION = "MASS_FRACTION";
	public static final String SURF_MASS_TRANSFER_COEFFICIENT = "MASS_TRANSFER_COEFFICIENT";
	public static final String SURF_MATL_ID = "MATL_ID";
	public static final String SURF_MATL_MASS_FRACTION = "MATL_MASS_FRACTION";
	public static final String SURF_MINIMUM_LAYER_THICKNESS = "MINIMUM_LAYER_THICKNESS";
	public static final String SURF_MLRPUA = "MLRPUA";
	public static final String SURF_N_LAYER_CELLS_MAX = "N_LAYER_CELLS_MAX";
	public static final String SURF_NET_HEAT_FLUX = "NET_HEAT_FLUX";
	public static final String SURF_NO_SLIP = "NO_SLIP";
	public static final String SURF_NPPC = "NPPC";
	public static final String SURF_PARTICLE_MASS_FLUX = "PARTICLE_MASS_FLUX";
	public static final String SURF_PART_ID = "PART_ID";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_PLE = "PLE";
	public static final String SURF_PROFILE = "PROFILE";
	public static final String SURF_RADIUS = "RADIUS";
	public static final String SURF_RAMP_EF = "RAMP_EF";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_MF = "RAMP_MF";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_PART = "RAMP_PART";		// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_Q = "RAMP_Q";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_T = "RAMP_T";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_T_I = "RAMP_T_I";
	public static final String SURF_RAMP_T_B = "RAMP_T_B";
	public static final String SURF_RAMP_V = "RAMP_V";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_V_X = "RAMP_V_X";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_V_Y = "RAMP_V_Y";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_RAMP_V_Z = "RAMP_V_Z";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_RGB = "RGB";
	public static final String SURF_ROUGHNESS = "ROUGHNESS";
	public static final String SURF_SPEC_ID = "SPEC_ID";
	public static final String SURF_SPREAD_RATE = "SPREAD_RATE";
	public static final String SURF_STRETCH_FACTOR = "STRETCH_FACTOR";
	public static final String SURF_TAU_EF = "TAU_EF";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_TAU_MF = "TAU_MF";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_TAU_PART = "TAU_PART";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_TAU_Q = "TAU_Q";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_TAU_T = "TAU_T";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_TAU_V = "TAU_V";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_TEXTURE_HEIGHT = "TEXTURE_HEIGHT";
	public static final String SURF_TEXTURE_MAP = "TEXTURE_MAP";
	public static final String SURF_TEXTURE_WIDTH = "TEXTURE_WIDTH";
	public static final String SURF_TGA_ANALYSIS = "TGA_ANALYSIS";
	public static final String SURF_TGA_FINAL_TEMPERATURE = "TGA_FINAL_TEMPERATURE";
	public static final String SURF_TGA_HEATING_RATE = "TGA_HEATING_RATE";
	public static final String SURF_THICKNESS = "THICKNESS";
	public static final String SURF_TMP_BACK = "TMP_BACK";
	public static final String SURF_TMP_FRONT = "TMP_FRONT";
	public static final String SURF_TMP_INNER = "TMP_INNER";
	public static final String SURF_TRANSPARENCY = "TRANSPARENCY";
	public static final String SURF_VEL = "VEL";					// DO NOT CHANGE THIS VALUE
	public static final String SURF_VEL_BULK = "VEL_BULK";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_VEL_GRAD = "VEL_GRAD";			// DO NOT CHANGE THIS VALUE
	public static final String SURF_VEL_T = "VEL_T";				// DO NOT CHANGE THIS VALUE
	public static final String SURF_VOLUME_FLUX = "VOLUME_FLUX";
	public static final String SURF_VOLUME_FLOW = "VOLUME_FLOW";
	public static final String SURF_WIDTH = "WIDTH";
	public static final String SURF_XYZ = "XYZ";
	public static final String SURF_Z0 = "Z0";
	
	/**
	 * These reserved surface IDs are written as plain text, in upper case.
	 */
	public static final String INERT = "INERT";
	public static final String OPEN = "OPEN";
	public static final String MIRROR = "MIRROR";
	public static final String SURF_HVAC = "HVAC";
	public static final String SURF_PERIODIC = "PERIODIC";
	/**
	 * Unlike the other values here, this one has spaces in it. It should be treated as a single
	 * quoted value rather than split into tokens.
	 */
	public static final String SURF_PERIODIC_FLOW_ONLY = "PERIODIC FLOW ONLY";
	/**
	 * The Java name differs from the text written out: AIR_GAP is written as "VOID".
	 */
	public static final String AIR_GAP = "VOID";
	public static final String EXPOSED = "EXPOSED";
	public static final String INSULATED = "INSULATED";
	/**
	 * This is null, not a string, so writing it out or comparing it with equals() needs a null
	 * check. Calling equals() on this constant throws a NullPointerException.
	 */
	public static final String TOP_HAT = null;
	public static final String PARABOLIC = "PARABOLIC";
	public static final String ATMOSPHERIC = "ATMOSPHERIC";
	
	/**
	 * This is the default surface color. With RGB (255, 204, 102) it is an opaque light orange.
	 */
	public static final Color DEF_SURF_COLOR = new Color(255, 204, 102);
	
	/**
	 * These are the values accepted for SURF GEOMETRY (SURF_GEOMETRY).
	 */
	public final static String SURFGEOM_CAR = "CARTESIAN";
	public final static String SURFGEOM_CYL = "CYLINDRICAL";
	public final static String SURFGEOM_SPH = "SPHERICAL";

	// --- SM3D ---
	public static final String SM3D = "SM3D";
	/**
	 * Shares the text "QUANTITY" with SLCF_QUANTITY.
	 */
	public static final String SM3D_QUANTITY = "QUANTITY";			// DO NOT CHANGE THIS VALUE
	public static final String SM3D_SPEC_ID = "SPEC_ID";			// DO NOT CHANGE THIS VALUE

	// --- TABL ---
	public static final String TABL = "TABL";
	public static final String TABL_FYI = "FYI";
	public static final String TABL_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String TABL_TABLE_DATA = "TABLE_DATA";		// DO NOT CHANGE THIS VALUE

	// --- TIME ---
	public static final String TIME = "TIME";
	/**
	 * This is the parameter name, not a time-step value.
	 */
	public static final String TIME_DT = "DT";
	public static final String TIME_FYI = "FYI";
	public static final String TIME_LIMITING_DT_RATIO = "LIMITING_DT_RATIO";
	public static final String TIME_LOCK_TIME_STEP = "LOCK_TIME_STEP";
	/**
	 * Paired with LOCK_TIME_STEP; both are TIME flags.
	 */
	public static final String TIME_RESTRICT_TIME_STEP = "RESTRICT_TIME_STEP";
	public static final String TIME_SYNCHRONIZE = "SYNCHRONIZE";
	
	// Start time of calculation.
	public static final String TIME_T_BEGIN = "T_BEGIN";
	public static final String TIME_T_END = "T_END";
	public static final String TIME_SHRINK_FACTOR = "SHRINK_FACTOR";
	public static final String TIME_WALL_INCREMENT = "WALL_INCREMENT";
	public static final String TIME_EVAC_DT_STEADY_STATE = "EVAC_DT_STEADY_STATE";
	public static final String TIME_EVAC_DT_FLOWFIELD = "EVAC_DT_FLOWFIELD";

	// --- TRNX, TRNY, TRNZ ---
	public static final String TRNX = "TRNX";
	public static final String TRNY = "TRNY";
	public static final String TRNZ = "TRNZ";
	/**
	 * CC and PC are parameter names of the TRN groups and are written as they appear.
	 */
	public static final String TRN_CC = "CC";
	public static final String TRN_FYI = "FYI";
	public static final String TRN_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String TRN_IDERIV = "IDERIV";
	public static final String TRN_MESH_NUMBER = "MESH_NUMBER";
	public static final String TRN_PC = "PC";

	// --- VENT ---
	public static final String VENT = "VENT";
	public static final String VENT_ID = "ID";
	public static final String VENT_COLOR = "COLOR";
	public static final String VENT_CTRL_ID = "CTRL_ID";
	public static final String VENT_DEVC_ID = "DEVC_ID";
	public static final String VENT_DYNAMIC_PRESSURE = "DYNAMIC_PRESSURE";
	public static final String VENT_FYI = "FYI";
	public static final String VENT_IOR = "IOR";
	public static final String VENT_L_EDDY = "L_EDDY";
	public static final String VENT_L_EDDY_IJ = "L_EDDY_IJ";
	public static final String VENT_MB = "MB";
	public static final String VENT_MULT_ID = "MULT_ID";
	public static final String VENT_N_EDDY = "N_EDDY";
	public static final String VENT_OUTLINE = "OUTLINE";
	public static final String VENT_PBX = "PBX";
	public static final String VENT_PBY = "PBY";
	public static final String VENT_PBZ = "PBZ";
	public static final String VENT_PRESSURE_RAMP = "PRESSURE_RAMP";	// DO NOT CHANGE THIS VALUE
	public static final String VENT_RADIUS = "RADIUS";
	public static final String VENT_REYNOLDS_STRESS = "REYNOLDS_STRESS";
	public static final String VENT_RGB = "RGB";
	public static final String VENT_SPREAD_RATE = "SPREAD_RATE";
	public static final String VENT_SURF_ID = "SURF_ID";			// DO NOT CHANGE THIS VALUE
	public static final String VENT_TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
	public static final String VENT_TMP_EXTERIOR = "TMP_EXTERIOR";
	public static final String VENT_TMP_EXTERIOR_RAMP = "TMP_EXTERIOR_RAMP";
	public static final String VENT_TRANSPARENCY = "TRANSPARENCY";
	public static final String VENT_UVW = "UVW";
	public static final String VENT_VEL_RMS = "VEL_RMS";
	public static final String VENT_WIND = "WIND";
	public static final String VENT_XB = "XB";						// DO NOT CHANGE THIS VALUE
	public static final String VENT_XYZ = "XYZ";
	
	/**
	 * Shares the text "EVACUATION" with SLCF_EVACUATION.
	 */
	public static final String VENT_EVACUATION = "EVACUATION";
	public static final String VENT_MESH_ID = "MESH_ID";
	
	/**
	 * Each enum name matches its fdsName exactly, so name() and fdsName give the same text. Code
	 * may depend on this, so keep them in step when adding values.
	 */
	public static enum VentMB {
		XMIN ("XMIN"),
		XMAX ("XMAX"),
		YMIN ("YMIN"),
		YMAX ("YMAX"),
		ZMIN ("ZMIN"),
		ZMAX ("ZMAX");
		
		/**
		 * This is the text written for the vent MB parameter, for example ZMIN produces "ZMIN".
		 */
		public final String fdsName;
		
		VentMB(final String fdsName) {
			this.fdsName = fdsName;
		}
	}
	
	/**
	 * Each dimension is 3, so the REYNOLDS_STRESS parameter holds 3 x 3 = 9 values. Because the
	 * array is public and can be written to, callers must not change its elements.
	 */
	public static final int[] VENT_STRESS_DIMENSIONS = {3, 3};

	// --- WIND ---
	public static final String WIND = "WIND";
	public static final String WIND_DIRECTION = "DIRECTION";
	public static final String WIND_DT_MEAN_FORCING = "DT_MEAN_FORCING";
	public static final String WIND_FORCE_VECTOR = "FORCE_VECTOR";
	public static final String WIND_GROUND_LEVEL = "GROUND_LEVEL";
	public static final String WIND_L = "L";
	public static final String WIND_LAPSE_RATE = "LAPSE_RATE";
	public static final String WIND_INITIALIZATION_ONLY = "INITIALIZATION_ONLY";
	/**
	 * Kept so older input can still be read. RAMP_DIRECTION_T is the time-ramp form used alongside
	 * it.
	 */
	@Deprecated
	public static final String WIND_RAMP_DIRECTION = "RAMP_DIRECTION";
	public static final String WIND_RAMP_DIRECTION_T = "RAMP_DIRECTION_T";	// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVX_T = "RAMP_FVX_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVY_T = "RAMP_FVY_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVZ_T = "RAMP_FVZ_T";		// DO NOT CHANGE THIS VALUE
	/**
	 * Kept so older input can still be read. RAMP_SPEED_T is the time-ramp form used alongside it.
	 */
	@Deprecated
	public static final String WIND_RAMP_SPEED = "RAMP_SPEED";
	public static final String WIND_RAMP_SPEED_T = "RAMP_SPEED_T";	// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_TMP0_Z = "RAMP_TMP0_Z";	// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_U0_T = "RAMP_U0_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_V0_T = "RAMP_V0_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_W0_T = "RAMP_W0_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_U0_Z = "RAMP_U0_Z";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_V0_Z = "RAMP_V0_Z";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_W0_Z = "RAMP_W0_Z";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_SPONGE_CELLS = "SPONGE_CELLS";
	public static final String WIND_SPEED = "SPEED";
	public static final String WIND_STRATIFICATION = "STRATIFICATION";
	public static final String WIND_THETA_STAR = "THETA_STAR";
	public static final String WIND_U0 = "U0";
	public static final String WIND_V0 = "V0";
	public static final String WIND_W0 = "W0";
	public static final String WIND_U_STAR = "U_STAR";
	public static final String WIND_Z_0 = "Z_0";
	public static final String WIND_Z_REF = "Z_REF";

	// --- ZONE ---
	public static final String ZONE = "ZONE";
	public static final String ZONE_ID = "ID";
	public static final String ZONE_LEAK_AREA = "LEAK_AREA";
	public static final String ZONE_PERIODIC = "PERIODIC";
	public static final String ZONE_XB = "XB";
	public static final String ZONE_XYZ = "XYZ";

	// --- TAIL ---
	public static final String TAIL = "TAIL";

	// Custom FDS versions
	public static final String CUSTOMREC_DEFAULT = "UNSUPPORTED";
	public static final String CUSTOMREC_FDS_6_3 = "FDS Version 6.3";
	public static final String CUSTOMREC_FDS_6_7 = "FDS Version 6.7";

    /**
     * Keyed by record name and filled only by the static initializer below. A HashMap does no
     * locking, so after class loading this table should only be read, not changed.
     */
    private static final Map<String, FDSRecordSpec> s_recordSpecs = new HashMap<String, FDSRecordSpec>();
	
    static {
		// Each add method is assumed to register one group's spec in s_recordSpecs. The calls run
		// once, in this order, during class initialization, so a later call that uses the same key
		// replaces the earlier entry.
		addBNDF();
		addCLIP();
		addCORR();
		addCOMB();
		addCTRL();
		addDOOR();
		addENTR();
		addEVAC();
		addEVHO();
		addEVSS();
		addEXIT();
		addDEVC();
		addDUMP();
		addHEAD();
		addHOLE();
		addINIT();
		addISOF();
		addMATL();
		addMESH();
		addMISC();
		addMOVE();
		addMULT();
		addOBST();
		addGEOM();
		addPART();
		addPERS();
		addPRES();
		addPROF();
		addPROP();
		addRADI();
		addRAMP();
		addREAC();
		addSLCF();
		addSM3D();
		addSPEC();
		addSURF();
		addTABL();
		addTIME();
		addTRN();
		addVENT();
		addZONE();
		addHVAC();
		addWIND();
		addTAIL();
    }
}
