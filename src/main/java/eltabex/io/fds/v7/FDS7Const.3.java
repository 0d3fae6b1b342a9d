package eltabex.io.fds.v7;

/**
 * Keyword spellings for reading and writing FDS 7 input records. Each group has a bare record name
 * such as OBST, then the names of the parameters that record takes. The strings must match the
 * input file text exactly, so a typo or change of case here makes the parameter unreadable or
 * emitted wrongly.
 */
public class FDS7Const {

	/**
	 * Parameter names are scoped to their record, so the same text shows up under several prefixes
	 * (ID, DZ, FYI, COLOR). A lookup has to know the current record before it can map a name to
	 * one of these constants.
	 */
	public static final String MOVE_DZ = "DZ";
	public static final String MOVE_ID = "ID";
	public static final String MOVE_ROTATION_ANGLE = "ROTATION_ANGLE";
	public static final String MOVE_T34 = "T34";
	public static final String MOVE_X0 = "X0";
	public static final String MOVE_Y0 = "Y0";
	public static final String MOVE_Z0 = "Z0";
	
	public static final String MULT = "MULT";
	/**
	 * DXB and DX share a prefix, so matching by prefix instead of whole-name equality would
	 * confuse them. The same holds for DX0, SURF_ID and SURF_IDS/SURF_ID6, and CNF_RAMP_ID and
	 * BREAKUP_CNF_RAMP_ID.
	 */
	public static final String MULT_DXB = "DXB";
	public static final String MULT_DX = "DX";
	public static final String MULT_DY = "DY";
	/**
	 * Same text as MOVE_DZ. The two are interchangeable only as strings; which one applies depends
	 * on whether the enclosing record is MOVE or MULT.
	 */
	public static final String MULT_DZ = "DZ";
	public static final String MULT_DX0 = "DX0";
	public static final String MULT_DY0 = "DY0";
	public static final String MULT_DZ0 = "DZ0";
	public static final String MULT_ID = "ID";
	public static final String MULT_I_LOWER = "I_LOWER";
	public static final String MULT_I_UPPER = "I_UPPER";
	public static final String MULT_J_LOWER = "J_LOWER";
	public static final String MULT_J_UPPER = "J_UPPER";
	public static final String MULT_K_LOWER = "K_LOWER";
	public static final String MULT_K_UPPER = "K_UPPER";
	public static final String MULT_N_LOWER = "N_LOWER";
	public static final String MULT_N_UPPER = "N_UPPER";
	
	/**
	 * Record names are the text that starts an input record. Parameter constants under the same
	 * prefix are only meaningful inside that record.
	 */
	public static final String OBST = "OBST";
	public static final String OBST_ALLOW_VENT = "ALLOW_VENT";
	public static final String OBST_BNDF_FACE = "BNDF_FACE";
	public static final String OBST_BNDF_OBST = "BNDF_OBST";
	public static final String OBST_BULK_DENSITY = "BULK_DENSITY";
	public static final String OBST_COLOR = "COLOR";
	public static final String OBST_CTRL_ID = "CTRL_ID";
	public static final String OBST_DEVC_ID = "DEVC_ID";
	public static final String OBST_FYI = "FYI";
	public static final String OBST_ID = "ID";
	public static final String OBST_MULT_ID = "MULT_ID";
	public static final String OBST_OUTLINE = "OUTLINE";
	public static final String OBST_OVERLAY = "OVERLAY";
	public static final String OBST_PERMIT_HOLE = "PERMIT_HOLE";
	public static final String OBST_PROP_ID = "PROP_ID";
	public static final String OBST_REMOVABLE = "REMOVABLE";
	public static final String OBST_RGB = "RGB";
	public static final String OBST_SURF_ID = "SURF_ID";
	/**
	 * SURF_ID, SURF_IDS and SURF_ID6 are distinct parameters. Matching must compare the whole name
	 * so the shorter one does not capture the longer two.
	 */
	public static final String OBST_SURF_IDS = "SURF_IDS";
	public static final String OBST_SURF_ID6 = "SURF_ID6";
	public static final String OBST_THICKEN = "THICKEN";
	public static final String OBST_TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
	public static final String OBST_TRANSPARENCY = "TRANSPARENCY";
	public static final String OBST_XB = "XB";

	/**
	 * These sit apart from the main alphabetical OBST block but are still OBST parameters.
	 */
	public static final String OBST_EVACUATION = "EVACUATION";
	public static final String OBST_MESH_ID = "MESH_ID";

