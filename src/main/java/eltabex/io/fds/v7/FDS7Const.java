package eltabex.io.fds.v7;
import java.util.Set;
import thunderheadeng.util.Sets;

/**
 * Keyword names and fixed values for reading and writing FDS 7 input namelists. Each group starts
 * with the namelist name (for example "DEVC") and continues with its parameter names. Many
 * parameters share a name across namelists ("ID", "FYI", "XB"), so a lookup must pick the constant
 * by its namelist prefix and must not use a single flat keyword-to-constant map.
 */
public class FDS7Const {
	
	/**
	 * Face orientation codes. The sign gives the direction along the axis and the magnitude gives
	 * the axis (1 = x, 2 = y, 3 = z), so NORMAL_YNEG is -2. Negating a code flips the face, and
	 * Math.abs gives the axis. Zero means no fixed orientation, so code that divides by or indexes
	 * with the magnitude has to handle zero first.
	 */
	public static final int NORMAL_AUTO = 	0;
	public static final int NORMAL_XPOS =	1;
	public static final int NORMAL_XNEG =  -1;
	public static final int NORMAL_YPOS =	2;
	public static final int NORMAL_YNEG =  -2;
	public static final int NORMAL_ZPOS =	3;
	public static final int NORMAL_ZNEG =  -3;
	
	public static final String BNDF								= "BNDF";
	public static final String BNDF_CELL_CENTERED				= "CELL_CENTERED";
	public static final String BNDF_FYI							= "FYI";	
	public static final String BNDF_PART_ID						= "PART_ID";	
	public static final String BNDF_PROP_ID						= "PROP_ID";
	public static final String BNDF_QUANTITY					= "QUANTITY";
	public static final String BNDF_SPEC_ID						= "SPEC_ID";
	public static final String BNDF_STATISTICS					= "STATISTICS";

	public static final String CLIP								= "CLIP";
	public static final String CLIP_MAXIMUM_DENSITY				= "MAXIMUM_DENSITY";
	public static final String CLIP_MAXIMUM_TEMPERATURE			= "MAXIMUM_TEMPERATURE";
	public static final String CLIP_MINIMUM_DENSITY				= "MINIMUM_DENSITY";
	public static final String CLIP_MINIMUM_TEMPERATURE			= "MINIMUM_TEMPERATURE";
	
	public static final String COMB								= "COMB";
	public static final String COMB_AIT_EXCLUSION_ZONE			= "AIT_EXCLUSION_ZONE";
	public static final String COMB_AUTO_IGNITION_TEMPERATURE	= "AUTO_IGNITION_TEMPERATURE";
	public static final String COMB_CHECK_REALIZABILITY			= "CHECK_REALIZABILITY";
	public static final String COMB_EXTINCTION_MODEL			= "EXTINCTION_MODEL";
	/**
	 * This value holds a space, not an underscore, unlike the parameter names around it. It is a
	 * value assigned to EXTINCTION_MODEL, not a parameter name, so it has to be written inside
	 * quotes.
	 */
	public static final String COMB_EXTINCTION_MODEL_1			= "EXTINCTION 1";
	public static final String COMB_EXTINCTION_MODEL_2			= "EXTINCTION 2";
	public static final String COMB_FIXED_MIX_TIME				= "FIXED_MIX_TIME";
	public static final String COMB_FREE_BURN_TEMPERATURE		= "FREE_BURN_TEMPERATURE";
	public static final String COMB_FUEL_C_TO_CO_FRACTION		= "FUEL_C_TO_CO_FRACTION";
	public static final String COMB_FUEL_H_TO_H2_FRACTION		= "FUEL_H_TO_H2_FRACTION";
	public static final String COMB_INITIAL_UNMIXED_FRACTION	= "INITIAL_UNMIXED_FRACTION";
	public static final String COMB_MAX_CHEMISTRY_SUBSTEPS		= "MAX_CHEMISTRY_SUBSTEPS";
	public static final String COMB_N_FIXED_CHEMISTRY_SUBSTEPS	= "N_FIXED_CHEMISTRY_SUBSTEPS";
	public static final String COMB_N_SIMPLE_CHEMISTRY_REACTIONS= "N_SIMPLE_CHEMISTRY_REACTIONS";
	public static final String COMB_ODE_SOLVER					= "ODE_SOLVER";
	public static final String COMB_RADIATIVE_FRACTION			= "RADIATIVE_FRACTION";
	public static final String COMB_RICHARDSON_ERROR_TOLERANCE	= "RICHARDSON_ERROR_TOLERANCE";
	public static final String COMB_SUPPRESSION					= "SUPPRESSION";
	public static final String COMB_TAU_CHEM					= "TAU_CHEM";
	public static final String COMB_TAU_FLAME					= "TAU_FLAME";
	