	public static final String PART = "PART";
	public static final String PART_AGE = "AGE";
	public static final String PART_BREAKUP = "BREAKUP";
	public static final String PART_BREAKUP_CNF_RAMP_ID = "BREAKUP_CNF_RAMP_ID";
	public static final String PART_BREAKUP_DISTRIBUTION = "BREAKUP_DISTRIBUTION";
	public static final String PART_BREAKUP_GAMMA_D = "BREAKUP_GAMMA_D";
	public static final String PART_BREAKUP_RATIO = "BREAKUP_RATIO";
	public static final String PART_BREAKUP_SIGMA_D = "BREAKUP_SIGMA_D";
	public static final String PART_CHECK_DISTRIBUTION = "CHECK_DISTRIBUTION";
	public static final String PART_CNF_RAMP_ID = "CNF_RAMP_ID";
	public static final String PART_COLOR = "COLOR";
	public static final String PART_COMPLEX_REFRACTIVE_INDEX = "COMPLEX_REFRACTIVE_INDEX";
	public static final String PART_CTRL_ID = "CTRL_ID";
	public static final String PART_POROUS_VOLUME_FRACTION = "POROUS_VOLUME_FRACTION";
	public static final String PART_DENSE_VOLUME_FRACTION = "DENSE_VOLUME_FRACTION";
	public static final String PART_DEVC_ID = "DEVC_ID";
	public static final String PART_DIAMETER = "DIAMETER";
	public static final String PART_DISTRIBUTION = "DISTRIBUTION";
	public static final String PART_DRAG_COEFFICIENT = "DRAG_COEFFICIENT";
	public static final String PART_DRAG_LAW = "DRAG_LAW";
	public static final String PART_FREE_AREA_FRACTION = "FREE_AREA_FRACTION";
	public static final String PART_FYI = "FYI";
	public static final String PART_GAMMA_D = "GAMMA_D";
	public static final String PART_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";
	public static final String PART_HORIZONTAL_VELOCITY = "HORIZONTAL_VELOCITY";
	public static final String PART_ID = "ID";
	public static final String PART_INITIAL_TEMPERATURE = "INITIAL_TEMPERATURE";
	public static final String PART_MASSLESS = "MASSLESS";
	public static final String PART_MAXIMUM_DIAMETER = "MAXIMUM_DIAMETER";
	public static final String PART_MINIMUM_DIAMETER = "MINIMUM_DIAMETER";
	public static final String PART_MONODISPERSE = "MONODISPERSE";
	public static final String PART_N_STRATA = "N_STRATA";
	public static final String PART_ORIENTATION = "ORIENTATION";
	/**
	 * Array shape for ORIENTATION as two extents, {10, 3}. Code that sizes a buffer or validates
	 * an index from these must keep the element order, since swapping it gives a differently
	 * shaped array.
	 */
	public static final int[] PART_ORIENTATION_DIMENSIONS = {10, 3};
	public static final String PART_PERMEABILITY = "PERMEABILITY";
	public static final String PART_PROP_ID = "PROP_ID";
	public static final String PART_QUANTITIES = "QUANTITIES";
	public static final String PART_QUANTITIES_SPEC_ID = "QUANTITIES_SPEC_ID";
	public static final String PART_RADIATIVE_PROPERTY_TABLE = "RADIATIVE_PROPERTY_TABLE";
	public static final String PART_REAL_REFRACTIVE_INDEX = "REAL_REFRACTIVE_INDEX";
	public static final String PART_RGB = "RGB";
	public static final String PART_SAMPLING_FACTOR = "SAMPLING_FACTOR";
	public static final String PART_SIGMA_D = "SIGMA_D";
	public static final String PART_SPEC_ID = "SPEC_ID";
	public static final String PART_STATIC = "STATIC";
	public static final String PART_SURFACE_TENSION = "SURFACE_TENSION";
	public static final String PART_SURF_ID = "SURF_ID";
	public static final String PART_VERTICAL_VELOCITY = "VERTICAL_VELOCITY";

	/**
	 * Values a PART parameter can take, not parameter names. PART_POROUS_MEDIA contains a space,
	 * so it must be written inside quotes and cannot be split on whitespace when read.
	 */
	public static final String PART_SPHERE = "SPHERE";
	public static final String PART_CYLINDER = "CYLINDER";
	public static final String PART_DISK = "DISK";
	public static final String PART_POROUS_MEDIA = "POROUS MEDIA";
	public static final String PART_SCREEN = "SCREEN";
	
	/**
	 * Distribution values. ROSIN-RAMMLER is a prefix of ROSIN-RAMMLER-LOGNORMAL, so comparisons
	 * must test the full string.
	 */
	public static final String PART_ROSIN_RAMMLER = "ROSIN-RAMMLER";
	public static final String PART_LOGNORMAL = "LOGNORMAL";
	public static final String PART_ROSIN_RAMMLER_LOGNORMAL = "ROSIN-RAMMLER-LOGNORMAL";
		
	public static final String PERS = "PERS";
	public static final String PERS_ID = "ID";
	public static final String PERS_FYI = "FYI";
	/**
	 * Sets of related PERS parameters follow one pattern: a *_DIST selector followed by MEAN,
	 * PARA, PARA2, LOW and HIGH. Adding a new distributed quantity should keep all six together.
	 */
	public static final String PERS_DEFAULT_PROPERTIES = "DEFAULT_PROPERTIES";
	public static final String PERS_DET_EVAC_DIST = "DET_EVAC_DIST";
	public static final String PERS_DET_MEAN = "DET_MEAN";
	public static final String PERS_DET_PARA = "DET_PARA";
	public static final String PERS_DET_PARA2 = "DET_PARA2";
	public static final String PERS_DET_LOW = "DET_LOW";
	public static final String PERS_DET_HIGH = "DET_HIGH";
	public static final String PERS_PRE_EVAC_DIST = "PRE_EVAC_DIST";
	public static final String PERS_PRE_MEAN = "PRE_MEAN";
	public static final String PERS_PRE_PARA = "PRE_PARA";
	public static final String PERS_PRE_PARA2 = "PRE_PARA2";
	public static final String PERS_PRE_LOW = "PRE_LOW";
	public static final String PERS_PRE_HIGH = "PRE_HIGH";
	public static final String PERS_DIAMETER_DIST = "DIAMETER_DIST";
	public static final String PERS_DIA_MEAN = "DIA_MEAN";
	public static final String PERS_DIA_PARA = "DIA_PARA";
	public static final String PERS_DIA_PARA2 = "DIA_PARA2";
	public static final String PERS_DIA_LOW = "DIA_LOW";
	public static final String PERS_DIA_HIGH = "DIA_HIGH";
	public static final String PERS_VELOCITY_DIST = "VELOCITY_DIST";
	public static final String PERS_VEL_MEAN = "VEL_MEAN";
	public static final String PERS_VEL_PARA = "VEL_PARA";
	public static final String PERS_VEL_PARA2 = "VEL_PARA2";
	public static final String PERS_VEL_LOW = "VEL_LOW";
	public static final String PERS_VEL_HIGH = "VEL_HIGH";
	public static final String PERS_TAU_EVAC_DIST = "TAU_EVAC_DIST";
	public static final String PERS_TAU_MEAN = "TAU_MEAN";
	public static final String PERS_TAU_PARA = "TAU_PARA";
	public static final String PERS_TAU_PARA2 = "TAU_PARA2";
	public static final String PERS_TAU_LOW = "TAU_LOW";
	public static final String PERS_TAU_HIGH = "TAU_HIGH";
	public static final String PERS_FCONST_A = "FCONST_A";
	public static final String PERS_FCONST_B = "FCONST_B";
	public static final String PERS_L_NON_SP = "L_NON_SP";
	public static final String PERS_C_YOUNG = "C_YOUNG";
	public static final String PERS_KAPPA = "KAPPA";
	public static final String PERS_D_TORSO_MEAN = "D_TORSO_MEAN";
	public static final String PERS_D_SHOULDER_MEAN = "D_SHOULDER_MEAN";
	public static final String PERS_TAU_ROT = "TAU_ROT";
	public static final String PERS_M_INERTIA = "M_INERTIA";
	public static final String PERS_FAC_A_WALL = "FAC_A_WALL";
	public static final String PERS_FAC_B_WALL = "FAC_B_WALL";
	public static final String PERS_LAMBDA_WALL = "LAMBDA_WALL";
	public static final String PERS_FC_DAMPING = "FC_DAMPING";
	public static final String PERS_V_ANGULAR = "V_ANGULAR";
	public static final String PERS_NOISEME = "NOISEME";
	public static final String PERS_NOISETH = "NOISETH";
	public static final String PERS_NOISECM = "NOISECM";
	public static final String PERS_HUMAN_SMOKE_HEIGHT = "HUMAN_SMOKE_HEIGHT";
	public static final String PERS_TDET_SMOKE_DENS = "TDET_SMOKE_DENS";
	public static final String PERS_FED_DOOR_CRIT = "FED_DOOR_CRIT";
	public static final String PERS_SMOKE_MIN_SPEED = "SMOKE_MIN_SPEED";
	public static final String PERS_DENS_INIT = "DENS_INIT";
	public static final String PERS_EVAC_DT_MAX = "EVAC_DT_MAX";
	public static final String PERS_EVAC_DT_MIN = "EVAC_DT_MIN";
	public static final String PERS_NOT_RANDOM = "NOT_RANDOM";
	public static final String PERS_COLOR_METHOD = "COLOR_METHOD";
	public static final String PERS_AVATAR_COLOR = "AVATAR_COLOR";
	public static final String PERS_AVATAR_RGB = "AVATAR_RGB";
	public static final String PERS_DEAD_COLOR = "DEAD_COLOR";
	public static final String PERS_DEAD_RGB = "DEAD_RGB";
	public static final String PERS_OUTPUT_SPEED = "OUTPUT_SPEED";
	public static final String PERS_OUTPUT_FED = "OUTPUT_FED";
	public static final String PERS_OUTPUT_CONTACT_FORCE = "OUTPUT_CONTACT_FORCE";
	public static final String PERS_OUTPUT_TOTAL_FORCE = "OUTPUT_TOTAL_FORCE";
	