	public static final String CORR								= "CORR";
	public static final String CORR_ID							= "ID";
	public static final String CORR_FYI							= "FYI";
	public static final String CORR_MAX_HUMANS_INSIDE			= "MAX_HUMANS_INSIDE";
	public static final String CORR_TO_NODE						= "TO_NODE";
	public static final String CORR_XB							= "XB";
	public static final String CORR_XB1							= "XB1";
	public static final String CORR_XB2							= "XB2";
	public static final String CORR_FAC_SPEED					= "FAC_SPEED";
	public static final String CORR_EFF_LENGTH					= "EFF_LENGTH";
	
	public static final String CTRL								= "CTRL";
	public static final String CTRL_CONSTANT					= "CONSTANT";
	public static final String CTRL_DELAY						= "DELAY";
	public static final String CTRL_DIFFERENTIAL_GAIN			= "DIFFERENTIAL_GAIN";
	public static final String CTRL_EVACUATION					= "EVACUATION";
	public static final String CTRL_FUNCTION_TYPE				= "FUNCTION_TYPE";
	public static final String CTRL_ID							= "ID";
	public static final String CTRL_INITIAL_STATE				= "INITIAL_STATE";
	public static final String CTRL_INPUT_ID					= "INPUT_ID";
	public static final String CTRL_INTEGRAL_GAIN				= "INTEGRAL_GAIN";
	public static final String CTRL_LATCH						= "LATCH";
	public static final String CTRL_N							= "N";
	public static final String CTRL_ON_BOUND					= "ON_BOUND";
	public static final String CTRL_PERCENTILE					= "PERCENTILE";
	public static final String CTRL_PROPORTIONAL_GAIN			= "PROPORTIONAL_GAIN";
	public static final String CTRL_RAMP_ID						= "RAMP_ID";
	public static final String CTRL_SETPOINT					= "SETPOINT";
	public static final String CTRL_TARGET_VALUE				= "TARGET_VALUE";
	public static final String CTRL_TRIP_DIRECTION				= "TRIP_DIRECTION";
	
	/**
	 * Allowed values of CTRL FUNCTION_TYPE. Some of these strings match other constants in this
	 * class ("MAX", "MIN", "PERCENTILE"). A lookup by string value alone cannot tell which
	 * namelist or role a match belongs to.
	 */
	public static final String CTRL_FUNCTION_TYPE_ANY			= "ANY";
	public static final String CTRL_FUNCTION_TYPE_ALL			= "ALL";
	public static final String CTRL_FUNCTION_TYPE_ONLY			= "ONLY";
	public static final String CTRL_FUNCTION_TYPE_AT_LEAST		= "AT_LEAST";
	public static final String CTRL_FUNCTION_TYPE_TIME_DELAY	= "TIME_DELAY";
	public static final String CTRL_FUNCTION_TYPE_CUSTOM		= "CUSTOM";
	public static final String CTRL_FUNCTION_TYPE_DEADBAND		= "DEADBAND";
	public static final String CTRL_FUNCTION_TYPE_KILL			= "KILL";
	public static final String CTRL_FUNCTION_TYPE_RESTART		= "RESTART";
	public static final String CTRL_FUNCTION_TYPE_SUM			= "SUM";
	public static final String CTRL_FUNCTION_TYPE_SUBTRACT		= "SUBTRACT";
	public static final String CTRL_FUNCTION_TYPE_MULTIPLY		= "MULTIPLY";
	public static final String CTRL_FUNCTION_TYPE_DIVIDE		= "DIVIDE";
	public static final String CTRL_FUNCTION_TYPE_POWER			= "POWER";
	public static final String CTRL_FUNCTION_TYPE_EXP			= "EXP";
	public static final String CTRL_FUNCTION_TYPE_LOG			= "LOG";
	public static final String CTRL_FUNCTION_TYPE_COS			= "COS";
	public static final String CTRL_FUNCTION_TYPE_SIN			= "SIN";
	public static final String CTRL_FUNCTION_TYPE_ACOS			= "ACOS";
	public static final String CTRL_FUNCTION_TYPE_ASIN			= "ASIN";
	public static final String CTRL_FUNCTION_TYPE_ATAN			= "ATAN";
	public static final String CTRL_FUNCTION_TYPE_MAX			= "MAX";
	public static final String CTRL_FUNCTION_TYPE_MIN			= "MIN";	
	public static final String CTRL_FUNCTION_TYPE_PID			= "PID";
	public static final String CTRL_FUNCTION_TYPE_PERCENTILE	= "PERCENTILE";
	
	/**
	 * Allowed values of CTRL ON_BOUND.
	 */
	public static final String CTRL_ON_BOUND_LOWER				= "LOWER";
	public static final String CTRL_ON_BOUND_UPPER				= "UPPER";	
	
	public static final String DEVC								= "DEVC";
	public static final String DEVC_BYPASS_FLOWRATE				= "BYPASS_FLOWRATE";
	public static final String DEVC_COORD_FACTOR				= "COORD_FACTOR";
	public static final String DEVC_CONVERSION_FACTOR			= "CONVERSION_FACTOR";
	public static final String DEVC_CTRL_ID						= "CTRL_ID";
	public static final String DEVC_DELAY						= "DELAY";
	public static final String DEVC_DEPTH						= "DEPTH";
	public static final String DEVC_DEVC_ID						= "DEVC_ID";
	public static final String DEVC_DRY							= "DRY";
	public static final String DEVC_DUCT_ID						= "DUCT_ID";
	public static final String DEVC_EVACUATION					= "EVACUATION";
	public static final String DEVC_FLOWRATE					= "FLOWRATE";
	public static final String DEVC_FYI							= "FYI";
	public static final String DEVC_HIDE_COORDINATES			= "HIDE_COORDINATES";
	public static final String DEVC_ID							= "ID";
	public static final String DEVC_INITIAL_STATE				= "INITIAL_STATE";
	public static final String DEVC_INIT_ID						= "INIT_ID";
	public static final String DEVC_IOR							= "IOR";
	public static final String DEVC_LATCH						= "LATCH";
	public static final String DEVC_MATL_ID						= "MATL_ID";
	public static final String DEVC_NODE_ID						= "NODE_ID";
	public static final String DEVC_NO_UPDATE_DEVC_ID			= "NO_UPDATE_DEVC_ID";
	public static final String DEVC_NO_UPDATE_CTRL_ID			= "NO_UPDATE_CTRL_ID";
	public static final String DEVC_ORIENTATION					= "ORIENTATION";
	public static final String DEVC_OUTPUT						= "OUTPUT";
	public static final String DEVC_PART_ID						= "PART_ID";
	public static final String DEVC_PIPE_INDEX					= "PIPE_INDEX";
	public static final String DEVC_POINTS						= "POINTS";
	public static final String DEVC_PROP_ID						= "PROP_ID";
	public static final String DEVC_QUANTITY					= "QUANTITY";
	public static final String DEVC_QUANTITY2					= "QUANTITY2";
	public static final String DEVC_QUANTITY_RANGE				= "QUANTITY_RANGE";
	/**
	 * Lower and upper defaults for QUANTITY_RANGE, given as a two-element array in the order {min,
	 * max}. The array is public and mutable, so a write to an element changes the bounds for every
	 * user in the process. Callers should copy it before they edit the values.
	 */
	public static final double[] DEVC_QUANTITY_RANGE_BOUNDS		= new double[] {-1.0E50, 1.0E50};
	public static final String DEVC_RELATIVE					= "RELATIVE";
	public static final String DEVC_ROTATION					= "ROTATION";
	public static final String DEVC_SETPOINT					= "SETPOINT";
	public static final String DEVC_SMOOTHING_FACTOR			= "SMOOTHING_FACTOR";	
	public static final String DEVC_SPEC_ID						= "SPEC_ID";
	public static final String DEVC_STATISTICS					= "STATISTICS";
	public static final String DEVC_SPATIAL_STATISTIC			= "SPATIAL_STATISTIC";
	public static final String DEVC_TEMPORAL_STATISTIC			= "TEMPORAL_STATISTIC";
	public static final String DEVC_STATISTICS_START			= "STATISTICS_START";
	public static final String DEVC_SURF_ID						= "SURF_ID";
	public static final String DEVC_TIME_AVERAGED				= "TIME_AVERAGED";
	public static final String DEVC_TIME_HISTORY				= "TIME_HISTORY";
	public static final String DEVC_TRIP_DIRECTION				= "TRIP_DIRECTION";
	public static final String DEVC_UNITS						= "UNITS";
	public static final String DEVC_VELO_INDEX					= "VELO_INDEX";
	public static final String DEVC_XB							= "XB";
	public static final String DEVC_XBP							= "XBP";
	public static final String DEVC_DX							= "DX";
	public static final String DEVC_DY							= "DY";
	public static final String DEVC_DZ							= "DZ";
	public static final String DEVC_XYZ							= "XYZ";
	public static final String DEVC_X_ID						= "X_ID";
	public static final String DEVC_Y_ID						= "Y_ID";
	public static final String DEVC_Z_ID						= "Z_ID";	
	