	public static final String PRES = "PRES";
	public static final String PRES_BAROCLINIC = "BAROCLINIC";
	public static final String PRES_CHECK_POISSON = "CHECK_POISSON";
	public static final String PRES_FISHPAK_BC = "FISHPAK_BC";
	public static final String PRES_ITERATION_SUSPEND_FACTOR = "ITERATION_SUSPEND_FACTOR";
	public static final String PRES_MAX_PRESSURE_ITERATIONS = "MAX_PRESSURE_ITERATIONS";
	public static final String PRES_PRESSURE_RELAX_TIME = "PRESSURE_RELAX_TIME";
	public static final String PRES_PRESSURE_TOLERANCE = "PRESSURE_TOLERANCE";
	public static final String PRES_RELAXATION_FACTOR = "RELAXATION_FACTOR";
	public static final String PRES_SOLVER = "SOLVER";
	public static final String PRES_SUSPEND_PRESSURE_ITERATIONS = "SUSPEND_PRESSURE_ITERATIONS";
	public static final String PRES_VELOCITY_TOLERANCE = "VELOCITY_TOLERANCE";
	
	public static final String PROF = "PROF";
	public static final String PROF_FORMAT_INDEX = "FORMAT_INDEX";
	public static final String PROF_FYI = "FYI";
	public static final String PROF_IOR = "IOR";
	public static final String PROF_ID = "ID";
	public static final String PROF_QUANTITY = "QUANTITY";
	public static final String PROF_XYZ = "XYZ";
	