	/**
	 * Statistic values for DEVC, used with STATISTICS, SPATIAL_STATISTIC and TEMPORAL_STATISTIC.
	 * Many values hold spaces ("VOLUME MEAN"), so they must be written as quoted strings and must
	 * not be split on whitespace when read.
	 */
	public static final String MIN					= "MIN";
	public static final String MAX					= "MAX";
	public static final String MEAN					= "MEAN";
	public static final String VOLUME_MEAN			= "VOLUME MEAN";
	public static final String MASS_MEAN			= "MASS MEAN";
	public static final String VOLUME_INTEGRAL		= "VOLUME INTEGRAL";
	public static final String MASS_INTEGRAL		= "MASS INTEGRAL";
	public static final String AREA_INTEGRAL		= "AREA INTEGRAL";
	public static final String SURFACE_INTEGRAL		= "SURFACE INTEGRAL";
	/**
	 * This holds the same string as SURFACE_INTEGRAL. A reverse lookup from the string cannot tell
	 * the two apart and resolves to whichever constant it checks first.
	 */
	public static final String SURFACE_INTEGRAL_VOL = "SURFACE INTEGRAL"; 
	public static final String CENTROID_X			= "CENTROID X";
	public static final String CENTROID_Y			= "CENTROID Y";
	public static final String CENTROID_Z			= "CENTROID Z";
	public static final String MINLOC_X				= "MINLOC X";
	public static final String MAXLOC_X				= "MAXLOC X";
	public static final String MINLOC_Y				= "MINLOC Y";
	public static final String MAXLOC_Y				= "MAXLOC Y";
	public static final String MINLOC_Z				= "MINLOC Z";
	public static final String MAXLOC_Z				= "MAXLOC Z";
	public static final String TIME_AVERAGE			= "TIME AVERAGE";
	public static final String RUNNING_AVERAGE		= "RUNNING AVERAGE";
	public static final String INSTANT_VALUE		= "INSTANT VALUE";
	public static final String TIME_INTEGRAL		= "TIME INTEGRAL";
	public static final String RMS					= "RMS";
	public static final String COVARIANCE			= "COV";
	public static final String CORRELATION_COEF		= "CORRCOEF";
	public static final String FAVRE_AVERAGE		= "FAVRE AVERAGE";
	public static final String FAVRE_RMS			= "FAVRE RMS";
	// Arrays
	public static final String TIME_AVERAGE_ARRAY		= "LINE TIME AVERAGE";
	public static final String RUNNING_AVERAGE_ARRAY	= "LINE RUNNING AVERAGE";
	public static final String INSTANT_VALUE_ARRAY		= "LINE INSTANT VALUE";
	public static final String TIME_INTEGRAL_ARRAY		= "LINE TIME INTEGRAL";
	public static final String MIN_ARRAY				= "LINE MIN";
	public static final String MAX_ARRAY				= "LINE MAX";
	public static final String RMS_ARRAY				= "LINE RMS";	
	public static final String COVARIANCE_ARRAY			= "LINE COV";
	public static final String CORRELATION_COEF_ARRAY	= "LINE CORRCOEF";
	public static final String FAVRE_AVERAGE_ARRAY		= "LINE FAVRE AVERAGE";
	public static final String FAVRE_RMS_ARRAY			= "LINE FAVRE RMS";
	
	public static final String STEADY_STATE_ANALYSIS	= "STEADY STATE";
	
	public static final String DOOR			= "DOOR";
	public static final String DOOR_ID		= "ID";
	public static final String DOOR_FYI		= "FYI";
	public static final String DOOR_XB		= "XB";
	public static final String DOOR_XYZ		= "XYZ";
	public static final String DOOR_MESH_ID = "MESH_ID";
	public static final String DOOR_IOR		= "IOR";
	public static final String DOOR_TO_NODE	= "TO_NODE";
	public static final String DOOR_EXIT_SIGN			= "EXIT_SIGN";
	public static final String DOOR_KEEP_XY				= "KEEP_XY";
	public static final String DOOR_VENT_FFIELD			= "VENT_FFIELD";
	public static final String DOOR_FLOW_FIELD_ID		= "FLOW_FIELD_ID";
	public static final String DOOR_COLOR				= "COLOR";
	public static final String DOOR_RGB					= "RGB";
	public static final String DOOR_TIME_OPEN			= "TIME_OPEN";
	public static final String DOOR_TIME_CLOSE			= "TIME_CLOSE";
	
	public static final String DUMP								= "DUMP";
	public static final String DUMP_CLIP_RESTART_FILES			= "CLIP_RESTART_FILES";
	public static final String DUMP_COLUMN_DUMP_LIMIT			= "COLUMN_DUMP_LIMIT";
	public static final String DUMP_CTRL_COLUMN_LIMIT			= "CTRL_COLUMN_LIMIT";
	public static final String DUMP_DEBUG						= "DEBUG";
	public static final String DUMP_DEVC_COLUMN_LIMIT			= "DEVC_COLUMN_LIMIT";
	public static final String DUMP_DT_BNDF						= "DT_BNDF";
	public static final String DUMP_DT_CTRL						= "DT_CTRL";
	public static final String DUMP_DT_DEVC						= "DT_DEVC";
	public static final String DUMP_DT_DEVC_LINE				= "DT_DEVC_LINE";
	public static final String DUMP_DT_FLUSH					= "DT_FLUSH";
	public static final String DUMP_DT_HRR						= "DT_HRR";
	public static final String DUMP_DT_ISOF						= "DT_ISOF";
	public static final String DUMP_DT_MASS						= "DT_MASS";
	public static final String DUMP_DT_PART						= "DT_PART";
	public static final String DUMP_DT_PL3D						= "DT_PL3D";
	public static final String DUMP_DT_PROF						= "DT_PROF";
	public static final String DUMP_DT_RESTART					= "DT_RESTART";
	public static final String DUMP_DT_SL3D						= "DT_SL3D";
	public static final String DUMP_DT_SLCF						= "DT_SLCF";
	public static final String DUMP_EB_PART_FILE				= "EB_PART_FILE";
	public static final String DUMP_FLUSH_FILE_BUFFERS			= "FLUSH_FILE_BUFFERS";	
	public static final String DUMP_MASS_FILE					= "MASS_FILE";	
	public static final String DUMP_MAXIMUM_PARTICLES			= "MAXIMUM_PARTICLES";
	public static final String DUMP_NFRAMES						= "NFRAMES";
	public static final String DUMP_PLOT3D_PART_ID				= "PLOT3D_PART_ID";
	public static final String DUMP_PLOT3D_QUANTITY				= "PLOT3D_QUANTITY";
	public static final String DUMP_PLOT3D_SPEC_ID				= "PLOT3D_SPEC_ID";
	public static final String DUMP_PLOT3D_VELO_INDEX			= "PLOT3D_VELO_INDEX";
	public static final String DUMP_RENDER_FILE					= "RENDER_FILE";
	public static final String DUMP_SIG_FIGS					= "SIG_FIGS";
	public static final String DUMP_SIG_FIGS_EXP				= "SIG_FIGS_EXP";	
	public static final String DUMP_SMOKE3D						= "SMOKE3D";
	public static final String DUMP_SMOKE3D_QUANTITY			= "SMOKE3D_QUANTITY";
	public static final String DUMP_SMOKE3D_SPEC_ID				= "SMOKE3D_SPEC_ID";
	public static final String DUMP_STATUS_FILES				= "STATUS_FILES";
	/**
	 * The constant name is misspelled but its value is spelled correctly. The value is what goes
	 * into the file, so rename the constant only together with every reference to it.
	 */
	public static final String DUMP_SUPPRESS_DIAGNOSITICS		= "SUPPRESS_DIAGNOSTICS";
	public static final String DUMP_TIMING						= "TIMING";
	public static final String DUMP_UVW_TIMER					= "UVW_TIMER";
	public static final String DUMP_VELOCITY_ERROR_FILE			= "VELOCITY_ERROR_FILE";	
	public static final String DUMP_WRITE_XYZ					= "WRITE_XYZ";
	public static final String DUMP_HRR_GAS_ONLY				= "HRR_GAS_ONLY";
	