	public static final String PROP = "PROP";
	public static final String PROP_ACTIVATION_TEMPERATURE = "ACTIVATION_TEMPERATURE";
	public static final String PROP_ACTIVATION_OBSCURATION = "ACTIVATION_OBSCURATION";
	public static final String PROP_ALPHA_C = "ALPHA_C";
	public static final String PROP_ALPHA_E = "ALPHA_E";
	public static final String PROP_BETA_C = "BETA_C";
	public static final String PROP_BETA_E = "BETA_E";
	public static final String PROP_DENSITY = "DENSITY";
	public static final String PROP_DIAMETER = "DIAMETER";
	public static final String PROP_EMISSIVITY = "EMISSIVITY";
	public static final String PROP_HEAT_TRANSFER_COEFFICIENT = "HEAT_TRANSFER_COEFFICIENT";
	public static final String PROP_SPECIFIC_HEAT = "SPECIFIC_HEAT";
	@Deprecated
	public static final String PROP_BEAD_DENSITY = "BEAD_DENSITY";
	@Deprecated
	public static final String PROP_BEAD_DIAMETER = "BEAD_DIAMETER";
	@Deprecated
	public static final String PROP_BEAD_EMISSIVITY = "BEAD_EMISSIVITY";
	@Deprecated
	public static final String PROP_BEAD_HEAT_TRANSFER_COEFFICIENT = "BEAD_HEAT_TRANSFER_COEFFICIENT";
	@Deprecated
	public static final String PROP_BEAD_SPECIFIC_HEAT = "BEAD_SPECIFIC_HEAT";
	public static final String PROP_C_FACTOR = "C_FACTOR";
	@Deprecated
	public static final String PROP_CABLE_DIAMETER = "CABLE_DIAMETER";
	@Deprecated
	public static final String PROP_CABLE_FAILURE_TEMPERATURE = "CABLE_FAILURE_TEMPERATURE";
	@Deprecated
	public static final String PROP_CABLE_JACKET_THICKNESS = "CABLE_JACKET_THICKNESS";
	@Deprecated
	public static final String PROP_CABLE_MASS_PER_LENGTH = "CABLE_MASS_PER_LENGTH";
	public static final String PROP_CHARACTERISTIC_VELOCITY = "CHARACTERISTIC_VELOCITY";
	public static final String PROP_FLOW_RATE = "FLOW_RATE";
	public static final String PROP_FLOW_RAMP = "FLOW_RAMP";
	public static final String PROP_FLOW_TAU = "FLOW_TAU";
	public static final String PROP_GAUGE_TEMPERATURE = "GAUGE_TEMPERATURE";
	public static final String PROP_GAUGE_EMISSIVITY = "GAUGE_EMISSIVITY";
	/**
	 * The text is HEAT_TRANSFER_COEFFICIENT, the same as PROP_HEAT_TRANSFER_COEFFICIENT, not
	 * GAUGE_HEAT_TRANSFER_COEFFICIENT as the constant name suggests. A map keyed by these strings
	 * will hold only one entry for both.
	 */
	public static final String PROP_GAUGE_HEAT_TRANSFER_COEFFICIENT = "HEAT_TRANSFER_COEFFICIENT";
	public static final String PROP_ID = "ID";
	public static final String PROP_INITIAL_TEMPERATURE = "INITIAL_TEMPERATURE";
	public static final String PROP_K_FACTOR = "K_FACTOR";
	public static final String PROP_LENGTH = "LENGTH";
	public static final String PROP_MASS_FLOW_RATE = "MASS_FLOW_RATE";
	public static final String PROP_OFFSET = "OFFSET";
	public static final String PROP_OPERATING_PRESSURE = "OPERATING_PRESSURE";
	public static final String PROP_ORIFICE_DIAMETER = "ORIFICE_DIAMETER";
	/**
	 * P0, PX and PXX are three separate names. Only whole-name comparison tells them apart.
	 */
	public static final String PROP_P0 = "P0";
	public static final String PROP_PX = "PX";
	public static final String PROP_PXX = "PXX";
	public static final String PROP_PARTICLES_PER_SECOND = "PARTICLES_PER_SECOND";
	public static final String PROP_PARTICLE_VELOCITY = "PARTICLE_VELOCITY";
	public static final String PROP_PART_ID = "PART_ID";
	public static final String PROP_PDPA_END = "PDPA_END";
	public static final String PROP_PDPA_HISTOGRAM = "PDPA_HISTOGRAM";
	public static final String PROP_PDPA_HISTOGRAM_CUMULATIVE = "PDPA_HISTOGRAM_CUMULATIVE";
	public static final String PROP_PDPA_HISTOGRAM_LIMITS = "PDPA_HISTOGRAM_LIMITS";
	public static final String PROP_PDPA_HISTOGRAM_NBINS = "PDPA_HISTOGRAM_NBINS";
	public static final String PROP_PDPA_INTEGRATE = "PDPA_INTEGRATE";
	public static final String PROP_PDPA_M = "PDPA_M";
	public static final String PROP_PDPA_N = "PDPA_N";
	public static final String PROP_PDPA_NORMALIZE = "PDPA_NORMALIZE";
	public static final String PROP_PDPA_RADIUS = "PDPA_RADIUS";
	public static final String PROP_PDPA_START = "PDPA_START";
	public static final String PROP_PRESSURE_RAMP = "PRESSURE_RAMP";
	public static final String PROP_QUANTITY = "QUANTITY";
	public static final String PROP_RTI = "RTI";
	public static final String PROP_SMOKEVIEW_ID = "SMOKEVIEW_ID";
	public static final String PROP_SMOKEVIEW_PARAMETERS = "SMOKEVIEW_PARAMETERS";
	public static final String PROP_SPEC_ID = "SPEC_ID";
	public static final String PROP_SPRAY_ANGLE = "SPRAY_ANGLE";
	/**
	 * Array shape for SPRAY_ANGLE as {2,2}. As with PART_ORIENTATION_DIMENSIONS, the order of the
	 * extents matters to any reader or writer that indexes the array.
	 */
	public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = {2,2};
	public static final String PROP_SPRAY_PATTERN_BETA = "SPRAY_PATTERN_BETA";
	public static final String PROP_SPRAY_PATTERN_MU = "SPRAY_PATTERN_MU";
	public static final String PROP_SPRAY_PATTERN_SHAPE = "SPRAY_PATTERN_SHAPE";
	public static final String PROP_SPRAY_PATTERN_TABLE = "SPRAY_PATTERN_TABLE";
	public static final String PROP_VELOCITY_COMPONENT = "VELOCITY_COMPONENT";