	/**
	 * The most PLOT3D quantities kept, which equals the number of default quantities below. Any
	 * change to the default set should stay within this limit.
	 */
	public static final int MAX_NUM_PL3D			= 5;
	/**
	 * Default PLOT3D quantities. The name of the helper suggests it returns a linked hash set,
	 * which would keep the order shown here when the set is iterated. Code that depends on that
	 * order relies on the helper and not on the Set type.
	 */
	public static final Set<String> DEF_PLOT3D_QUANTITIES = Sets.fromArrayLHS(
			new String[] {"TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"});
	
	public static final String ENTR					= "ENTR";
	public static final String ENTR_FYI				= "FYI";
	public static final String ENTR_ID				= "ID";
	public static final String ENTR_XB				= "XB";
	public static final String ENTR_MESH_ID			= "MESH_ID";
	public static final String ENTR_IOR				= "IOR";
	public static final String ENTR_MAX_FLOW		= "MAX_FLOW";
	public static final String ENTR_MAX_HUMANS		= "MAX_HUMANS";
	public static final String ENTR_TIME_START		= "TIME_START";
	public static final String ENTR_TIME_STOP		= "TIME_STOP";
	public static final String ENTR_PERS_ID			= "PERS_ID";
	public static final String ENTR_FLOW_FIELD_ID	= "FLOW_FIELD_ID";
	public static final String ENTR_KNOWN_DOOR_NAMES= "KNOWN_DOOR_NAMES";
	public static final String ENTR_KNOWN_DOOR_PROBS= "KNOWN_DOOR_PROBS";
	public static final String ENTR_AVATAR_COLOR	= "AVATAR_COLOR";
	public static final String ENTR_AVATAR_RGB		= "AVATAR_RGB";
	
	/**
	 * The ENTR, EVAC, EVHO, EVSS, EXIT, DOOR and CORR groups repeat shared parameter names ("ID",
	 * "XB", "MESH_ID", "IOR"). Each name is tied to its namelist only through the constant prefix.
	 */
	public static final String EVAC						= "EVAC";
	public static final String EVAC_FYI					= "FYI";
	public static final String EVAC_ID					= "ID";
	public static final String EVAC_XB					= "XB";
	public static final String EVAC_MESH_ID				= "MESH_ID";
	public static final String EVAC_NUMBER_INITIAL_PERSONS = "NUMBER_INITIAL_PERSONS";
	public static final String EVAC_PERS_ID				= "PERS_ID";
	public static final String EVAC_ANGLE				= "ANGLE";
	public static final String EVAC_AVATAR_COLOR		= "AVATAR_COLOR";
	public static final String EVAC_AVATAR_RGB			= "AVATAR_RGB";
	public static final String EVAC_FLOW_FIELD_ID		= "FLOW_FIELD_ID";
	public static final String EVAC_KNOWN_DOOR_NAMES	= "KNOWN_DOOR_NAMES";
	public static final String EVAC_KNOWN_DOOR_PROBS	= "KNOWN_DOOR_PROBS";
	
	public static final String EVHO				= "EVHO";
	public static final String EVHO_FYI			= "FYI";
	public static final String EVHO_ID			= "ID";
	public static final String EVHO_XB			= "XB";
	public static final String EVHO_MESH_ID		= "MESH_ID";
	public static final String EVHO_PERS_ID		= "PERS_ID";
	public static final String EVHO_EVAC_ID		= "EVAC_ID";	
	
	public static final String EVSS				= "EVSS";
	public static final String EVSS_FYI			= "FYI";
	public static final String EVSS_ID			= "ID";
	public static final String EVSS_XB			= "XB";
	public static final String EVSS_IOR			= "IOR";
	public static final String EVSS_MESH_ID		= "MESH_ID";
	public static final String EVSS_HEIGHT		= "HEIGHT";
	public static final String EVSS_HEIGHT0		= "HEIGHT0";
	public static final String EVSS_FAC_V0_UP	= "FAC_V0_UP";
	public static final String EVSS_FAC_V0_DOWN	= "FAC_V0_DOWN";
	public static final String EVSS_FAC_V0_HORI	= "FAC_V0_HORI";
	public static final String EVSS_ESC_SPEED	= "ESC_SPEED";
	
	public static final String EXIT					= "EXIT";
	public static final String EXIT_FYI				= "FYI";
	public static final String EXIT_ID				= "ID";
	public static final String EXIT_XB				= "XB";
	public static final String EXIT_MESH_ID			= "MESH_ID";
	public static final String EXIT_XYZ				= "XYZ";
	public static final String EXIT_IOR				= "IOR";
	public static final String EXIT_COUNT_ONLY		= "COUNT_ONLY";
	public static final String EXIT_VENT_FFIELD		= "VENT_FFIELD";	
	
}