	public static final String RADI = "RADI";
	public static final String RADI_ANGLE_INCREMENT = "ANGLE_INCREMENT";
	public static final String RADI_BAND_LIMITS = "BAND_LIMITS";
	public static final String RADI_KAPPA0 = "KAPPA0";
	public static final String RADI_MIE_MINIMUM_DIAMETER = "MIE_MINIMUM_DIAMETER";
	public static final String RADI_MIE_MAXIMUM_DIAMETER = "MIE_MAXIMUM_DIAMETER";
	public static final String RADI_MIE_NDG = "MIE_NDG";
	public static final String RADI_NMIEANG = "NMIEANG";
	public static final String RADI_NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
	public static final String RADI_PATH_LENGTH = "PATH_LENGTH";
	public static final String RADI_RADIATION = "RADIATION";
	public static final String RADI_RADIATIVE_FRACTION = "RADIATIVE_FRACTION";
	public static final String RADI_RADTMP = "RADTMP";
	public static final String RADI_TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";
	public static final String RADI_WIDE_BAND_MODEL = "WIDE_BAND_MODEL";
	
	public static final String RAMP = "RAMP";
	public static final String RAMP_CTRL_ID = "CTRL_ID";
	public static final String RAMP_DEVC_ID = "DEVC_ID";
	/**
	 * RAMP parameters F, T, X and Z are single letters. A case-insensitive or prefix match against
	 * other keywords that begin with these letters would give false hits.
	 */
	public static final String RAMP_F = "F";
	public static final String RAMP_FYI = "FYI";
	public static final String RAMP_ID = "ID";
	public static final String RAMP_NUMBER_INTERPOLATION_POINTS = "NUMBER_INTERPOLATION_POINTS";
	public static final String RAMP_T = "T";
	public static final String RAMP_X = "X";
	public static final String RAMP_Z = "Z";
	
	public static final String REAC = "REAC";
	/**
	 * REAC parameters A, C, E and H are single letters, so the same whole-name matching rule
	 * applies. REAC_E differs from REAC_EPUMO2 and REAC_EQUATION only by suffix.
	 */
	public static final String REAC_A = "A";
	public static final String REAC_AIT_EXCLUSION_ZONE = "AIT_EXCLUSION_ZONE";
	public static final String REAC_AUTO_IGNITION_TEMPERATURE = "AUTO_IGNITION_TEMPERATURE";
	public static final String REAC_C = "C";
	public static final String REAC_CHECK_ATOM_BALANCE = "CHECK_ATOM_BALANCE";
	public static final String REAC_CO_YIELD = "CO_YIELD";
	public static final String REAC_CRITICAL_FLAME_TEMPERATURE = "CRITICAL_FLAME_TEMPERATURE";
	public static final String REAC_E = "E";
	public static final String REAC_EPUMO2 = "EPUMO2";
	public static final String REAC_EQUATION = "EQUATION";
	public static final String REAC_FORMULA = "FORMULA";
	public static final String REAC_FUEL = "FUEL";
	public static final String REAC_FUEL_RADCAL_ID = "FUEL_RADCAL_ID";
	public static final String REAC_FYI = "FYI";
	public static final String REAC_H = "H";
	public static final String REAC_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";
	
}
