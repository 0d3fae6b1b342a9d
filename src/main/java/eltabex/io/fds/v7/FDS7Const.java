/*
 * Defines the text of every record type name and field key, and builds a registry of FDSRecordSpec
 * objects keyed by record type when the class is first initialised. The static block calls one
 * private add method per record type. Each method creates a spec, attaches typed fields with
 * defaults, jscience units and value ranges, then stores the spec through addSpec in the shared
 * map. Callers read that map through getRecordSpecs, optionally without the types isDeprecated
 * lists, or get an FDSRenderRecord for one type from newRenderRecord. Static initialisers run in
 * textual order, so the map and every array or set constant the add methods read must stay above
 * the static block.
 */
package eltabex.io.fds.v7;
import java.util.Set;
import thunderheadeng.util.Sets;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import eltabex.io.fds.FDSRecordSpec;
import java.util.stream.Collectors;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import java.util.ArrayList;
import thunderheadeng.util.ValueRange;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import static org.jscience.physics.units.SI.CELSIUS;
import static org.jscience.physics.units.SI.JOULE;
import static org.jscience.physics.units.SI.KILO;
import static org.jscience.physics.units.SI.KILOGRAM;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.MICRO;
import static org.jscience.physics.units.SI.NEWTON;
import static org.jscience.physics.units.SI.SECOND;
import java.util.List;
import eltabex.io.fds.FDSRecordSpec.SingleField;

/**
 * Every member is static and the class declares no constructor, so it serves only as a holder. Its
 * shared state is the spec map, which is filled once during class initialisation and can be
 * changed later only through addSpec or the map that getRecordSpecs returns.
 */
public class FDS7Const {
	
	/**
	 * Direction codes: the sign picks the positive or negative side and the magnitude 1, 2 or 3
	 * picks the axis named in the constant, while 0 is the automatic value. Together the seven
	 * values are the integers from -3 to 3, the same span that getIORField passes as the range of
	 * the DEVC and VENT IOR fields.
	 */
	public static final int NORMAL_AUTO = 	0;
	public static final int NORMAL_XPOS =	1;
	public static final int NORMAL_XNEG =  -1;
	public static final int NORMAL_YPOS =	2;
	public static final int NORMAL_YNEG =  -2;
	public static final int NORMAL_ZPOS =	3;
	public static final int NORMAL_ZNEG =  -3;
	
	/**
	 * Field keys of the BNDF record. addBNDF registers the same texts as string literals instead
	 * of reading these constants, so a key changed here must be changed there too. The same holds
	 * for every record group that follows.
	 */
	public static final String BNDF								= "BNDF";
	public static final String BNDF_CELL_CENTERED				= "CELL_CENTERED";
	public static final String BNDF_FYI							= "FYI";	
	public static final String BNDF_PART_ID						= "PART_ID";	
	public static final String BNDF_PROP_ID						= "PROP_ID";
	public static final String BNDF_QUANTITY					= "QUANTITY";
	public static final String BNDF_SPEC_ID						= "SPEC_ID";
	public static final String BNDF_STATISTICS					= "STATISTICS";

	/**
	 * CLIP keys. addCLIP gives the two density fields kilograms per cubic metre and the two
	 * temperature fields degrees Celsius, all four with a null default.
	 */
	public static final String CLIP								= "CLIP";
	public static final String CLIP_MAXIMUM_DENSITY				= "MAXIMUM_DENSITY";
	public static final String CLIP_MAXIMUM_TEMPERATURE			= "MAXIMUM_TEMPERATURE";
	public static final String CLIP_MINIMUM_DENSITY				= "MINIMUM_DENSITY";
	public static final String CLIP_MINIMUM_TEMPERATURE			= "MINIMUM_TEMPERATURE";
	
	/**
	 * COMB keys, read by the COMB spec built in addCOMB. COMB_INITIAL_UNMIXED_FRACTION and
	 * COMB_RADIATIVE_FRACTION share their texts with keys of other records (MISC and REAC), but
	 * each spec holds its own field with its own default.
	 */
	public static final String COMB								= "COMB";
	public static final String COMB_AIT_EXCLUSION_ZONE			= "AIT_EXCLUSION_ZONE";
	public static final String COMB_AUTO_IGNITION_TEMPERATURE	= "AUTO_IGNITION_TEMPERATURE";
	public static final String COMB_CHECK_REALIZABILITY			= "CHECK_REALIZABILITY";
	public static final String COMB_EXTINCTION_MODEL			= "EXTINCTION_MODEL";
	/**
	 * The two texts for EXTINCTION_MODEL contain a space, not an underscore, unlike the keys
	 * around them. addCOMB uses the second one, EXTINCTION 2, as the field default, repeating it
	 * as a literal.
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
	
	/**
	 * CORR keys. CORR is one of the eight record types isDeprecated reports, so
	 * getRecordSpecs(false) leaves its spec out even though addCORR still builds and registers it.
	 * XB1 and XB2 are built by getXBField like XB, each an array of six metre values.
	 */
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
	
	/**
	 * CTRL keys. addCTRL registers FUNCTION_TYPE as a plain string with a null default and no
	 * check, so nothing in the spec ties it to the CTRL_FUNCTION_TYPE_ texts below.
	 */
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
	 * Texts for the CTRL FUNCTION_TYPE field. Several equal other constants in this class, for
	 * example CTRL_FUNCTION_TYPE_MAX and the statistic MAX are both MAX, and
	 * CTRL_FUNCTION_TYPE_PERCENTILE equals the key CTRL_PERCENTILE, so a raw string alone does not
	 * show which group it came from.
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
	 * Texts for ON_BOUND. addCTRL uses LOWER as the field default, written as a literal there.
	 */
	public static final String CTRL_ON_BOUND_LOWER				= "LOWER";
	public static final String CTRL_ON_BOUND_UPPER				= "UPPER";	
	
	/**
	 * DEVC keys, the largest field group after MISC and SURF. DEVC_QUANTITY_RANGE_BOUNDS, a double
	 * array, is the only member of the group that is not a key text.
	 */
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
	 * Default lower and upper limits of the DEVC QUANTITY_RANGE field. addDEVC reads elements 0
	 * and 1 once while the spec is built and boxes them into Double objects, so writing to this
	 * array after class initialisation does not change the registered default. The array must keep
	 * at least two elements or that read fails.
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
	 * Statistic names. Unlike the keys above, many values contain a space and differ from their
	 * identifiers, for example VOLUME_MEAN is VOLUME MEAN and COVARIANCE is COV, so text read from
	 * input has to be matched against the values, not the identifiers. SURFACE_INTEGRAL and
	 * SURFACE_INTEGRAL_VOL hold the same text.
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
	/**
	 * Each _ARRAY value is LINE, a space and the value of the scalar constant with the same stem.
	 * For example RUNNING_AVERAGE_ARRAY is LINE RUNNING AVERAGE and COVARIANCE_ARRAY is LINE COV.
	 * Only the eleven statistics listed here have such a counterpart; the centroid, location and
	 * integral names do not.
	 */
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
	
	/**
	 * Another value containing a space, grouped separately from the statistic names.
	 */
	public static final String STEADY_STATE_ANALYSIS	= "STEADY STATE";
	
	/**
	 * DOOR keys. DOOR is reported by isDeprecated. addDOOR builds IOR as a plain integer with
	 * default 0 and no range, unlike the DEVC and VENT IOR fields made by getIORField.
	 */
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
	
	/**
	 * DUMP keys. DUMP_SUPPRESS_DIAGNOSITICS is spelled differently from its value
	 * SUPPRESS_DIAGNOSTICS, so code must reference the identifier exactly as written while input
	 * text uses the value.
	 */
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
	public static final String DUMP_SUPPRESS_DIAGNOSITICS		= "SUPPRESS_DIAGNOSTICS";
	public static final String DUMP_TIMING						= "TIMING";
	public static final String DUMP_UVW_TIMER					= "UVW_TIMER";
	public static final String DUMP_VELOCITY_ERROR_FILE			= "VELOCITY_ERROR_FILE";	
	public static final String DUMP_WRITE_XYZ					= "WRITE_XYZ";
	public static final String DUMP_HRR_GAS_ONLY				= "HRR_GAS_ONLY";
	
	/**
	 * Length of the PLOT3D_PART_ID, PLOT3D_SPEC_ID and PLOT3D_VELO_INDEX arrays in addDUMP.
	 * PLOT3D_QUANTITY gets no length argument there; it is built from DEF_PLOT3D_QUANTITIES, which
	 * also holds five names. Keep the two counts equal when editing either one so that all four
	 * arrays have the same length.
	 */
	public static final int MAX_NUM_PL3D			= 5;
	/**
	 * Default names for the DUMP PLOT3D_QUANTITY array. This set is built during class
	 * initialisation before the static block runs addDUMP, which reads it. Moved below that block,
	 * it would still be null when addDUMP uses it.
	 */
	public static final Set<String> DEF_PLOT3D_QUANTITIES = Sets.fromArrayLHS(
			new String[] {"TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"});
	
	/**
	 * ENTR keys; isDeprecated reports ENTR. The ENTR MAX_FLOW field uses a dimensionless unit
	 * labelled pers divided by seconds, giving a count per second.
	 */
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
	 * EVAC keys; isDeprecated reports EVAC. Both EVAC and ENTR carry KNOWN_DOOR_NAMES as a list of
	 * strings and KNOWN_DOOR_PROBS as a list of doubles whose elements default to 0.0. Nothing in
	 * the spec keeps the lengths of the two lists equal.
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
	
	/**
	 * EVHO keys; isDeprecated reports EVHO. In addEVHO every field except XB is a string with a
	 * null default, apart from FYI, which defaults to an empty string.
	 */
	public static final String EVHO				= "EVHO";
	public static final String EVHO_FYI			= "FYI";
	public static final String EVHO_ID			= "ID";
	public static final String EVHO_XB			= "XB";
	public static final String EVHO_MESH_ID		= "MESH_ID";
	public static final String EVHO_PERS_ID		= "PERS_ID";
	public static final String EVHO_EVAC_ID		= "EVAC_ID";	
	
	/**
	 * EVSS keys; isDeprecated reports EVSS. addEVSS gives the three FAC_V0 factors a default of
	 * 1.0, both heights 0.0 metres, and ESC_SPEED 0.0 in metres per second.
	 */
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
	
	/**
	 * EXIT keys; isDeprecated reports EXIT. The group continues past the comment below with
	 * FLOW_FIELD_ID, COLOR, RGB and the two TIME_ keys, which addEXIT also registers.
	 */
	public static final String EXIT					= "EXIT";
	public static final String EXIT_FYI				= "FYI";
	public static final String EXIT_ID				= "ID";
	public static final String EXIT_XB				= "XB";
	public static final String EXIT_MESH_ID			= "MESH_ID";
	public static final String EXIT_XYZ				= "XYZ";
	public static final String EXIT_IOR				= "IOR";
	public static final String EXIT_COUNT_ONLY		= "COUNT_ONLY";
	public static final String EXIT_VENT_FFIELD		= "VENT_FFIELD";


   // EXIT namelist class.
   public static final String             EXIT_FLOW_FIELD_ID     = "FLOW_FIELD_ID";
   public static final String             EXIT_COLOR             = "COLOR";
   public static final String             EXIT_RGB               = "RGB";
   public static final String             EXIT_TIME_OPEN         = "TIME_OPEN";
   public static final String             EXIT_TIME_CLOSE        = "TIME_CLOSE";

   // GEOM namelist class.
   public static final String             GEOM                   = "GEOM";
   /**
    * GEOM keys. GEOM_SURF_ID, GEOM_SURF_IDS and GEOM_SURF_ID6 are distinct keys: in addGEOM the
    * first is a growable list of strings, while the other two are fixed arrays of 3 and 6 strings.
    */
   public static final String             GEOM_BINARY_FILE       = "BINARY_FILE";
   public static final String             GEOM_COMPONENT_ONLY    = "COMPONENT_ONLY";
   public static final String             GEOM_FACES             = "FACES";
   public static final String             GEOM_GEOM_IDS          = "GEOM_IDS";
   public static final String             GEOM_ID                = "ID";
   public static final String             GEOM_MOVE_ID           = "MOVE_ID";
   public static final String             GEOM_SURF_ID           = "SURF_ID";
   public static final String             GEOM_VERTS             = "VERTS";
   public static final String             GEOM_XB                = "XB";
   public static final String             GEOM_SPHERE_ORIGIN     = "SPHERE_ORIGIN";
   public static final String             GEOM_SPHERE_RADIUS     = "SPHERE_RADIUS";
   public static final String             GEOM_SPHERE_TYPE       = "SPHERE_TYPE";
   public static final String             GEOM_N_LONG            = "N_LONG";
   public static final String             GEOM_N_LAT             = "N_LAT";
   public static final String             GEOM_CYLINDER_LENGTH   = "CYLINDER_LENGTH";
   public static final String             GEOM_CYLINDER_RADIUS   = "CYLINDER_RADIUS";
   public static final String             GEOM_CYLINDER_ORIGIN   = "CYLINDER_ORIGIN";
   public static final String             GEOM_CYLINDER_AXIS     = "CYLINDER_AXIS";
   public static final String             GEOM_CYLINDER_NSEG_AXIS = "CYLINDER_NSEG_AXIS";
   public static final String             GEOM_CYLINDER_NSEG_THETA = "CYLINDER_NSEG_THETA";
   public static final String             GEOM_ZMIN              = "ZMIN";
   public static final String             GEOM_EXTRUDE           = "EXTRUDE";
   public static final String             GEOM_EXTEND_TERRAIN    = "EXTEND_TERRAIN";
   public static final String             GEOM_IJK               = "IJK";
   public static final String             GEOM_IS_TERRAIN        = "IS_TERRAIN";
   public static final String             GEOM_N_LEVELS          = "N_LEVELS";
   public static final String             GEOM_ZVALS             = "ZVALS";
   public static final String             GEOM_ZVAL_HORIZON      = "ZVAL_HORIZON";
   public static final String             GEOM_SURF_ID6          = "SURF_ID6";
   public static final String             GEOM_SURF_IDS          = "SURF_IDS";
   public static final String             GEOM_MATL_ID           = "MATL_ID";
   public static final String             GEOM_POLY              = "POLY";
   public static final String             GEOM_TEXTURE_MAPPING   = "TEXTURE_MAPPING";
   public static final String             GEOM_TEXTURE_ORIGIN    = "TEXTURE_ORIGIN";
   public static final String             GEOM_TEXTURE_SCALE     = "TEXTURE_SCALE";
   public static final String             GEOM_VOLUS             = "VOLUS";

   // HEAD namelist class.
   public static final String             HEAD                   = "HEAD";
   /**
    * HEAD keys. addHEAD gives CHID a null default and TITLE an empty-string default.
    */
   public static final String             HEAD_CHID              = "CHID";
   public static final String             HEAD_FYI               = "FYI";
   public static final String             HEAD_TITLE             = "TITLE";
   /**
    * Length limits for CHID and TITLE. addHEAD does not attach them; both fields are plain strings
    * with no range, so these limits are not checked through the spec.
    */
   public static final int                MAX_CHID_LENGTH        = 50;
   public static final int                MAX_TITLE_LENGTH       = 60;

   // HOLE namelist class.
   public static final String             HOLE                   = "HOLE";
   /**
    * HOLE keys. addHOLE builds TRANSPARENCY through getTransparencyFld, so it defaults to 1.0 with
    * a range between 0 and 1, and builds XB and RGB with the shared helper fields.
    */
   public static final String             HOLE_COLOR             = "COLOR";
   public static final String             HOLE_CTRL_ID           = "CTRL_ID";
   public static final String             HOLE_DEVC_ID           = "DEVC_ID";
   public static final String             HOLE_FYI               = "FYI";
   public static final String             HOLE_ID                = "ID";
   public static final String             HOLE_MULT_ID           = "MULT_ID";
   public static final String             HOLE_RGB               = "RGB";
   public static final String             HOLE_TRANSPARENCY      = "TRANSPARENCY";
   public static final String             HOLE_XB                = "XB";
   public static final String             HOLE_EVACUATION        = "EVACUATION";
   public static final String             HOLE_MESH_ID           = "MESH_ID";

   // HVAC namelist class.
   public static final String             HVAC                   = "HVAC";
   /**
    * HVAC keys. The HVAC_TYPE_ constants below hold the texts DUCT, NODE, FAN, FILTER, AIRCOIL and
    * LEAK. addHVAC registers TYPE_ID as a plain string with a null default, so the spec itself
    * does not restrict TYPE_ID to those texts.
    */
   public static final String             HVAC_AIRCOIL_ID        = "AIRCOIL_ID";
   public static final String             HVAC_AMBIENT           = "AMBIENT";
   public static final String             HVAC_AREA              = "AREA";
   public static final String             HVAC_CLEAN_LOSS        = "CLEAN_LOSS";
   public static final String             HVAC_COOLANT_MASS_FLOW = "COOLANT_MASS_FLOW";
   public static final String             HVAC_COOLANT_SPECIFIC_HEAT = "COOLANT_SPECIFIC_HEAT";
   public static final String             HVAC_COOLANT_TEMPERATURE = "COOLANT_TEMPERATURE";
   public static final String             HVAC_CTRL_ID           = "CTRL_ID";
   public static final String             HVAC_DAMPER            = "DAMPER";
   public static final String             HVAC_DEVC_ID           = "DEVC_ID";
   public static final String             HVAC_DIAMETER          = "DIAMETER";
   public static final String             HVAC_DUCT_ID           = "DUCT_ID";
   public static final String             HVAC_EFFICIENCY        = "EFFICIENCY";
   public static final String             HVAC_FAN_ID            = "FAN_ID";
   public static final String             HVAC_FILTER_ID         = "FILTER_ID";
   public static final String             HVAC_FIXED_Q           = "FIXED_Q";
   public static final String             HVAC_ID                = "ID";
   public static final String             HVAC_LEAK_ENTHALPY     = "LEAK_ENTHALPY";
   public static final String             HVAC_LENGTH            = "LENGTH";
   public static final String             HVAC_LOADING           = "LOADING";
   public static final String             HVAC_LOADING_MULTIPLIER = "LOADING_MULTIPLIER";
   public static final String             HVAC_LOSS              = "LOSS";
   public static final String             HVAC_MASS_FLOW         = "MASS_FLOW";
   public static final String             HVAC_MAX_FLOW          = "MAX_FLOW";
   public static final String             HVAC_MAX_PRESSURE      = "MAX_PRESSURE";
   public static final String             HVAC_NODE_ID           = "NODE_ID";
   public static final String             HVAC_PERIMETER         = "PERIMETER";
   public static final String             HVAC_RAMP_ID           = "RAMP_ID";
   public static final String             HVAC_REVERSE           = "REVERSE";
   public static final String             HVAC_ROUGHNESS         = "ROUGHNESS";
   public static final String             HVAC_SPEC_ID           = "SPEC_ID";
   public static final String             HVAC_TAU_AC            = "TAU_AC";
   public static final String             HVAC_TAU_FAN           = "TAU_FAN";
   public static final String             HVAC_TAU_VF            = "TAU_VF";
   public static final String             HVAC_TYPE_ID           = "TYPE_ID";
   public static final String             HVAC_TYPE_DUCT         = "DUCT";
   public static final String             HVAC_TYPE_NODE         = "NODE";
   public static final String             HVAC_TYPE_FAN          = "FAN";
   public static final String             HVAC_TYPE_FILTER       = "FILTER";
   public static final String             HVAC_TYPE_AIRCOIL      = "AIRCOIL";
   public static final String             HVAC_TYPE_LEAK         = "LEAK";
   public static final String             HVAC_VENT_ID           = "VENT_ID";
   public static final String             HVAC_VENT2_ID          = "VENT2_ID";
   public static final String             HVAC_VOLUME_FLOW       = "VOLUME_FLOW";
   public static final String             HVAC_XYZ               = "XYZ";
   public static final String             HVAC_WAYPOINTS         = "WAYPOINTS";
   /**
    * Dimension arrays for the HVAC fields in addHVAC: 20 by 20 for LOSS and 30 by 3 for WAYPOINTS.
    * Both fields are also marked setRenderPacked(true). Like the other dimension arrays here,
    * these must stay declared above the static block so they hold values when addHVAC runs.
    */
   public static final int[]              HVAC_LOSS_DIMENSIONS   = new int[] { 20, 20 };
   public static final int[]              HVAC_WAYPOINTS_DIMENSIONS = new int[] { 30, 3 };
   public static final String             HVAC_NETWORK_ID        = "NETWORK_ID";

   // INIT namelist class.
   public static final String             INIT                   = "INIT";
   /**
    * INIT keys. addINIT defaults SHAPE to BLOCK, the same text as INIT_SHAPE_BLOCK, written as a
    * literal.
    */
   public static final String             INIT_CELL_CENTERED     = "CELL_CENTERED";
   public static final String             INIT_CTRL_ID           = "CTRL_ID";
   public static final String             INIT_DENSITY           = "DENSITY";
   public static final String             INIT_DEVC_ID           = "DEVC_ID";
   public static final String             INIT_DIAMETER          = "DIAMETER";
   public static final String             INIT_DT_INSERT         = "DT_INSERT";
   public static final String             INIT_DX                = "DX";
   public static final String             INIT_DY                = "DY";
   public static final String             INIT_DZ                = "DZ";
   public static final String             INIT_HEIGHT            = "HEIGHT";
   public static final String             INIT_HRRPUV            = "HRRPUV";
   public static final String             INIT_ID                = "ID";
   public static final String             INIT_MASS_FRACTION     = "MASS_FRACTION";
   public static final String             INIT_MASS_PER_TIME     = "MASS_PER_TIME";
   public static final String             INIT_MASS_PER_VOLUME   = "MASS_PER_VOLUME";
   public static final String             INIT_MULT_ID           = "MULT_ID";
   public static final String             INIT_N_PARTICLES       = "N_PARTICLES";
   public static final String             INIT_N_PARTICLES_PER_CELL = "N_PARTICLES_PER_CELL";
   public static final String             INIT_PART_ID           = "PART_ID";
   public static final String             INIT_PARTICLE_WEIGHT_FACTOR = "PARTICLE_WEIGHT_FACTOR";
   public static final String             INIT_RADIUS            = "RADIUS";
   public static final String             INIT_SHAPE             = "SHAPE";
   public static final String             INIT_SHAPE_BLOCK       = "BLOCK";
   public static final String             INIT_SHAPE_CONE        = "CONE";
   public static final String             INIT_SPEC_ID           = "SPEC_ID";
   public static final String             INIT_TEMPERATURE       = "TEMPERATURE";
   public static final String             INIT_UVW               = "UVW";
   public static final String             INIT_VOLUME_FRACTION   = "VOLUME_FRACTION";
   public static final String             INIT_XB                = "XB";
   public static final String             INIT_XYZ               = "XYZ";

   // ISOF Namelist Class
   public static final String             ISOF                   = "ISOF";
   /**
    * ISOF keys. addISOF registers VALUE as a list of doubles whose elements default to 0.0, and
    * REDUCE_TRIANGLES as an integer defaulting to 1.
    */
   public static final String             ISOF_FYI               = "FYI";
   public static final String             ISOF_QUANTITY          = "QUANTITY";
   public static final String             ISOF_REDUCE_TRIANGLES  = "REDUCE_TRIANGLES";
   public static final String             ISOF_SPEC_ID           = "SPEC_ID";
   public static final String             ISOF_VALUE             = "VALUE";
   public static final String             ISOF_VELO_INDEX        = "VELO_INDEX";

   // MATL Namelist Class
   public static final String             MATL                   = "MATL";
   /**
    * MATL keys. In addMATL many of these, such as A, E, HEATING_RATE and N_S, are lists rather
    * than single values, while MATL_ID, NU_MATL, SPEC_ID and NU_SPEC are fixed two-dimensional
    * arrays sized by the MATL_MAX_ limits.
    */
   public static final String             MATL_A                 = "A";
   public static final String             MATL_ABSORPTION_COEFFICIENT = "ABSORPTION_COEFFICIENT";
   public static final String             MATL_ALLOW_SHRINKING   = "ALLOW_SHRINKING";
   public static final String             MATL_ALLOW_SWELLING    = "ALLOW_SWELLING";
   public static final String             MATL_BOILING_TEMPERATURE = "BOILING_TEMPERATURE";
   public static final String             MATL_CONDUCTIVITY      = "CONDUCTIVITY";
   public static final String             MATL_CONDUCTIVITY_RAMP = "CONDUCTIVITY_RAMP";
   public static final String             MATL_DENSITY           = "DENSITY";
   public static final String             MATL_E                 = "E";
   public static final String             MATL_EMISSIVITY        = "EMISSIVITY";
   public static final String             MATL_FYI               = "FYI";
   public static final String             MATL_GAS_DIFFUSION_DEPTH = "GAS_DIFFUSION_DEPTH";
   public static final String             MATL_HEATING_RATE      = "HEATING_RATE";
   public static final String             MATL_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";
   public static final String             MATL_HEAT_OF_REACTION  = "HEAT_OF_REACTION";
   public static final String             MATL_ID                = "ID";
   public static final String             MATL_INITIAL_VAPOR_FLUX = "INITIAL_VAPOR_FLUX";
   public static final String             MATL_MATL_ID           = "MATL_ID";
   public static final String             MATL_NU_MATL           = "NU_MATL";
   public static final String             MATL_NU_SPEC           = "NU_SPEC";
   public static final String             MATL_N_REACTIONS       = "N_REACTIONS";
   public static final String             MATL_N_O2              = "N_O2";
   public static final String             MATL_N_S               = "N_S";
   public static final String             MATL_N_T               = "N_T";
   public static final String             MATL_PCR               = "PCR";
   public static final String             MATL_PYROLYSIS_RANGE   = "PYROLYSIS_RANGE";
   public static final String             MATL_REFERENCE_RATE    = "REFERENCE_RATE";
   public static final String             MATL_REFERENCE_TEMPERATURE = "REFERENCE_TEMPERATURE";
   public static final String             MATL_SPECIFIC_HEAT     = "SPECIFIC_HEAT";
   public static final String             MATL_SPECIFIC_HEAT_RAMP = "SPECIFIC_HEAT_RAMP";
   public static final String             MATL_SPEC_ID           = "SPEC_ID";
   public static final String             MATL_THRESHOLD_SIGN    = "THRESHOLD_SIGN";
   public static final String             MATL_THRESHOLD_TEMPERATURE = "THRESHOLD_TEMPERATURE";
   /**
    * The 20 by 20 shape shared by the SURF MATL_ID and MATL_MASS_FRACTION arrays. Its first
    * element, 20, also sizes the SURF THICKNESS array, so changing element 0 changes all three
    * shapes. It sits among the MATL constants but only addSURF reads it.
    */
   public static final int[]              SURF_LAYER_DIMENSIONS  = new int[] { 20, 20 };
   /**
    * Shapes of the MATL two-dimensional arrays. MATL_ID and NU_MATL are MATL_MAX_MATERIALS by
    * MATL_MAX_REACTIONS, that is 20 by 10. SPEC_ID and NU_SPEC are MATL_MAX_SPECIES by
    * MATL_MAX_REACTIONS, also 20 by 10.
    */
   public static final int                MATL_MAX_REACTIONS     = 10;
   public static final int                MATL_MAX_SPECIES       = 20;
   public static final int                MATL_MAX_MATERIALS     = 20;

   // MESH namelist class.
   public static final String             MESH                   = "MESH";
   /**
    * MESH keys. addMESH defaults IJK to 10, 10, 10, with each element kept in range by
    * IntVR.above(1, true). It defaults XB through asUDArray to 0.0, 1.0 repeated three times, in
    * metres.
    */
   public static final String             MESH_COLOR             = "COLOR";
   public static final String             MESH_CYLINDRICAL       = "CYLINDRICAL";
   public static final String             MESH_FYI               = "FYI";
   public static final String             MESH_ID                = "ID";
   public static final String             MESH_IJK               = "IJK";
   public static final String             MESH_LEVEL             = "LEVEL";
   public static final String             MESH_MPI_PROCESS       = "MPI_PROCESS";
   public static final String             MESH_MULT_ID           = "MULT_ID";
   public static final String             MESH_N_THREADS         = "N_THREADS";
   public static final String             MESH_RGB               = "RGB";
   public static final String             MESH_SYNCHRONIZE       = "SYNCHRONIZE";
   public static final String             MESH_TRNX_ID           = "TRNX_ID";
   public static final String             MESH_TRNY_ID           = "TRNY_ID";
   public static final String             MESH_TRNZ_ID           = "TRNZ_ID";
   public static final String             MESH_XB                = "XB";
   public static final String             MESH_EVACUATION        = "EVACUATION";
   public static final String             MESH_EVAC_HUMANS       = "EVAC_HUMANS";
   public static final String             MESH_EVAC_Z_OFFSET     = "EVAC_Z_OFFSET";

   // MISC namelist class.
   public static final String             MISC                        = "MISC";
   /**
    * MISC keys, the largest group. Several texts also appear in other records with separate
    * defaults. For example, RICHARDSON_ERROR_TOLERANCE defaults to 0.001 in MISC but 1E-6 in COMB,
    * and BAROCLINIC is registered in both MISC and PRES.
    */
   public static final String             MISC_ALLOW_SURFACE_PARTICLES = "ALLOW_SURFACE_PARTICLES";
   public static final String             MISC_ALLOW_UNDERSIDE_PARTICLES = "ALLOW_UNDERSIDE_PARTICLES";
   public static final String             MISC_ASSUMED_GAS_TEMPERATURE = "ASSUMED_GAS_TEMPERATURE";
   public static final String             MISC_ASSUMED_GAS_TEMPERATURE_RAMP = "ASSUMED_GAS_TEMPERATURE_RAMP";
   public static final String             MISC_BAROCLINIC             = "BAROCLINIC";
   public static final String             MISC_BNDF_DEFAULT           = "BNDF_DEFAULT";
   public static final String             MISC_CNF_CUTOFF             = "CNF_CUTOFF";
   public static final String             MISC_CFL_MAX                = "CFL_MAX";
   public static final String             MISC_CFL_MIN                = "CFL_MIN";
   public static final String             MISC_CFL_VELOCITY_NORM      = "CFL_VELOCITY_NORM";
   public static final String             MISC_CHECK_HT               = "CHECK_HT";
   public static final String             MISC_CHECK_VN               = "CHECK_VN";
   public static final String             MISC_CLIP_MASS_FRACTION     = "CLIP_MASS_FRACTION";
   public static final String             MISC_C_DEARDORFF            = "C_DEARDORFF";
   public static final String             MISC_C_SMAGORINSKY          = "C_SMAGORINSKY";
   public static final String             MISC_C_VREMAN               = "C_VREMAN";
   public static final String             MISC_CONSTANT_SPECIFIC_HEAT_RATIO = "CONSTANT_SPECIFIC_HEAT_RATIO";
   public static final String             MISC_DNS                    = "DNS";
   public static final String             MISC_DT_HVAC                = "DT_HVAC";
   public static final String             MISC_DT_MEAN_FORCING        = "DT_MEAN_FORCING";
   public static final String             MISC_DRIFT_FLUX             = "DRIFT_FLUX";
   public static final String             MISC_FLUX_LIMITER           = "FLUX_LIMITER";
   /**
    * Texts for FLUX_LIMITER. addMISC defaults the field to SUPERBEE, repeated there as a literal.
    */
   public static final String             MISC_FLUX_LIMITER_CENTRAL   = "CENTRAL";
   public static final String             MISC_FLUX_LIMITER_GODUNOV   = "GODUNOV";
   public static final String             MISC_FLUX_LIMITER_SUPERBEE  = "SUPERBEE";
   public static final String             MISC_FLUX_LIMITER_MINMOD    = "MINMOD";
   public static final String             MISC_FLUX_LIMITER_CHARM     = "CHARM";
   public static final String             MISC_FLUX_LIMITER_MP5       = "MP5";
   public static final String             MISC_FORCE_VECTOR           = "FORCE_VECTOR";
   public static final String             MISC_FYI                    = "FYI";
   public static final String             MISC_GAMMA                  = "GAMMA";
   public static final String             MISC_GRAVITATIONAL_DEPOSITION = "GRAVITATIONAL_DEPOSITION";
   public static final String             MISC_GRAVITATIONAL_SETTLING = "GRAVITATIONAL_SETTLING";
   public static final String             MISC_GROUND_LEVEL           = "GROUND_LEVEL";
   public static final String             MISC_GVEC                   = "GVEC";
   public static final String             MISC_HUMIDITY               = "HUMIDITY";
   public static final String             MISC_INITIAL_UNMIXED_FRACTION = "INITIAL_UNMIXED_FRACTION";
   public static final String             MISC_LES_FILTER_WIDTH       = "LES_FILTER_WIDTH";
   public static final String             MISC_MAX_CHEMISTRY_ITERATIONS = "MAX_CHEMISTRY_ITERATIONS";
   public static final String             MISC_MAX_LEAK_PATHS         = "MAX_LEAK_PATHS";
   public static final String             MISC_MAXIMUM_VISIBILITY     = "MAXIMUM_VISIBILITY";
   public static final String             MISC_MEAN_FORCING           = "MEAN_FORCING";
   public static final String             MISC_MPI_TIMEOUT            = "MPI_TIMEOUT";
   public static final String             MISC_NOISE                  = "NOISE";
   public static final String             MISC_NOISE_VELOCITY         = "NOISE_VELOCITY";
   public static final String             MISC_OVERWRITE              = "OVERWRITE";
   public static final String             MISC_PARTICLE_CFL           = "PARTICLE_CFL";
   public static final String             MISC_PARTICLE_CFL_MAX       = "PARTICLE_CFL_MAX";
   public static final String             MISC_POROUS_FLOOR           = "POROUS_FLOOR";
   public static final String             MISC_PR                     = "PR";
   public static final String             MISC_PROJECTION             = "PROJECTION";
   public static final String             MISC_P_INF                  = "P_INF";
   public static final String             MISC_RAMP_GX                = "RAMP_GX";
   public static final String             MISC_RAMP_GY                = "RAMP_GY";
   public static final String             MISC_RAMP_GZ                = "RAMP_GZ";
   public static final String             MISC_RESTART                = "RESTART";
   public static final String             MISC_RESTART_CHID           = "RESTART_CHID";
   public static final String             MISC_RICHARDSON_ERROR_TOLERANCE = "RICHARDSON_ERROR_TOLERANCE";
   public static final String             MISC_RUN_AVG_FAC            = "RUN_AVG_FAC";
   public static final String             MISC_SC                     = "SC";
   public static final String             MISC_SECOND_ORDER_INTERPOLATED_BOUNDARY = "SECOND_ORDER_INTERPOLATED_BOUNDARY";
   public static final String             MISC_SHARED_FILE_SYSTEM     = "SHARED_FILE_SYSTEM";
   public static final String             MISC_SIMULATION_MODE        = "SIMULATION_MODE";
   /**
    * Texts for SIMULATION_MODE. addMISC defaults the field to VLES. MISC_SIMULATION_MODE_DNS has
    * the same text as the separate key MISC_DNS.
    */
   public static final String             MISC_SIMULATION_MODE_DNS    = "DNS";
   public static final String             MISC_SIMULATION_MODE_LES    = "LES";
   public static final String             MISC_SIMULATION_MODE_VLES   = "VLES";
   public static final String             MISC_SIMULATION_MODE_SVLES  = "SVLES";
   public static final String             MISC_SMOKE_ALBEDO           = "SMOKE_ALBEDO";
   public static final String             MISC_SOLID_PHASE_ONLY       = "SOLID_PHASE_ONLY";
   public static final String             MISC_STRATIFICATION         = "STRATIFICATION";
   public static final String             MISC_SUPPRESSION            = "SUPPRESSION";
   public static final String             MISC_TEXTURE_ORIGIN         = "TEXTURE_ORIGIN";
   public static final String             MISC_THERMOPHORETIC_DEPOSITION = "THERMOPHORETIC_DEPOSITION";
   public static final String             MISC_THICKEN_OBSTRUCTIONS   = "THICKEN_OBSTRUCTIONS";
   public static final String             MISC_TURBULENCE_MODEL       = "TURBULENCE_MODEL";
   /**
    * Texts for TURBULENCE_MODEL. The two Smagorinsky values contain a space. addMISC defaults the
    * field to DEARDORFF.
    */
   public static final String             MISC_TURBULENCE_MODEL_CSMAG = "CONSTANT SMAGORINSKY";
   public static final String             MISC_TURBULENCE_MODEL_DSMAG = "DYNAMIC SMAGORINSKY";
   public static final String             MISC_TURBULENCE_MODEL_DEARDORFF = "DEARDORFF";
   public static final String             MISC_TURBULENCE_MODEL_VREMAN = "VREMAN";
   public static final String             MISC_TURBULENT_DEPOSITION   = "TURBULENT_DEPOSITION";
   public static final String             MISC_TMPA                   = "TMPA";
   public static final String             MISC_U0                     = "U0";
   public static final String             MISC_V0                     = "V0";
   public static final String             MISC_W0                     = "W0";
   public static final String             MISC_VISIBILITY_FACTOR      = "VISIBILITY_FACTOR";
   public static final String             MISC_VNMAX                  = "VN_MAX";
   public static final String             MISC_VNMIN                  = "VN_MIN";
   public static final String             MISC_Y_CO2_INFTY            = "Y_CO2_INFTY";
   public static final String             MISC_Y_O2_INFTY             = "Y_O2_INFTY";
   /**
    * MISC_ISOTHERMAL is marked deprecated, and addMISC registers no ISOTHERMAL field, so input
    * using this key finds no matching field in the MISC spec.
    */
   @Deprecated
   public static final String             MISC_ISOTHERMAL             = "ISOTHERMAL";
   public static final String             MISC_EVACUATION_DRILL       = "EVACUATION_DRILL";
   public static final String             MISC_EVAC_SURF_DEFAULT      = "EVAC_SURF_DEFAULT";
   public static final String             MISC_EVACUATION_MC_MODE     = "EVACUATION_MC_MODE";
   public static final String             MISC_EVAC_TIME_ITERATIONS   = "EVAC_TIME_ITERATIONS";
   public static final String             MISC_EVAC_PRESSURE_ITERATIONS = "EVAC_PRESSURE_ITERATIONS";
   public static final String             MISC_NO_EVACUATION          = "NO_EVACUATION";

   // MOVE namelist class.
   public static final String             MOVE                   = "MOVE";
   /**
    * MOVE keys. addMOVE defaults AXIS to 0, 0, 1 as plain doubles, the scale factors to 1.0, and
    * the offsets and origin to 0.0 metres.
    */
   public static final String             MOVE_AXIS              = "AXIS";
   public static final String             MOVE_SCALE             = "SCALE";
   public static final String             MOVE_SCALEX            = "SCALEX";
   public static final String             MOVE_SCALEY            = "SCALEY";
   public static final String             MOVE_SCALEZ            = "SCALEZ";
   public static final String             MOVE_DX                = "DX";
   public static final String             MOVE_DY                = "DY";


	public static final String MOVE_DZ = "DZ";
	public static final String MOVE_ID = "ID";
	public static final String MOVE_ROTATION_ANGLE = "ROTATION_ANGLE";
	public static final String MOVE_T34 = "T34";
	public static final String MOVE_X0 = "X0";
	public static final String MOVE_Y0 = "Y0";
	public static final String MOVE_Z0 = "Z0";
	
	/**
	 * MULT keys. DXB is built by getXBField, so it is six metre values. All eight index bounds,
	 * I_LOWER through N_UPPER, default to 0.
	 */
	public static final String MULT = "MULT";
	public static final String MULT_DXB = "DXB";
	public static final String MULT_DX = "DX";
	public static final String MULT_DY = "DY";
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
	 * OBST keys. addOBST builds BNDF_FACE as seven booleans, SURF_IDS as three strings and
	 * SURF_ID6 as six strings; TEXTURE_ORIGIN and XB use the shared location and XB helpers.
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
	public static final String OBST_SURF_IDS = "SURF_IDS";
	public static final String OBST_SURF_ID6 = "SURF_ID6";
	public static final String OBST_THICKEN = "THICKEN";
	public static final String OBST_TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
	public static final String OBST_TRANSPARENCY = "TRANSPARENCY";
	public static final String OBST_XB = "XB";

	/**
	 * Evacuation-related OBST keys; addOBST registers both, EVACUATION defaulting to false and
	 * MESH_ID to null.
	 */
	public static final String OBST_EVACUATION = "EVACUATION";
	public static final String OBST_MESH_ID = "MESH_ID";

	/**
	 * PART keys. PART_ORIENTATION_DIMENSIONS inside this group is an int array, not a key.
	 */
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
	 * Texts for DRAG_LAW; addPART defaults it to SPHERE. PART_POROUS_MEDIA contains a space.
	 */
	public static final String PART_SPHERE = "SPHERE";
	public static final String PART_CYLINDER = "CYLINDER";
	public static final String PART_DISK = "DISK";
	public static final String PART_POROUS_MEDIA = "POROUS MEDIA";
	public static final String PART_SCREEN = "SCREEN";
	
	/**
	 * Texts for the distribution fields. addPART defaults both DISTRIBUTION and
	 * BREAKUP_DISTRIBUTION to ROSIN-RAMMLER-LOGNORMAL, written with hyphens as here.
	 */
	public static final String PART_ROSIN_RAMMLER = "ROSIN-RAMMLER";
	public static final String PART_LOGNORMAL = "LOGNORMAL";
	public static final String PART_ROSIN_RAMMLER_LOGNORMAL = "ROSIN-RAMMLER-LOGNORMAL";
		
	/**
	 * PERS keys; isDeprecated reports PERS. The DET_, PRE_, DIA_, VEL_ and TAU_ groups follow one
	 * pattern: an integer _DIST field, then MEAN, LOW and HIGH values and two parameters, PARA and
	 * PARA2.
	 */
	public static final String PERS = "PERS";
	public static final String PERS_ID = "ID";
	public static final String PERS_FYI = "FYI";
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
	
	/**
	 * PRES keys. addPRES defaults SOLVER to FFT and MAX_PRESSURE_ITERATIONS to 10.
	 */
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
	
	/**
	 * PROF keys. addPROF builds IOR as a plain integer with a null default and no range, unlike
	 * the DEVC and VENT IOR fields.
	 */
	public static final String PROF = "PROF";
	public static final String PROF_FORMAT_INDEX = "FORMAT_INDEX";
	public static final String PROF_FYI = "FYI";
	public static final String PROF_IOR = "IOR";
	public static final String PROF_ID = "ID";
	public static final String PROF_QUANTITY = "QUANTITY";
	public static final String PROF_XYZ = "XYZ";
	
	/**
	 * PROP keys. Some of them, including the deprecated ones below, are still registered by
	 * addPROP.
	 */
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
	/**
	 * The BEAD_ keys are marked deprecated, yet addPROP still registers matching fields with the
	 * same defaults as the unprefixed ones: 8908.0 for density, 0.001 for diameter, 0.85 for
	 * emissivity and 0.44 for specific heat.
	 */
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
	/**
	 * The CABLE_ keys are marked deprecated, yet addPROP still registers all four. Three of them,
	 * diameter, jacket thickness and mass per length, carry the range DoubleVR.above(0.0, true).
	 */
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
	 * Its value is the same text, HEAT_TRANSFER_COEFFICIENT, as PROP_HEAT_TRANSFER_COEFFICIENT, so
	 * both constants name one key.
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
	 * The 2 by 2 shape of the PROP SPRAY_ANGLE array. addPROP passes it with both
	 * setRenderPacked(true) and setReverseMultiDimension(true).
	 */
	public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = {2,2};
	public static final String PROP_SPRAY_PATTERN_BETA = "SPRAY_PATTERN_BETA";
	public static final String PROP_SPRAY_PATTERN_MU = "SPRAY_PATTERN_MU";
	public static final String PROP_SPRAY_PATTERN_SHAPE = "SPRAY_PATTERN_SHAPE";
	public static final String PROP_SPRAY_PATTERN_TABLE = "SPRAY_PATTERN_TABLE";
	public static final String PROP_VELOCITY_COMPONENT = "VELOCITY_COMPONENT";

	/**
	 * RADI keys. addRADI registers BAND_LIMITS as an array of ten micrometre values, and gives
	 * ANGLE_INCREMENT, NUMBER_RADIATION_ANGLES and TIME_STEP_INCREMENT integer ranges.
	 */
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
	
	/**
	 * RAMP keys. addRAMP registers F, T, X and Z each as a single double with a null default, and
	 * NUMBER_INTERPOLATION_POINTS as an integer defaulting to 5000.
	 */
	public static final String RAMP = "RAMP";
	public static final String RAMP_CTRL_ID = "CTRL_ID";
	public static final String RAMP_DEVC_ID = "DEVC_ID";
	public static final String RAMP_F = "F";
	public static final String RAMP_FYI = "FYI";
	public static final String RAMP_ID = "ID";
	public static final String RAMP_NUMBER_INTERPOLATION_POINTS = "NUMBER_INTERPOLATION_POINTS";
	public static final String RAMP_T = "T";
	public static final String RAMP_X = "X";
	public static final String RAMP_Z = "Z";
	
	/**
	 * REAC keys. Several atom-count and yield keys are given ranges in addREAC through the shared
	 * vrCount and vrFraction objects.
	 */
	public static final String REAC = "REAC";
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


	// --- REAC ---
	public static final String REAC_HRRPUA_SHEET = "HRRPUA_SHEET";
	public static final String REAC_HRRPUV_AVERAGE = "HRRPUV_AVERAGE";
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
	/**
	 * SLCF keys. addSLCF registers PBX, PBY and PBZ as single metre values, XB through getXBField,
	 * and MESH_NUMBER with the range IntVR.above(0, false).
	 */
	public static final String SLCF_AGL_SLICE = "AGL_SLICE";
	public static final String SLCF_CELL_CENTERED = "CELL_CENTERED";
	public static final String SLCF_FYI = "FYI";
	public static final String SLCF_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String SLCF_MAXIMUM_VALUE = "MAXIMUM_VALUE";
	public static final String SLCF_MESH_NUMBER = "MESH_NUMBER";
	public static final String SLCF_MINIMUM_VALUE = "MINIMUM_VALUE";
	public static final String SLCF_PART_ID = "PART_ID";
	public static final String SLCF_PBX = "PBX";
	public static final String SLCF_PBY = "PBY";	
	public static final String SLCF_PBZ = "PBZ";	
	public static final String SLCF_QUANTITY = "QUANTITY";			// DO NOT CHANGE THIS VALUE
	public static final String SLCF_QUANTITY2 = "QUANTITY2";
	public static final String SLCF_SPEC_ID = "SPEC_ID";
	public static final String SLCF_VECTOR = "VECTOR";
	public static final String SLCF_VELO_INDEX = "VELO_INDEX";
	public static final String SLCF_XB = "XB";						// DO NOT CHANGE THIS VALUE
	public static final String SLCF_EVACUATION = "EVACUATION";

	// --- SPEC ---
	public static final String SPEC = "SPEC";
	/**
	 * SPEC keys. In addSPEC, MASS_FRACTION, SPEC_ID and VOLUME_FRACTION are lists marked
	 * setRenderAsArray(true).
	 */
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
	 * SURF keys, matched by the fields addSURF registers. Several values, such as RGB, GEOMETRY
	 * and BACKING, have defaults that repeat constants further below as literals.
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
	 * Texts used as surface names and values. INERT matches the VENT SURF_ID default in addVENT
	 * and the MISC EVAC_SURF_DEFAULT default, which comes from PredefSurf.INERT.name() and so is
	 * also the text INERT.
	 */
	public static final String INERT = "INERT";
	public static final String OPEN = "OPEN";
	public static final String MIRROR = "MIRROR";
	public static final String SURF_HVAC = "HVAC";
	public static final String SURF_PERIODIC = "PERIODIC";
	public static final String SURF_PERIODIC_FLOW_ONLY = "PERIODIC FLOW ONLY";
	/**
	 * AIR_GAP's value is VOID, not its own identifier, so text read from input must be compared
	 * with VOID.
	 */
	public static final String AIR_GAP = "VOID";
	/**
	 * EXPOSED is also the SURF BACKING default in addSURF, written there as a literal.
	 */
	public static final String EXPOSED = "EXPOSED";
	public static final String INSULATED = "INSULATED";
	/**
	 * TOP_HAT is null rather than a text, so calling equals on it throws NullPointerException.
	 * Compare it with == or a null-safe check.
	 */
	public static final String TOP_HAT = null;
	public static final String PARABOLIC = "PARABOLIC";
	public static final String ATMOSPHERIC = "ATMOSPHERIC";
	
	/**
	 * Default surface colour. addSURF repeats the same components, 255, 204 and 102, as doubles in
	 * the SURF RGB default. They are separate literals, so changing one does not change the other.
	 */
	public static final Color DEF_SURF_COLOR = new Color(255, 204, 102);
	
	/**
	 * Texts for SURF GEOMETRY; addSURF defaults the field to CARTESIAN. SURFGEOM_CYL has the same
	 * text as the key MESH_CYLINDRICAL.
	 */
	public final static String SURFGEOM_CAR = "CARTESIAN";
	public final static String SURFGEOM_CYL = "CYLINDRICAL";
	public final static String SURFGEOM_SPH = "SPHERICAL";

	// --- SM3D ---
	public static final String SM3D = "SM3D";
	/**
	 * SM3D keys. addSM3D registers both as strings with null defaults and nothing else.
	 */
	public static final String SM3D_QUANTITY = "QUANTITY";			// DO NOT CHANGE THIS VALUE
	public static final String SM3D_SPEC_ID = "SPEC_ID";			// DO NOT CHANGE THIS VALUE

	// --- TABL ---
	public static final String TABL = "TABL";
	/**
	 * TABL keys. addTABL registers TABLE_DATA as one flat list of doubles, with no row or column
	 * shape in the spec.
	 */
	public static final String TABL_FYI = "FYI";
	public static final String TABL_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String TABL_TABLE_DATA = "TABLE_DATA";		// DO NOT CHANGE THIS VALUE

	// --- TIME ---
	public static final String TIME = "TIME";
	/**
	 * TIME keys. addTIME registers DT with the range DoubleVR.above(0.0, false), unlike the two
	 * EVAC_DT fields, which pass true.
	 */
	public static final String TIME_DT = "DT";
	public static final String TIME_FYI = "FYI";
	public static final String TIME_LIMITING_DT_RATIO = "LIMITING_DT_RATIO";
	public static final String TIME_LOCK_TIME_STEP = "LOCK_TIME_STEP";
	public static final String TIME_RESTRICT_TIME_STEP = "RESTRICT_TIME_STEP";
	public static final String TIME_SYNCHRONIZE = "SYNCHRONIZE";
	
	// Start time of calculation.
	public static final String TIME_T_BEGIN = "T_BEGIN";
	/**
	 * addTIME defaults T_END to 1.0 second and T_BEGIN to 0.0. No check in the spec keeps T_END
	 * above T_BEGIN.
	 */
	public static final String TIME_T_END = "T_END";
	public static final String TIME_SHRINK_FACTOR = "SHRINK_FACTOR";
	public static final String TIME_WALL_INCREMENT = "WALL_INCREMENT";
	public static final String TIME_EVAC_DT_STEADY_STATE = "EVAC_DT_STEADY_STATE";
	public static final String TIME_EVAC_DT_FLOWFIELD = "EVAC_DT_FLOWFIELD";

	// --- TRNX, TRNY, TRNZ ---
	public static final String TRNX = "TRNX";
	/**
	 * The three TRN record types; addTRN builds one spec for each with identical fields through
	 * addTRNSpec. The TRN_ keys below apply to all three.
	 */
	public static final String TRNY = "TRNY";
	public static final String TRNZ = "TRNZ";
	public static final String TRN_CC = "CC";
	public static final String TRN_FYI = "FYI";
	public static final String TRN_ID = "ID";						// DO NOT CHANGE THIS VALUE
	public static final String TRN_IDERIV = "IDERIV";
	public static final String TRN_MESH_NUMBER = "MESH_NUMBER";
	public static final String TRN_PC = "PC";

	// --- VENT ---
	public static final String VENT = "VENT";
	/**
	 * VENT keys. addVENT builds IOR through getIORField and defaults SURF_ID to INERT.
	 */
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
	 * Evacuation-related VENT keys; addVENT registers EVACUATION defaulting to false and MESH_ID
	 * to null.
	 */
	public static final String VENT_EVACUATION = "EVACUATION";
	public static final String VENT_MESH_ID = "MESH_ID";
	
	/**
	 * The six accepted texts for a VENT MB value. addVENT registers MB as a plain string field,
	 * not as this enum, so nothing in the spec rejects other text.
	 */
	public static enum VentMB {
		XMIN ("XMIN"),
		XMAX ("XMAX"),
		YMIN ("YMIN"),
		YMAX ("YMAX"),
		ZMIN ("ZMIN"),
		ZMAX ("ZMAX");
		
		/**
		 * Text written for the constant. In every case it equals the constant's own name, so
		 * name() and fdsName currently give the same text. New constants must set fdsName
		 * explicitly through the constructor.
		 */
		public final String fdsName;
		
		/**
		 * Stores the text passed by each constant declaration; there is no other constructor.
		 */
		VentMB(final String fdsName) {
			this.fdsName = fdsName;
		}
	}
	
	/**
	 * The 3 by 3 shape shared by the VENT L_EDDY_IJ and REYNOLDS_STRESS arrays in addVENT.
	 */
	public static final int[] VENT_STRESS_DIMENSIONS = {3, 3};

	// --- WIND ---
	public static final String WIND = "WIND";
	/**
	 * WIND keys. The two marked deprecated below are still registered by addWIND as string fields.
	 */
	public static final String WIND_DIRECTION = "DIRECTION";
	public static final String WIND_DT_MEAN_FORCING = "DT_MEAN_FORCING";
	public static final String WIND_FORCE_VECTOR = "FORCE_VECTOR";
	public static final String WIND_GROUND_LEVEL = "GROUND_LEVEL";
	public static final String WIND_L = "L";
	public static final String WIND_LAPSE_RATE = "LAPSE_RATE";
	public static final String WIND_INITIALIZATION_ONLY = "INITIALIZATION_ONLY";
	/**
	 * Marked deprecated, but addWIND still adds a RAMP_DIRECTION field alongside RAMP_DIRECTION_T.
	 * isDeprecated works on whole record types, not fields, so getRecordSpecs(false) keeps this
	 * field.
	 */
	@Deprecated
	public static final String WIND_RAMP_DIRECTION = "RAMP_DIRECTION";
	public static final String WIND_RAMP_DIRECTION_T = "RAMP_DIRECTION_T";	// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVX_T = "RAMP_FVX_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVY_T = "RAMP_FVY_T";		// DO NOT CHANGE THIS VALUE
	public static final String WIND_RAMP_FVZ_T = "RAMP_FVZ_T";		// DO NOT CHANGE THIS VALUE
	/**
	 * Marked deprecated, but addWIND still adds RAMP_SPEED alongside RAMP_SPEED_T; as with
	 * RAMP_DIRECTION, no filtering here removes it.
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
	/**
	 * ZONE keys. addZONE builds LEAK_AREA through newZoneListFld, and XYZ as a 3 by 8 packed
	 * array.
	 */
	public static final String ZONE_ID = "ID";
	public static final String ZONE_LEAK_AREA = "LEAK_AREA";
	public static final String ZONE_PERIODIC = "PERIODIC";
	public static final String ZONE_XB = "XB";
	public static final String ZONE_XYZ = "XYZ";

	// --- TAIL ---
	public static final String TAIL = "TAIL";

	// Custom FDS versions
	public static final String CUSTOMREC_DEFAULT = "UNSUPPORTED";
	/**
	 * These are labels, not record types. The static block registers no spec under any of them.
	 */
	public static final String CUSTOMREC_FDS_6_3 = "FDS Version 6.3";
	public static final String CUSTOMREC_FDS_6_7 = "FDS Version 6.7";

    /**
     * Registry of record specs keyed by record type text, filled by the static block through
     * addSpec. It must stay declared above the static block: static initialisers run in textual
     * order, and the block would otherwise call put on a null map and fail class initialisation.
     * HashMap.put keeps only the last spec added for a given type.
     */
    private static final Map<String, FDSRecordSpec> s_recordSpecs = new HashMap<String, FDSRecordSpec>();
	
    static {
		// No add method reads the map, and no two of them register the same type, so no entry is
		// replaced while the registry is filled. addTRN adds three types, TRNX, TRNY and TRNZ, in
		// one call.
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

	

	/**
	 * Returns the live map itself, not a copy. Any put or remove through it changes what every
	 * later caller, and newRenderRecord, sees.
	 */
	public static Map<String, FDSRecordSpec> getRecordSpecs() { return s_recordSpecs; }

	/**
	 * With includeDep true this returns the live map, like the no-argument form. With false it
	 * streams the entries, drops the types isDeprecated reports and collects the rest into a new
	 * map. That map shares the same spec objects, so changes to a spec still show up through both
	 * maps. For example, CORR and SURF are both registered; only SURF survives the filter.
	 */
	public static Map<String, FDSRecordSpec> getRecordSpecs(boolean includeDep) {
		// Shortcut that skips the stream. The result then aliases the registry, unlike the false
		// case.
		if(includeDep)
			return s_recordSpecs;

		// Now need to filter out what we don't want - deprecated records
		return s_recordSpecs.entrySet().stream()
				.filter(p -> !isDeprecated(p.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1));
	}

	/**
	 * Looks up the spec for a record type such as OBST and wraps it in a new FDSRenderRecord,
	 * passing false as the second argument.
	 */
	public static FDSRenderRecord newRenderRecord(String type) { 
		FDSRecordSpec spec = s_recordSpecs.get(type);
		// This assert only runs when assertions are enabled. Otherwise an unknown type passes a
		// null spec on to the FDSRenderRecord constructor.
		assert spec != null;
		return new FDSRenderRecord(spec, false);
	}

	/**
	 * Stores a spec under its rectype. It is public, so callers outside the static block can add
	 * record types or replace a registered one, because put keeps only the latest spec per type.
	 */
	public static void addSpec(FDSRecordSpec spec) { s_recordSpecs.put(spec.rectype, spec); }

	/**
	 * Builds a new six-element array field of metre values, each element defaulting to 0.0. The
	 * element field has a null key because only the array carries the record key. Each call makes
	 * a new field object, so records never share one XB field instance.
	 */
	public static FDSRecordSpec.Field getXBField(String key) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 6);
	}

	/**
	 * Same as getXBField but with three elements, used for XYZ and origin fields such as
	 * TEXTURE_ORIGIN, SPHERE_ORIGIN and CYLINDER_ORIGIN.
	 */
	public static FDSRecordSpec.Field getLocField(String key) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 3);
	}

	/**
	 * Three-element colour array built on RgbFld elements, with no default passed for the array
	 * itself.
	 */
	public static FDSRecordSpec.Field getColorField(String key) {
		return new FDSRecordSpec.ArrayFld<>(key, new FDSRecordSpec.RgbFld(), 3);
	}

	/**
	 * Colour array whose default is built from the first three varargs values. Fewer than three
	 * values throws ArrayIndexOutOfBoundsException, and any values after the third are ignored.
	 * For example, addMESH passes 0.0, 0.0, 0.0 and addSURF passes 255.0, 204.0, 102.0.
	 */
	public static FDSRecordSpec.Field getColorField(String key, Double... defClr) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSArray<Double>(defClr[0], defClr[1], defClr[2]),
				new FDSRecordSpec.RgbFld());
	}

	/**
	 * Double field defaulting to 1.0 with a range between 0.0 and 1.0, passing true for both end
	 * flags. It is shared by the HOLE, OBST, SURF and VENT TRANSPARENCY fields.
	 */
	public static FDSRecordSpec.Field getTransparencyFld(String key) {
		return new FDSRecordSpec.DoubleFld(key, 1.0, DoubleVR.between(0.0, 1.0, true, true));
	}

	// Integer IOR field limited to -3..3
	private static FDSRecordSpec.Field getIORField(String key) {
		// Only DEVC and VENT use this helper. DOOR, ENTR, EVSS and EXIT build IOR as a plain
		// IntFld with default 0, and PROF uses a null default with no range.
		return new FDSRecordSpec.IntFld(key, null, IntVR.between(-3, 3, true, true));
	}

	/**
	 * Builds a one-dimensional FDSArray whose length is the number of values, pairing each value
	 * with the same unit. For example, asUDArray(METER, 0.0, 0.0, -9.81) gives three metre-unit
	 * values at indices 0, 1 and 2. Passing no values gives an array of length 0.
	 */
	public static FDSArray<UnitDouble> asUDArray(Unit u, double... vals) {
		// The single-element int array is the dimension list, so the result is one-dimensional.
		FDSArray<UnitDouble> arr = new FDSArray<>(new int[] {vals.length});
		for(int m = 0; m < vals.length; ++m) {
			// set takes the value first and the index second.
			arr.set(new UnitDouble(vals[m], u), m);
		}
		return arr;
	}

	/**
	 * Adds a free-text string field defaulting to the empty string, unlike the null default of
	 * most other string fields. Every caller in this class passes FYI as the key.
	 */
	public static void addFYI(FDSRecordSpec spec, String fyiKey) {
		spec.addField(new FDSRecordSpec.StringFld(fyiKey, ""));
	}

	/**
	 * Builds the BNDF spec: FYI, the CELL_CENTERED flag defaulting to false, and five string
	 * fields with null defaults. addSpec then stores it under BNDF.
	 */
	private static void addBNDF() {
		FDSRecordSpec spec = new FDSRecordSpec("BNDF");

		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.BooleanFld("CELL_CENTERED", false));
		spec.addField(new FDSRecordSpec.StringFld("PART_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("PROP_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("QUANTITY", null));
		spec.addField(new FDSRecordSpec.StringFld("SPEC_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("STATISTICS", null));

		addSpec(spec);
	}

	/**
	 * Builds the CLIP spec from four unit fields with no defaults and no ranges, so nothing here
	 * orders the minimum below the maximum.
	 */
	private static void addCLIP() {
		FDSRecordSpec spec = new FDSRecordSpec("CLIP");

		// The density unit is built at runtime as KILOGRAM divided by METER cubed; the same
		// expression recurs in many later methods.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAXIMUM_DENSITY", null, SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_DENSITY", null, SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAXIMUM_TEMPERATURE", null, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_TEMPERATURE", null, SI.CELSIUS));

		addSpec(spec);
	}

	/**
	 * Builds the COMB spec. Several defaults here, such as the unmixed fraction and the Richardson
	 * tolerance, differ from fields of the same names in MISC, and the two records keep
	 * independent values.
	 */
	private static void addCOMB() {
		FDSRecordSpec spec = new FDSRecordSpec("COMB");

		// A growable list of metre values with no list default; each element field has a null key
		// and a null default.
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("AIT_EXCLUSION_ZONE", null,
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER)));
		// The COMB default of -273.0 degrees Celsius matches the REAC AUTO_IGNITION_TEMPERATURE
		// default in addREAC.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("AUTO_IGNITION_TEMPERATURE", -273.0, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.BooleanFld("CHECK_REALIZABILITY", false));
		spec.addField(new FDSRecordSpec.StringFld("EXTINCTION_MODEL", "EXTINCTION 2"));
		// A null default combined with a range: the range is DoubleVR.above(0.0, true), and the
		// unit argument follows the range in this constructor form.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FIXED_MIX_TIME", null, DoubleVR.above(0.0, true), SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FREE_BURN_TEMPERATURE", 600.0, SI.CELSIUS));
		// The default 2.0 / 3.0 is computed when the class initialises, giving about 0.6667, which
		// lies inside the range between 0 and 1. The unit is dimensionless, relabelled mol/mol
		// through Unit.ONE.alternate.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FUEL_C_TO_CO_FRACTION", 2.0 / 3.0,
				DoubleVR.between(0.0, 1.0, true, true), Unit.ONE.alternate("mol/mol")));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FUEL_H_TO_H2_FRACTION", 0.0,
				DoubleVR.between(0.0, 1.0, true, true), Unit.ONE.alternate("mol/mol")));
		spec.addField(new FDSRecordSpec.DoubleFld("INITIAL_UNMIXED_FRACTION", 1.0,
				DoubleVR.between(0.0, 1.0, true, true)));
		spec.addField(new FDSRecordSpec.IntFld("MAX_CHEMISTRY_SUBSTEPS", 20));
		spec.addField(new FDSRecordSpec.IntFld("N_FIXED_CHEMISTRY_SUBSTEPS", -1));
		spec.addField(new FDSRecordSpec.IntFld("N_SIMPLE_CHEMISTRY_REACTIONS", 1));
		spec.addField(new FDSRecordSpec.StringFld("ODE_SOLVER", null));
		spec.addField(new FDSRecordSpec.DoubleFld("RADIATIVE_FRACTION", null,
				DoubleVR.between(0.0, 1.0, true, true)));
		spec.addField(new FDSRecordSpec.DoubleFld("RICHARDSON_ERROR_TOLERANCE", 1E-6));
		spec.addField(new FDSRecordSpec.BooleanFld("SUPPRESSION", true));
		spec.addField(new FDSRecordSpec.DoubleFld("TAU_CHEM", 1E-10));
		spec.addField(new FDSRecordSpec.DoubleFld("TAU_FLAME", 1E10));
		
		addSpec(spec);
	}

	/**
	 * Builds the CORR spec. CORR is reported by isDeprecated, yet it is still registered here.
	 */
	private static void addCORR() {
		FDSRecordSpec spec = new FDSRecordSpec("CORR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.IntFld("MAX_HUMANS_INSIDE", 0));
		spec.addField(new FDSRecordSpec.StringFld("TO_NODE", null));
		// Three separate calls, because each call to getXBField creates a new field object keyed
		// XB, XB1 or XB2.
		spec.addField(getXBField("XB"));
		spec.addField(getXBField("XB1"));
		spec.addField(getXBField("XB2"));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_SPEED", 1.0));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("EFF_LENGTH", 0.0, SI.METER));

		addSpec(spec);
	}

	/**
	 * Builds the CTRL spec. The gains default to 0.0, LATCH to true and N to 1; FUNCTION_TYPE, ID
	 * and RAMP_ID default to null.
	 */
	private static void addCTRL() {
		FDSRecordSpec spec = new FDSRecordSpec("CTRL");

		spec.addField(new FDSRecordSpec.DoubleFld("CONSTANT", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DELAY", 0.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.DoubleFld("DIFFERENTIAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.BooleanFld("EVACUATION", false));
		spec.addField(new FDSRecordSpec.StringFld("FUNCTION_TYPE", null));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("INITIAL_STATE", false));
		// INPUT_ID is a growable list of strings. Its elements have a null key and a null default.
		spec.addField(new FDSRecordSpec.ListFld<String>("INPUT_ID", null, new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.DoubleFld("INTEGRAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.BooleanFld("LATCH", true));
		spec.addField(new FDSRecordSpec.IntFld("N", 1));
		spec.addField(new FDSRecordSpec.StringFld("ON_BOUND", "LOWER"));
		spec.addField(new FDSRecordSpec.DoubleFld("PERCENTILE", null));
		spec.addField(new FDSRecordSpec.DoubleFld("PROPORTIONAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.StringFld("RAMP_ID", null));
		// Here SETPOINT is a list of doubles, whereas addDEVC registers SETPOINT as a single
		// double, so code reading SETPOINT must know which record type it handles.
		spec.addField(new FDSRecordSpec.ListFld<Double>("SETPOINT", null, new FDSRecordSpec.DoubleFld(null, null)));
		spec.addField(new FDSRecordSpec.DoubleFld("TARGET_VALUE", 0.0));
		spec.addField(new FDSRecordSpec.IntFld("TRIP_DIRECTION", 1));

		addSpec(spec);
	}

	/**
	 * Builds the DEVC spec with location fields (XB, XBP, XYZ, DX, DY, DZ), identifier strings,
	 * flags and statistics names; only XB, XBP and XYZ come from the shared helpers.
	 */
	private static void addDEVC() {
		FDSRecordSpec spec = new FDSRecordSpec("DEVC");

		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.UnitDoubleFld("BYPASS_FLOWRATE", 0.0, SI.KILOGRAM.divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.DoubleFld("CONVERSION_FACTOR", 1.0));
		spec.addField(new FDSRecordSpec.DoubleFld("COORD_FACTOR", 1.0));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DELAY", 0.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DEPTH", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("DRY", false));
		spec.addField(new FDSRecordSpec.StringFld("DUCT_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("EVACUATION", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FLOWRATE", 0.0, SI.KILOGRAM.divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.BooleanFld("HIDE_COORDINATES", false));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.StringFld("INIT_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("INITIAL_STATE", false));
		// The IOR field comes from getIORField, so values are checked against the -3 to 3 range
		// that the NORMAL_ constants span.
		spec.addField(getIORField("IOR"));
		spec.addField(new FDSRecordSpec.BooleanFld("LATCH", true));
		spec.addField(new FDSRecordSpec.StringFld("MATL_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("NO_UPDATE_CTRL_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("NO_UPDATE_DEVC_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<String>(
				"NODE_ID", null, new FDSRecordSpec.StringFld(null, null)));
		// ORIENTATION is an array of plain doubles, not unit values, defaulting to 0.0, 0.0, -1.0.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("ORIENTATION",
				new FDSArray<Double>(0.0, 0.0, -1.0),
				new FDSRecordSpec.DoubleFld(null, 0.0)));
		spec.addField(new FDSRecordSpec.BooleanFld("OUTPUT", true));
		spec.addField(new FDSRecordSpec.StringFld("PART_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("PIPE_INDEX", 1));
		spec.addField(new FDSRecordSpec.IntFld("POINTS", 1));
		spec.addField(new FDSRecordSpec.StringFld("PROP_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("QUANTITY", null));
		spec.addField(new FDSRecordSpec.StringFld("QUANTITY2", null));
		// Default built from DEVC_QUANTITY_RANGE_BOUNDS, so the two limits default to -1.0E50 and
		// 1.0E50; elements default to 0.0.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("QUANTITY_RANGE",
				new FDSArray<Double>(DEVC_QUANTITY_RANGE_BOUNDS[0], DEVC_QUANTITY_RANGE_BOUNDS[1]),
				new FDSRecordSpec.DoubleFld(null, 0.0)));
		spec.addField(new FDSRecordSpec.BooleanFld("RELATIVE", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("ROTATION", 0.0, NonSI.DEGREE_ANGLE));
		spec.addField(new FDSRecordSpec.DoubleFld("SETPOINT", null));
		spec.addField(new FDSRecordSpec.DoubleFld("SMOOTHING_FACTOR", 0.0));
		spec.addField(new FDSRecordSpec.StringFld("SPEC_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("STATISTICS", null));
		spec.addField(new FDSRecordSpec.StringFld("SPATIAL_STATISTIC", null));
		spec.addField(new FDSRecordSpec.StringFld("TEMPORAL_STATISTIC", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("STATISTICS_START", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.StringFld("SURF_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("TIME_AVERAGED", true));
		// The only boolean in this spec with a null default, so TIME_HISTORY can hold true, false
		// or null.
		spec.addField(new FDSRecordSpec.BooleanFld("TIME_HISTORY", null));
		spec.addField(new FDSRecordSpec.IntFld("TRIP_DIRECTION", 1));
		spec.addField(new FDSRecordSpec.StringFld("UNITS", null));
		spec.addField(new FDSRecordSpec.IntFld("VELO_INDEX", 0));
		spec.addField(getXBField("XB"));
		spec.addField(getXBField("XBP"));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DX", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DY", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DZ", 0.0, SI.METER));
		spec.addField(getLocField("XYZ"));
		// X_ID, Y_ID and Z_ID default to fixed texts, ID-x, ID-y and ID-z, not to null.
		spec.addField(new FDSRecordSpec.StringFld("X_ID", "ID-x"));
		spec.addField(new FDSRecordSpec.StringFld("Y_ID", "ID-y"));
		spec.addField(new FDSRecordSpec.StringFld("Z_ID", "ID-z"));

		addSpec(spec);
	}

	/**
	 * Builds the DUMP spec: output flags, column limits, the fourteen DT_ intervals, the PLOT3D
	 * arrays, significant-figure counts, SMOKE3D settings and the UVW timer.
	 */
	private static void addDUMP() {
		FDSRecordSpec spec = new FDSRecordSpec("DUMP");
		// One range object shared by all fourteen DT_ fields. Reassigning dtvr later would not
		// affect fields already built, because each constructor already received the object.
		DoubleVR dtvr = DoubleVR.above(0.0, true);

		spec.addField(new FDSRecordSpec.BooleanFld("CLIP_RESTART_FILES", true));
		spec.addField(new FDSRecordSpec.BooleanFld("COLUMN_DUMP_LIMIT", false));
		spec.addField(new FDSRecordSpec.IntFld("CTRL_COLUMN_LIMIT", 254));
		spec.addField(new FDSRecordSpec.BooleanFld("DEBUG", false));
		spec.addField(new FDSRecordSpec.IntFld("DEVC_COLUMN_LIMIT", 254));

		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_BNDF", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_CTRL", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_DEVC", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_DEVC_LINE", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_FLUSH", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_HRR", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_ISOF", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_MASS", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_PART", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_PL3D", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_PROF", null, dtvr, SI.SECOND));
		// DT_RESTART is the only DT_ field here with a value default, 1E6 seconds; the others
		// default to null.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_RESTART", 1E6, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_SL3D", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_SLCF", null, dtvr, SI.SECOND));

		spec.addField(new FDSRecordSpec.BooleanFld("EB_PART_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("FLUSH_FILE_BUFFERS", true));
		// NFRAMES defaults to 1000 and uses the range IntVR.above(0, false); MAXIMUM_PARTICLES
		// further down uses the same range.
		spec.addField(new FDSRecordSpec.IntFld("NFRAMES", 1000, IntVR.above(0, false)));
		
		// The PLOT3D_QUANTITY default is built from DEF_PLOT3D_QUANTITIES, so it holds those five
		// names; their order is whatever the set yields.
		FDSArray<String> defPlot3d = new FDSArray<String>(DEF_PLOT3D_QUANTITIES);
		// Plot3D part, species and velocity index fields are arrays of 5 values
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_PART_ID", 
				new FDSRecordSpec.StringFld(null, null), MAX_NUM_PL3D));
		// This array takes its default instead of a size. The three arrays around it are sized by
		// MAX_NUM_PL3D, also 5.
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_QUANTITY", 
				defPlot3d, new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_SPEC_ID", 
				new FDSRecordSpec.StringFld(null, null), MAX_NUM_PL3D));
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_VELO_INDEX", 
				new FDSRecordSpec.IntFld(null, null), MAX_NUM_PL3D));

		spec.addField(new FDSRecordSpec.StringFld("RENDER_FILE", null));
		spec.addField(new FDSRecordSpec.IntFld("SIG_FIGS", 8));
		spec.addField(new FDSRecordSpec.IntFld("SIG_FIGS_EXP", 3));
		spec.addField(new FDSRecordSpec.BooleanFld("SMOKE3D", true));
		spec.addField(new FDSRecordSpec.StringFld("SMOKE3D_QUANTITY", null));
		spec.addField(new FDSRecordSpec.StringFld("SMOKE3D_SPEC_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("STATUS_FILES", false));
		spec.addField(new FDSRecordSpec.BooleanFld("SUPPRESS_DIAGNOSTICS", false));
		spec.addField(new FDSRecordSpec.BooleanFld("TIMING", false));
		// UVW_TIMER is an array of ten second-unit values, all defaulting to null.
		spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>("UVW_TIMER", 
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.SECOND), 10));
		spec.addField(new FDSRecordSpec.BooleanFld("VELOCITY_ERROR_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("MASS_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("WRITE_XYZ", false));
		spec.addField(new FDSRecordSpec.IntFld("MAXIMUM_PARTICLES", 500000, IntVR.above(0, false)));
		spec.addField(new FDSRecordSpec.BooleanFld("HRR_GAS_ONLY", false));

		addSpec(spec);
	}
	

	/**
	 * Builds the DOOR spec. FDS7Const.getXBField and the other qualified calls here are the same
	 * static helpers that other add methods call without the class name.
	 */
	private static void addDOOR(){
		FDSRecordSpec spec = new FDSRecordSpec("DOOR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(FDS7Const.getLocField("XYZ"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		// A plain IOR integer with default 0 and no range, unlike getIORField.
		spec.addField(new FDSRecordSpec.IntFld("IOR", 0));
		spec.addField(new FDSRecordSpec.StringFld("TO_NODE", null));
		spec.addField(new FDSRecordSpec.BooleanFld("EXIT_SIGN", false));
		spec.addField(new FDSRecordSpec.BooleanFld("KEEP_XY", false));
		spec.addField(new FDSRecordSpec.StringFld("VENT_FFIELD", null));
		spec.addField(new FDSRecordSpec.StringFld("FLOW_FIELD_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("COLOR", null));
		spec.addField(FDS7Const.getColorField("RGB"));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_OPEN", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_CLOSE", null, SI.SECOND));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the ENTR spec. ENTR is reported by isDeprecated, yet it is still registered here.
	 */
	private static void addENTR(){
		FDSRecordSpec spec = new FDSRecordSpec("ENTR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("IOR", 0));
		// The rate unit is a dimensionless unit labelled pers, divided by SECOND.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAX_FLOW", null, 
				Unit.ONE.alternate("pers").divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.IntFld("MAX_HUMANS", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_START", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_STOP", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.StringFld("PERS_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("AVATAR_COLOR", null));
		spec.addField(FDS7Const.getColorField("AVATAR_RGB"));
		spec.addField(new FDSRecordSpec.StringFld("FLOW_FIELD_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<String>("KNOWN_DOOR_NAMES", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.ListFld<Double>("KNOWN_DOOR_PROBS", null, 
				new FDSRecordSpec.DoubleFld(null, 0.0)));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EVAC spec. EVAC is reported by isDeprecated, yet it is still registered here.
	 */
	private static void addEVAC(){
		FDSRecordSpec spec = new FDSRecordSpec("EVAC");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("NUMBER_INITIAL_PERSONS", 0));
		spec.addField(new FDSRecordSpec.StringFld("PERS_ID", null));
		// ANGLE is in degrees through NonSI.DEGREE_ANGLE and has a null default.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("ANGLE", null, NonSI.DEGREE_ANGLE));
		spec.addField(new FDSRecordSpec.StringFld("AVATAR_COLOR", null));
		spec.addField(FDS7Const.getColorField("AVATAR_RGB"));
		spec.addField(new FDSRecordSpec.StringFld("FLOW_FIELD_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<String>("KNOWN_DOOR_NAMES",
				null, new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.ListFld<Double>("KNOWN_DOOR_PROBS",
				null, new FDSRecordSpec.DoubleFld(null, 0.0)));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EVHO spec: FYI, ID, XB and three reference strings. EVHO is reported by
	 * isDeprecated.
	 */
	private static void addEVHO(){
		FDSRecordSpec spec = new FDSRecordSpec("EVHO");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("PERS_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("EVAC_ID", null));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EVSS spec. EVSS is reported by isDeprecated.
	 */
	private static void addEVSS(){
		FDSRecordSpec spec = new FDSRecordSpec("EVSS");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.IntFld("IOR", 0));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HEIGHT", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HEIGHT0", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_UP", 1.0));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_DOWN", 1.0));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_HORI", 1.0));
		// ESC_SPEED is metres per second, built as METER divided by SECOND.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("ESC_SPEED", 0.0, SI.METER.divide(SI.SECOND)));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EXIT spec. It has the same field set as DOOR except that COUNT_ONLY replaces
	 * TO_NODE, EXIT_SIGN and KEEP_XY. EXIT is reported by isDeprecated.
	 */
	private static void addEXIT(){
		FDSRecordSpec spec = new FDSRecordSpec("EXIT");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(FDS7Const.getLocField("XYZ"));
		spec.addField(new FDSRecordSpec.IntFld("IOR", 0));
		spec.addField(new FDSRecordSpec.BooleanFld("COUNT_ONLY", false));
		spec.addField(new FDSRecordSpec.StringFld("VENT_FFIELD", null));
		spec.addField(new FDSRecordSpec.StringFld("FLOW_FIELD_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("COLOR", null));
		spec.addField(FDS7Const.getColorField("RGB"));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_OPEN", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_CLOSE", null, SI.SECOND));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the GEOM spec. Unlike most specs, its list fields default to empty ArrayList objects
	 * rather than null.
	 */
	private static void addGEOM(){
		FDSRecordSpec spec = new FDSRecordSpec("GEOM");

		spec.addField(new FDSRecordSpec.StringFld("BINARY_FILE", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CYLINDER_LENGTH", null, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CYLINDER_RADIUS", null, SI.METER));
		spec.addField(FDS7Const.getLocField("CYLINDER_ORIGIN"));
		// CYLINDER_AXIS defaults to three zeros as plain doubles, passed through the raw FDSArray
		// constructor.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("CYLINDER_AXIS", 
				new FDSArray(new Double[]{0.0, 0.0, 0.0}), new FDSRecordSpec.DoubleFld(null, 0.0)));
		spec.addField(new FDSRecordSpec.IntFld("CYLINDER_NSEG_AXIS", null));
		spec.addField(new FDSRecordSpec.IntFld("CYLINDER_NSEG_THETA", null));
		spec.addField(new FDSRecordSpec.BooleanFld("EXTEND_TERRAIN", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("EXTRUDE", null, SI.METER));
		// FACES starts as an empty list; -1 is only the element default for new entries.
		spec.addField(new FDSRecordSpec.ListFld<Integer>("FACES", 
				new ArrayList<Integer>(0), new FDSRecordSpec.IntFld(null, -1)));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.StringFld("MOVE_ID", null));
		// IJK defaults to 2, 2, 2 with elements checked by IntVR.above(0, true). This differs from
		// MESH IJK, which defaults to 10 and uses the lower bound 1.
		spec.addField(new FDSRecordSpec.ArrayFld<Integer>("IJK", 
				new FDSArray(2, 2, 2), new FDSRecordSpec.IntFld(null, 0, (ValueRange) IntVR.above(0, true))));
		spec.addField(new FDSRecordSpec.BooleanFld("IS_TERRAIN", false));
		spec.addField(new FDSRecordSpec.ListFld<String>("MATL_ID", 
				new ArrayList<String>(0), new FDSRecordSpec.StringFld(null, "")));
		spec.addField(new FDSRecordSpec.StringFld("MOVE_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("N_LAT", -1));
		spec.addField(new FDSRecordSpec.IntFld("N_LEVELS", -1));
		spec.addField(new FDSRecordSpec.IntFld("N_LONG", -1));
		spec.addField(new FDSRecordSpec.ListFld<Integer>("POLY", 
				new ArrayList<Integer>(0), new FDSRecordSpec.IntFld(null, 0)));
		spec.addField(FDS7Const.getLocField("SPHERE_ORIGIN"));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("SPHERE_RADIUS", null, SI.METER));
		spec.addField(new FDSRecordSpec.IntFld("SPHERE_TYPE", null));
		spec.addField(new FDSRecordSpec.ListFld<String>("SURF_ID", 
				new ArrayList<String>(0), new FDSRecordSpec.StringFld(null, null)));
		spec.addField(FDS7Const.getLocField("TEXTURE_ORIGIN"));
		spec.addField(new FDSRecordSpec.DoubleFld("TEXTURE_SCALE", 1.0));
		// VERTS elements default to Double.NaN, so an added element with no value is NaN rather
		// than 0.0.
		spec.addField(new FDSRecordSpec.ListFld<Double>("VERTS", 
				new ArrayList<Double>(0), new FDSRecordSpec.DoubleFld(null, Double.NaN)));
		spec.addField(new FDSRecordSpec.ListFld<Integer>("VOLUS", 
				new ArrayList<Integer>(0), new FDSRecordSpec.IntFld(null, 0)));
		spec.addField(FDS7Const.getXBField("XB"));
		// ZVALS is a list of metre values whose elements default to 0.0.
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("ZVALS", 
				new ArrayList<UnitDouble>(0), 
				new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER)));
		spec.addField(new FDSRecordSpec.DoubleFld("ZVAL_HORIZON", null));
		spec.addField(new FDSRecordSpec.BooleanFld("COMPONENT_ONLY", false));
		spec.addField(new FDSRecordSpec.ListFld<String>("GEOM_IDS",
				new ArrayList<String>(0), new FDSRecordSpec.StringFld(null, null)));
		// SURF_IDS and SURF_ID6 are fixed string arrays of 3 and 6, built the same way as in
		// addOBST.
		spec.addField(new FDSRecordSpec.ArrayFld<String>("SURF_IDS",
				new FDSRecordSpec.StringFld(null, null), 3));
		spec.addField(new FDSRecordSpec.ArrayFld<String>("SURF_ID6",
				new FDSRecordSpec.StringFld(null, null), 6));
		spec.addField(new FDSRecordSpec.DoubleFld("ZMIN", null));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HEAD spec from FYI, CHID and TITLE. MAX_CHID_LENGTH and MAX_TITLE_LENGTH are not
	 * attached here.
	 */
	private static void addHEAD(){
		FDSRecordSpec spec = new FDSRecordSpec("HEAD");

		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.StringFld("CHID", null));
		spec.addField(new FDSRecordSpec.StringFld("TITLE", ""));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HOLE spec, using the shared helpers for RGB, XB and TRANSPARENCY.
	 */
	private static void addHOLE(){
		FDSRecordSpec spec = new FDSRecordSpec("HOLE");

		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.StringFld("COLOR", null));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		spec.addField(FDS7Const.getColorField("RGB"));
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MULT_ID", null));
		spec.addField(FDS7Const.getTransparencyFld("TRANSPARENCY"));
		spec.addField(new FDSRecordSpec.BooleanFld("EVACUATION", false));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HVAC spec, which holds fields for all component kinds in one record type.
	 */
	private static void addHVAC(){
		FDSRecordSpec spec = new FDSRecordSpec("HVAC");

		spec.addField(new FDSRecordSpec.StringFld("AIRCOIL_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("AMBIENT", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("AREA", null, SI.METER.pow(2)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CLEAN_LOSS", null, Unit.ONE));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_MASS_FLOW", null,
				SI.KILOGRAM.divide(SI.SECOND)));
		// COOLANT_SPECIFIC_HEAT is kilojoules per kilogram-kelvin, built as KILO(JOULE) divided by
		// KILOGRAM times KELVIN.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_SPECIFIC_HEAT", null, 
				SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_TEMPERATURE", null, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("DAMPER", false));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<String>("DUCT_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DIAMETER", null, SI.METER));
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("EFFICIENCY", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE)));
		spec.addField(new FDSRecordSpec.StringFld("FAN_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("FILTER_ID", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FIXED_Q", null, 
				SI.KILO(SI.JOULE).divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("LEAK_ENTHALPY", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("LENGTH", 1.0, SI.METER));
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("LOADING", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.KILOGRAM)));
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("LOADING_MULTIPLIER", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE)));
		// LOSS is a 20 by 20 array of dimensionless values shaped by HVAC_LOSS_DIMENSIONS.
		// setRenderPacked returns the field, so its result is what addField receives.
		spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>("LOSS", 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE),
				HVAC_LOSS_DIMENSIONS).setRenderPacked(true));
		// MASS_FLOW is built as KILO(GRAM) per SECOND, which is kilograms per second.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MASS_FLOW", null, 
				SI.KILO(SI.GRAM).divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAX_FLOW", null, 
				SI.METER.pow(3).divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAX_PRESSURE", null, SI.PASCAL));
		spec.addField(new FDSRecordSpec.ListFld<String>("NODE_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("PERIMETER", null, SI.METER));
		spec.addField(new FDSRecordSpec.StringFld("RAMP_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("REVERSE", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("ROUGHNESS", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		// The three TAU_ fields default to 1.0 second.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_VF", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_FAN", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_AC", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.StringFld("TYPE_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("VENT_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("VENT2_ID", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("VOLUME_FLOW", 0.0, 
				SI.METER.pow(3).divide(SI.SECOND)));
		spec.addField(FDS7Const.getLocField("XYZ"));
		// WAYPOINTS is a 30 by 3 array of plain doubles with null defaults, shaped by
		// HVAC_WAYPOINTS_DIMENSIONS and packed like LOSS.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("WAYPOINTS", 
				new FDSRecordSpec.DoubleFld(null, null),
				HVAC_WAYPOINTS_DIMENSIONS).setRenderPacked(true));
		spec.addField(new FDSRecordSpec.StringFld("NETWORK_ID", null));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the INIT spec: location, particle, species and thermal fields, with SHAPE defaulting
	 * to BLOCK.
	 */
	private static void addINIT(){
		FDSRecordSpec spec = new FDSRecordSpec("INIT");

		spec.addField(new FDSRecordSpec.BooleanFld("CELL_CENTERED", false));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		// DENSITY has a null default but still carries the range DoubleVR.above(0.0, true).
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DENSITY", null, DoubleVR.above(0.0, true), 
				SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		// DIAMETER is in micrometres through SI.MICRO(SI.METER), unlike the metre lengths around
		// it.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DIAMETER", null, SI.MICRO(SI.METER)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_INSERT", 0.01, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DX", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DY", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DZ", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HEIGHT", null, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HRRPUV", null, 
				SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		// MASS_FRACTION elements are dimensionless, labelled kg/kg; the VOLUME_FRACTION list below
		// labels its elements mol/mol.
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("MASS_FRACTION", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE.alternate("kg/kg"))));
		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("VOLUME_FRACTION", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE.alternate("mol/mol"))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MASS_PER_TIME", null, 
				SI.KILOGRAM.divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MASS_PER_VOLUME", 1.0, 
				SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.StringFld("MULT_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("N_PARTICLES", 0));
		spec.addField(new FDSRecordSpec.IntFld("N_PARTICLES_PER_CELL", 0));
		spec.addField(new FDSRecordSpec.StringFld("PART_ID", null));
		spec.addField(new FDSRecordSpec.DoubleFld("PARTICLE_WEIGHT_FACTOR", 1.0));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("RADIUS", null, SI.METER));
		spec.addField(new FDSRecordSpec.StringFld("SHAPE", "BLOCK"));
		spec.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TEMPERATURE", null, SI.CELSIUS));
		// UVW is three plain doubles, not unit values, each defaulting to 0.0.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("UVW", 
				new FDSRecordSpec.DoubleFld(null, 0.0), 3));
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(FDS7Const.getLocField("XYZ"));

		FDS7Const.addSpec(spec);
	}


    /**
     * Builds the ISOF spec from FYI, two strings, two integers and a list of doubles.
     */
    private static void addISOF() {
        FDSRecordSpec spec = new FDSRecordSpec("ISOF");

        addFYI(spec, "FYI");

        spec.addField(new StringFld("QUANTITY", null));
        spec.addField(new IntFld("REDUCE_TRIANGLES", 1));
        spec.addField(new StringFld("SPEC_ID", null));
        spec.addField(new ListFld<Double>("VALUE", null, new DoubleFld(null, 0.0)));
        spec.addField(new IntFld("VELO_INDEX", 0));

        addSpec(spec);
    }


    /**
     * Builds the MATL spec: reaction lists first, then single values, then the four
     * two-dimensional arrays sized by the MATL_MAX_ limits.
     */
    private static void addMATL() {
        FDSRecordSpec spec = new FDSRecordSpec("MATL");

        addFYI(spec, "FYI");

        // A is a list whose elements default to 1.0E13 per second; the unit is SECOND raised to
        // the power -1.
        spec.addField(new ListFld<>("A", null, new UnitDoubleFld(null, 1.0E13, SI.SECOND.pow(-1))));
        spec.addField(new UnitDoubleFld("ABSORPTION_COEFFICIENT", 5.0E4, SI.METER.pow(-1)));
        spec.addField(new BooleanFld("ALLOW_SHRINKING", true));
        spec.addField(new BooleanFld("ALLOW_SWELLING", true));
        spec.addField(new UnitDoubleFld("BOILING_TEMPERATURE", null, SI.CELSIUS));
        spec.addField(new UnitDoubleFld("CONDUCTIVITY", 0.0, SI.WATT.divide(SI.METER.multiply(SI.KELVIN))));
        spec.addField(new StringFld("CONDUCTIVITY_RAMP", null));
        spec.addField(new UnitDoubleFld("DENSITY", 0.0, SI.KILOGRAM.divide(SI.METER.pow(3))));
        // E elements are kilojoules per kilomole, built with KILO applied to both JOULE and MOLE.
        spec.addField(new ListFld<>("E", null, new UnitDoubleFld(null, null, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)))));
        spec.addField(new DoubleFld("EMISSIVITY", 0.9));
        spec.addField(new ListFld<>("GAS_DIFFUSION_DEPTH", null, new UnitDoubleFld(null, 1.0E-3, SI.METER)));
        spec.addField(new UnitDoubleFld("HEAT_OF_COMBUSTION", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        spec.addField(new ListFld<>("HEAT_OF_REACTION", null, new UnitDoubleFld(null, null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
        // HEATING_RATE elements are kelvin per minute and default to 5.0.
        spec.addField(new ListFld<>("HEATING_RATE", null, new UnitDoubleFld(null, 5.0, SI.KELVIN.divide(NonSI.MINUTE))));
        spec.addField(new StringFld("ID", null));
        spec.addField(new UnitDoubleFld("INITIAL_VAPOR_FLUX", 5.0E-4, SI.METER.pow(2).divide(SI.SECOND.multiply(SI.METER.pow(2)))));
        spec.addField(new ListFld<Double>("N_O2", null, new DoubleFld(null, 0.0)));
        // N_REACTIONS defaults to 0 and is kept in range by IntVR.above(0, true).
        spec.addField(new IntFld("N_REACTIONS", 0, IntVR.above(0, true)));
        spec.addField(new ListFld<Double>("N_S", null, new DoubleFld(null, 1.0)));
        spec.addField(new ListFld<Double>("N_T", null, new DoubleFld(null, 0.0)));
        spec.addField(new ListFld<Boolean>("PCR", null, new BooleanFld(null, false)));
        spec.addField(new ListFld<>("PYROLYSIS_RANGE", null, new UnitDoubleFld(null, 80.0, SI.CELSIUS)));
        spec.addField(new ListFld<>("REFERENCE_RATE", null, new UnitDoubleFld(null, null, SI.SECOND.pow(-1))));
        spec.addField(new ListFld<>("REFERENCE_TEMPERATURE", null, new UnitDoubleFld(null, null, SI.CELSIUS)));
        spec.addField(new UnitDoubleFld("SPECIFIC_HEAT", 0.0, SI.JOULE.divide(SI.GRAM.multiply(SI.KELVIN))));
        spec.addField(new StringFld("SPECIFIC_HEAT_RAMP", null));
        // THRESHOLD_TEMPERATURE elements default to -273.15 degrees Celsius, while THRESHOLD_SIGN
        // elements default to 1.0.
        spec.addField(new ListFld<>("THRESHOLD_TEMPERATURE", null, new UnitDoubleFld(null, -273.15, SI.CELSIUS)));
        spec.addField(new ListFld<Double>("THRESHOLD_SIGN", null, new DoubleFld(null, 1.0)));

        // MATL_ID and NU_MATL are 20 by 10 and SPEC_ID and NU_SPEC are 20 by 10, taken from
        // MATL_MAX_MATERIALS, MATL_MAX_SPECIES and MATL_MAX_REACTIONS.
        spec.addField(new ArrayFld<String>("MATL_ID", new StringFld(null, null), MATL_MAX_MATERIALS, MATL_MAX_REACTIONS));
        spec.addField(new ArrayFld<Double>("NU_MATL", new DoubleFld(null, null), MATL_MAX_MATERIALS, MATL_MAX_REACTIONS));
        spec.addField(new ArrayFld<String>("SPEC_ID", new StringFld(null, null), MATL_MAX_SPECIES, MATL_MAX_REACTIONS));
        spec.addField(new ArrayFld<Double>("NU_SPEC", new DoubleFld(null, null), MATL_MAX_SPECIES, MATL_MAX_REACTIONS));

        addSpec(spec);
    }


    /**
     * Builds the MESH spec. IJK, RGB and XB carry explicit array defaults, unlike most array
     * fields here.
     */
    private static void addMESH() {
        FDSRecordSpec spec = new FDSRecordSpec("MESH");

        addFYI(spec, "FYI");

        spec.addField(new StringFld("COLOR", null));
        spec.addField(new BooleanFld("CYLINDRICAL", false));
        // IJK defaults to 10, 10, 10; each element defaults to 10 and is checked by IntVR.above(1,
        // true).
        spec.addField(new ArrayFld<Integer>("IJK", new FDSArray<Integer>(10, 10, 10), new IntFld(null, 10, IntVR.above(1, true))));
        spec.addField(new StringFld("ID", null));
        spec.addField(new IntFld("LEVEL", 0));
        spec.addField(new IntFld("MPI_PROCESS", null));
        spec.addField(new StringFld("MULT_ID", null));
        // RGB defaults to 0.0, 0.0, 0.0 through the varargs form of getColorField.
        spec.addField(getColorField("RGB", 0.0, 0.0, 0.0));
        spec.addField(new BooleanFld("SYNCHRONIZE", true));
        spec.addField(new StringFld("TRNX_ID", null));
        spec.addField(new StringFld("TRNY_ID", null));
        spec.addField(new StringFld("TRNZ_ID", null));
        // The XB default comes from asUDArray, giving 0.0, 1.0, 0.0, 1.0, 0.0, 1.0 in metres,
        // while each element field has a null default.
        spec.addField(new ArrayFld<>("XB", asUDArray(SI.METER, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0), new UnitDoubleFld(null, null, SI.METER)));


        spec.addField(new BooleanFld("EVACUATION", false));
        spec.addField(new BooleanFld("EVAC_HUMANS", false));
        spec.addField(new UnitDoubleFld("EVAC_Z_OFFSET", 1.0, SI.METER));


        addSpec(spec);
    }


    /**
     * Builds the MISC spec, the largest here: numerical settings, ambient conditions, the gravity
     * vector, deposition flags and evacuation options.
     */
    private static void addMISC() {
        FDSRecordSpec spec = new FDSRecordSpec("MISC");

        addFYI(spec, "FYI");

        spec.addField(new BooleanFld("ALLOW_SURFACE_PARTICLES", true));
        spec.addField(new BooleanFld("ALLOW_UNDERSIDE_PARTICLES", false));
        spec.addField(new StringFld("ASSUMED_GAS_TEMPERATURE_RAMP", null));
        spec.addField(new BooleanFld("CONSTANT_SPECIFIC_HEAT_RATIO", false));
        spec.addField(new DoubleFld("CNF_CUTOFF", 0.005));
        spec.addField(new IntFld("CFL_VELOCITY_NORM", 0));
        spec.addField(new BooleanFld("CHECK_HT", false));
        spec.addField(new BooleanFld("CLIP_MASS_FRACTION", false));
        spec.addField(new BooleanFld("DRIFT_FLUX", true));
        spec.addField(new UnitDoubleFld("DT_MEAN_FORCING", 1.0E10, SI.SECOND));
        spec.addField(new StringFld("FLUX_LIMITER", "SUPERBEE"));
        spec.addField(new ArrayFld<Double>("FORCE_VECTOR", new DoubleFld(null, 0.0), 3));
        spec.addField(new DoubleFld("GAMMA", 1.4));
        spec.addField(new BooleanFld("GRAVITATIONAL_DEPOSITION", true));
        spec.addField(new BooleanFld("GRAVITATIONAL_SETTLING", true));
        spec.addField(new DoubleFld("INITIAL_UNMIXED_FRACTION", 1.0, DoubleVR.between(0.0, 1.0, true, true)));
        spec.addField(new StringFld("LES_FILTER_WIDTH", "MEAN"));
        spec.addField(new ArrayFld<Boolean>("MEAN_FORCING", new BooleanFld(null, false), 3));
        spec.addField(new UnitDoubleFld("MPI_TIMEOUT", 10.0, SI.SECOND));
        spec.addField(new UnitDoubleFld("NOISE_VELOCITY", 0.005, SI.METER.divide(SI.SECOND)));
        spec.addField(new BooleanFld("OVERWRITE", true));
        spec.addField(new BooleanFld("PARTICLE_CFL", false));
        spec.addField(new DoubleFld("PARTICLE_CFL_MAX", 1.0));
        spec.addField(new BooleanFld("PROJECTION", false));
        spec.addField(new DoubleFld("RICHARDSON_ERROR_TOLERANCE", 0.001));
        spec.addField(new DoubleFld("RUN_AVG_FAC", 0.5));
        spec.addField(new BooleanFld("SECOND_ORDER_INTERPOLATED_BOUNDARY", false));
        spec.addField(new BooleanFld("SHARED_FILE_SYSTEM", true));
        spec.addField(new StringFld("SIMULATION_MODE", "VLES"));
        spec.addField(new DoubleFld("SMOKE_ALBEDO", 0.3));
        spec.addField(new BooleanFld("STRATIFICATION", true));
        spec.addField(new BooleanFld("SUPPRESSION", true));
        spec.addField(new IntFld("MAX_CHEMISTRY_ITERATIONS", 1000));
        spec.addField(new StringFld("TURBULENCE_MODEL", "DEARDORFF"));
        spec.addField(new BooleanFld("TURBULENT_DEPOSITION", true));

        // HUMIDITY is in NonSI.PERCENT with a default of 40.0 and a range between 0.0 and 100.0.
        spec.addField(new UnitDoubleFld("HUMIDITY", 40.0, DoubleVR.between(0.0, 100.0, true, true), NonSI.PERCENT));
        // P_INF defaults to 101325.0 pascals with the range DoubleVR.above(0.0, true).
        spec.addField(new UnitDoubleFld("P_INF", 101325.0, DoubleVR.above(0.0, true), SI.PASCAL));
        spec.addField(new UnitDoubleFld("TMPA", 20.0, SI.CELSIUS));
        spec.addField(new UnitDoubleFld("U0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("V0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("W0", 0.0, SI.METER.divide(SI.SECOND)));
        // The two Y_ fields take their unit from SIUS.unit(UnitSystem.MASS_FRACTION), not from a
        // jscience expression.
        spec.addField(new UnitDoubleFld("Y_CO2_INFTY", 0.000595, SIUS.unit(UnitSystem.MASS_FRACTION)));
        spec.addField(new UnitDoubleFld("Y_O2_INFTY", 0.232378, SIUS.unit(UnitSystem.MASS_FRACTION)));

        spec.addField(new BooleanFld("BAROCLINIC", true));
        spec.addField(new DoubleFld("CFL_MAX", 1.0));
        spec.addField(new DoubleFld("CFL_MIN", 0.8));
        spec.addField(new DoubleFld("C_DEARDORFF", 0.1));
        spec.addField(new DoubleFld("C_SMAGORINSKY", 0.2));
        spec.addField(new DoubleFld("C_VREMAN", 0.07));
        spec.addField(new BooleanFld("DNS", false));
        spec.addField(new UnitDoubleFld("DT_HVAC", null, DoubleVR.above(0.0, true), SI.SECOND));
        spec.addField(new BooleanFld("POROUS_FLOOR", true));
        spec.addField(new DoubleFld("PR", 0.5));
        spec.addField(new BooleanFld("RESTART", false));
        spec.addField(new StringFld("RESTART_CHID", null));
        spec.addField(new DoubleFld("SC", 0.5));

        // Default gravity vector of 0.0, 0.0 and -9.81 in metres per second squared, built through
        // asUDArray. Each element field still defaults to 0.0.
        FDSArray<UnitDouble> defgvec = asUDArray(SI.METER.divide(SI.SECOND.pow(2)), 0.0, 0.0, -9.81);
        spec.addField(new ArrayFld<>("GVEC", defgvec, new UnitDoubleFld(null, 0.0, SI.METER.divide(SI.SECOND.pow(2)))));
        spec.addField(new UnitDoubleFld("MAXIMUM_VISIBILITY", 30.0, SI.METER));
        spec.addField(new DoubleFld("VISIBILITY_FACTOR", 3.0));
        spec.addField(new IntFld("MAX_LEAK_PATHS", 200));
        spec.addField(new DoubleFld("VN_MAX", 1.0));
        spec.addField(new DoubleFld("VN_MIN", 0.8));
        spec.addField(new ArrayFld<>("TEXTURE_ORIGIN", asUDArray(SI.METER, 0.0, 0.0, 0.0), new UnitDoubleFld(null, null, SI.METER)));
        spec.addField(new BooleanFld("EVACUATION_MC_MODE", false));
        // PredefSurf.INERT.name() returns the enum constant's identifier, so the default text is
        // INERT, the same as the INERT constant.
        spec.addField(new StringFld("EVAC_SURF_DEFAULT", PredefSurf.INERT.name()));
        spec.addField(new IntFld("EVAC_PRESSURE_ITERATIONS", 50));
        spec.addField(new IntFld("EVAC_TIME_ITERATIONS", 50));

        spec.addField(new DoubleFld("ASSUMED_GAS_TEMPERATURE", null));
        spec.addField(new BooleanFld("BNDF_DEFAULT", true));
        spec.addField(new BooleanFld("NOISE", true));
        spec.addField(new StringFld("RAMP_GX", null));
        spec.addField(new StringFld("RAMP_GY", null));
        spec.addField(new StringFld("RAMP_GZ", null));
        spec.addField(new BooleanFld("SOLID_PHASE_ONLY", false));
        spec.addField(new BooleanFld("THERMOPHORETIC_DEPOSITION", true));
        spec.addField(new BooleanFld("THICKEN_OBSTRUCTIONS", false));
        spec.addField(new UnitDoubleFld("GROUND_LEVEL", 0.0, SI.METER));
        spec.addField(new BooleanFld("EVACUATION_DRILL", false));
        spec.addField(new BooleanFld("NO_EVACUATION", false));

        addSpec(spec);
    }


    /**
     * Builds the MOVE spec from an axis, scale factors, offsets, a rotation angle, a T34 list and
     * an origin.
     */
    private static void addMOVE() {
        FDSRecordSpec spec = new FDSRecordSpec("MOVE");

        spec.addField(new ArrayFld<Double>("AXIS", new FDSArray<Double>(0.0, 0.0, 1.0), new DoubleFld(null, 0.0)));
        spec.addField(new DoubleFld("SCALE", 1.0));
        spec.addField(new DoubleFld("SCALEX", 1.0));
        spec.addField(new DoubleFld("SCALEY", 1.0));
        spec.addField(new DoubleFld("SCALEZ", 1.0));
        spec.addField(new UnitDoubleFld("DX", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("DY", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("DZ", 0.0, SI.METER));
        spec.addField(new StringFld("ID", null));
        spec.addField(new UnitDoubleFld("ROTATION_ANGLE", 0.0, NonSI.DEGREE_ANGLE));
        // T34 starts as an empty list whose new elements default to Double.NaN.
        spec.addField(new ListFld<Double>("T34", new ArrayList<Double>(0), new DoubleFld(null, Double.NaN)));
        spec.addField(new UnitDoubleFld("X0", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("Y0", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("Z0", 0.0, SI.METER));
        addSpec(spec);
    }


   
   
   /**
    * Builds the MULT spec. METER is the statically imported SI.METER, the same unit the
    * SI.-qualified calls use elsewhere.
    */
   private static void addMULT() {
      FDSRecordSpec spec = new FDSRecordSpec("MULT");
      spec.addField(getXBField("DXB"));
      spec.addField(new UnitDoubleFld("DX", 0.0, METER));
      spec.addField(new UnitDoubleFld("DY", 0.0, METER));
      spec.addField(new UnitDoubleFld("DZ", 0.0, METER));
      spec.addField(new UnitDoubleFld("DX0", 0.0, METER));
      spec.addField(new UnitDoubleFld("DY0", 0.0, METER));
      spec.addField(new UnitDoubleFld("DZ0", 0.0, METER));
      spec.addField(new StringFld("ID", null));
      spec.addField(new IntFld("I_LOWER", 0));
      spec.addField(new IntFld("I_UPPER", 0));
      spec.addField(new IntFld("J_LOWER", 0));
      spec.addField(new IntFld("J_UPPER", 0));
      spec.addField(new IntFld("K_LOWER", 0));
      spec.addField(new IntFld("K_UPPER", 0));
      spec.addField(new IntFld("N_LOWER", 0));
      spec.addField(new IntFld("N_UPPER", 0));
      addSpec(spec);
   }


   /**
    * Builds the OBST spec. Flags such as ALLOW_VENT, OVERLAY, PERMIT_HOLE and REMOVABLE default to
    * true.
    */
   private static void addOBST() {
      FDSRecordSpec spec = new FDSRecordSpec("OBST");
      addFYI(spec, "FYI");
      spec.addField(new BooleanFld("ALLOW_VENT", true));
      // BNDF_FACE holds seven booleans, each defaulting to true.
      ArrayFld<Boolean> bndfFaceFld = new ArrayFld<Boolean>("BNDF_FACE", new BooleanFld(null, true), 7);
      // The index offset -3 is set on the field before it is added. Seven slots match the seven
      // values from -3 to 3 that the NORMAL_ constants use.
      bndfFaceFld.setIndexOffsets(-3);
      spec.addField(bndfFaceFld);
      spec.addField(new BooleanFld("BNDF_OBST", true));
      // BULK_DENSITY defaults to -1.0 in kilograms per cubic metre, with no range attached.
      spec.addField(new UnitDoubleFld("BULK_DENSITY", -1.0, KILOGRAM.divide(METER.pow(3))));
      spec.addField(new StringFld("COLOR", null));
      spec.addField(new StringFld("CTRL_ID", null));
      spec.addField(new StringFld("DEVC_ID", null));
      spec.addField(new StringFld("ID", null));
      spec.addField(new StringFld("MULT_ID", null));
      spec.addField(new BooleanFld("OUTLINE", false));
      spec.addField(new BooleanFld("OVERLAY", true));
      spec.addField(new BooleanFld("PERMIT_HOLE", true));
      spec.addField(new StringFld("PROP_ID", null));
      spec.addField(new BooleanFld("REMOVABLE", true));
      // RGB has no default here, unlike SURF RGB, which defaults to the DEF_SURF_COLOR components.
      spec.addField(getColorField("RGB"));
      spec.addField(new StringFld("SURF_ID", null));
      spec.addField(new ArrayFld<String>("SURF_IDS", new StringFld(null, null), 3));
      spec.addField(new ArrayFld<String>("SURF_ID6", new StringFld(null, null), 6));
      spec.addField(new BooleanFld("THICKEN", false));
      spec.addField(getLocField("TEXTURE_ORIGIN"));
      spec.addField(getTransparencyFld("TRANSPARENCY"));
      spec.addField(getXBField("XB"));
      spec.addField(new BooleanFld("EVACUATION", false));
      spec.addField(new StringFld("MESH_ID", null));
      addSpec(spec);
   }
   

   /**
    * Builds the PART spec: breakup, size distribution, drag, thermal, colour and output fields.
    */
   private static void addPART() {
      FDSRecordSpec spec = new FDSRecordSpec("PART");
      addFYI(spec, "FYI");
      // AGE defaults to 100000.0 seconds and uses DoubleVR.above(0.0, false).
      spec.addField(new UnitDoubleFld("AGE", 100000.0, DoubleVR.above(0.0, false), SECOND));
      spec.addField(new BooleanFld("BREAKUP", false));
      spec.addField(new StringFld("BREAKUP_CNF_RAMP_ID", null));
      spec.addField(new StringFld("BREAKUP_DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL"));
      spec.addField(new DoubleFld("BREAKUP_GAMMA_D", 2.4));
      // The BREAKUP_RATIO default is a double literal printed to full precision, not a computed
      // expression.
      spec.addField(new DoubleFld("BREAKUP_RATIO", 0.42857142857142855));
      spec.addField(new DoubleFld("BREAKUP_SIGMA_D", null));
      spec.addField(new BooleanFld("CHECK_DISTRIBUTION", false));
      spec.addField(new StringFld("CNF_RAMP_ID", null));
      spec.addField(new StringFld("COLOR", null));
      spec.addField(new DoubleFld("COMPLEX_REFRACTIVE_INDEX", 0.01));
      spec.addField(new StringFld("CTRL_ID", null));
      spec.addField(new DoubleFld("POROUS_VOLUME_FRACTION", null));
      spec.addField(new DoubleFld("DENSE_VOLUME_FRACTION", 1.E-5));
      spec.addField(new StringFld("DEVC_ID", null));
      spec.addField(new UnitDoubleFld("DIAMETER", null, DoubleVR.above(0.0, true), MICRO(METER)));
      spec.addField(new StringFld("DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL"));
      // PERMEABILITY and ORIENTATION are each three dimensionless unit values defaulting to 0.0.
      spec.addField(new ArrayFld<>("PERMEABILITY", new UnitDoubleFld(null, 0.0, Unit.ONE), 3));
      spec.addField(new ArrayFld<>("ORIENTATION", new UnitDoubleFld(null, 0.0, Unit.ONE), 3));
      // DRAG_COEFFICIENT starts as an empty list whose new elements default to Double.NaN.
      spec.addField(new FDSRecordSpec.ListFld<Double>("DRAG_COEFFICIENT", new ArrayList<Double>(0), new DoubleFld(null, Double.NaN)));
      spec.addField(new StringFld("DRAG_LAW", "SPHERE"));
      spec.addField(new DoubleFld("FREE_AREA_FRACTION", null));
      spec.addField(new DoubleFld("GAMMA_D", 2.4));
      spec.addField(new UnitDoubleFld("HEAT_OF_COMBUSTION", null, KILO(JOULE).divide(KILOGRAM)));
      spec.addField(new UnitDoubleFld("HORIZONTAL_VELOCITY", 0.2, METER.divide(SECOND)));
      spec.addField(new StringFld("ID", null));
      spec.addField(new UnitDoubleFld("INITIAL_TEMPERATURE", null, CELSIUS));
      spec.addField(new BooleanFld("MASSLESS", false));
      // MAXIMUM_DIAMETER defaults to Double.POSITIVE_INFINITY micrometres, and MINIMUM_DIAMETER to
      // 20.0 micrometres.
      spec.addField(new UnitDoubleFld("MAXIMUM_DIAMETER", Double.POSITIVE_INFINITY, MICRO(METER)));
      spec.addField(new UnitDoubleFld("MINIMUM_DIAMETER", 20.0, MICRO(METER)));
      spec.addField(new BooleanFld("MONODISPERSE", false));
      spec.addField(new IntFld("N_STRATA", 7));
      spec.addField(new StringFld("PROP_ID", null));
      spec.addField(new ListFld<String>("QUANTITIES", null, new StringFld(null, null)));
      spec.addField(new ListFld<String>("QUANTITIES_SPEC_ID", null, new StringFld(null, null)));
      spec.addField(new StringFld("RADIATIVE_PROPERTY_TABLE", null));
      spec.addField(new DoubleFld("REAL_REFRACTIVE_INDEX", 1.33));
      spec.addField(getColorField("RGB"));
      spec.addField(new IntFld("SAMPLING_FACTOR", -1));
      spec.addField(new DoubleFld("SIGMA_D", null));
      spec.addField(new StringFld("SPEC_ID", null));
      spec.addField(new BooleanFld("STATIC", false));
      spec.addField(new UnitDoubleFld("SURFACE_TENSION", 72800.0, NEWTON.divide(METER)));
      spec.addField(new StringFld("SURF_ID", null));
      spec.addField(new UnitDoubleFld("VERTICAL_VELOCITY", 0.5, METER.divide(SECOND)));
      addSpec(spec);

   }

   
   /**
    * Builds the PERS spec, held in a variable named pers instead of spec. PERS is reported by
    * isDeprecated.
    */
   private static void addPERS() {
      FDSRecordSpec pers = new FDSRecordSpec("PERS");
      pers.addField(new StringFld("ID", null));
      addFYI(pers, "FYI");
      pers.addField(new StringFld("DEFAULT_PROPERTIES", null));
      pers.addField(new IntFld("DET_EVAC_DIST", 0));
      pers.addField(new UnitDoubleFld("DET_MEAN", 0.0, SECOND));
      pers.addField(new UnitDoubleFld("DET_LOW", 0.0, SECOND));
      // DET_HIGH and PRE_HIGH default to Double.MAX_VALUE seconds, while the DIA_, VEL_ and TAU_
      // HIGH fields default to 999.0.
      pers.addField(new UnitDoubleFld("DET_HIGH", Double.MAX_VALUE, SECOND));
      pers.addField(new DoubleFld("DET_PARA", 0.0));
      pers.addField(new DoubleFld("DET_PARA2", 0.0));
      pers.addField(new IntFld("PRE_EVAC_DIST", 0));
      pers.addField(new UnitDoubleFld("PRE_MEAN", 0.0, SECOND));
      pers.addField(new UnitDoubleFld("PRE_LOW", 0.0, SECOND));
      pers.addField(new UnitDoubleFld("PRE_HIGH", Double.MAX_VALUE, SECOND));
      pers.addField(new DoubleFld("PRE_PARA", 0.0));
      pers.addField(new DoubleFld("PRE_PARA2", 0.0));
      pers.addField(new IntFld("DIAMETER_DIST", -1));
      pers.addField(new UnitDoubleFld("DIA_MEAN", -10.0, METER));
      pers.addField(new UnitDoubleFld("DIA_LOW", 0.0, METER));
      pers.addField(new UnitDoubleFld("DIA_HIGH", 999.0, METER));
      pers.addField(new DoubleFld("DIA_PARA", 0.0));
      pers.addField(new DoubleFld("DIA_PARA2", 0.0));
      pers.addField(new IntFld("VELOCITY_DIST", -1));
      // The VEL_ fields take their unit from SIUS.unit(UnitSystem.VELOCITY) instead of building
      // METER divided by SECOND.
      pers.addField(new UnitDoubleFld("VEL_MEAN", 1.25, SIUS.unit(UnitSystem.VELOCITY)));
      pers.addField(new UnitDoubleFld("VEL_LOW", 0.0, SIUS.unit(UnitSystem.VELOCITY)));
      pers.addField(new UnitDoubleFld("VEL_HIGH", 999.0, SIUS.unit(UnitSystem.VELOCITY)));
      pers.addField(new DoubleFld("VEL_PARA", 0.0));
      pers.addField(new DoubleFld("VEL_PARA2", 0.0));
      pers.addField(new IntFld("TAU_EVAC_DIST", -1));
      pers.addField(new UnitDoubleFld("TAU_MEAN", 1.0, SECOND));
      pers.addField(new UnitDoubleFld("TAU_LOW", 0.0, SECOND));
      pers.addField(new UnitDoubleFld("TAU_HIGH", 999.0, SECOND));
      pers.addField(new DoubleFld("TAU_PARA", 0.0));
      pers.addField(new DoubleFld("TAU_PARA2", 0.0));
      pers.addField(new UnitDoubleFld("FCONST_A", 2000.0, NEWTON));
      pers.addField(new UnitDoubleFld("FCONST_B", 0.08, METER));
      pers.addField(new DoubleFld("L_NON_SP", 0.3));
      pers.addField(new UnitDoubleFld("C_YOUNG", 120000.0, NEWTON));
      pers.addField(new UnitDoubleFld("KAPPA", 40000.0, NEWTON));
      pers.addField(new UnitDoubleFld("D_TORSO_MEAN", 0.3, METER));
      pers.addField(new UnitDoubleFld("D_SHOULDER_MEAN", 0.19, METER));
      pers.addField(new UnitDoubleFld("TAU_ROT", 0.2, SECOND));
      pers.addField(new UnitDoubleFld("M_INERTIA", -0.4, SIUS.unit(UnitSystem.MOMENT_OF_INERTIA)));
      pers.addField(new DoubleFld("FAC_A_WALL", 1.0));
      pers.addField(new DoubleFld("FAC_B_WALL", 0.5));
      pers.addField(new DoubleFld("LAMBDA_WALL", 0.2));
      pers.addField(new UnitDoubleFld("FC_DAMPING", 200.0, SIUS.unit(UnitSystem.RADIAL_DAMPING_FORCE_COEFFICIENT)));
      pers.addField(new UnitDoubleFld("V_ANGULAR", 2.0, SIUS.unit(UnitSystem.ROTATIONS_PER_SECOND)));
      pers.addField(new DoubleFld("NOISEME", 0.0));
      pers.addField(new DoubleFld("NOISETH", 0.01));
      pers.addField(new DoubleFld("NOISECM", 3.0));
      pers.addField(new UnitDoubleFld("HUMAN_SMOKE_HEIGHT", 1.6, METER));
      pers.addField(new UnitDoubleFld("TDET_SMOKE_DENS", -999.9, SIUS.unit(UnitSystem.SOOT_DENSITY)));
      pers.addField(new DoubleFld("FED_DOOR_CRIT", 1.E-6));
      pers.addField(new UnitDoubleFld("SMOKE_MIN_SPEED", 0.1, SIUS.unit(UnitSystem.VELOCITY)));
      pers.addField(new UnitDoubleFld("DENS_INIT", 0.0, SIUS.unit(UnitSystem.AGENT_DENSITY)));
      pers.addField(new UnitDoubleFld("EVAC_DT_MAX", 0.01, SECOND));
      pers.addField(new UnitDoubleFld("EVAC_DT_MIN", 0.001, SECOND));
      pers.addField(new BooleanFld("NOT_RANDOM", false));
      pers.addField(new IntFld("COLOR_METHOD", -1));
      pers.addField(new StringFld("AVATAR_COLOR", "ROYAL BLUE 4"));
      // AVATAR_RGB has no default, while DEAD_RGB below gets 0.0, 255.0, 255.0 through the varargs
      // form of getColorField.
      pers.addField(getColorField("AVATAR_RGB"));
      pers.addField(new StringFld("DEAD_COLOR", "CYAN"));
      pers.addField(getColorField("DEAD_RGB", 0.0, 255.0, 255.0));
      pers.addField(new BooleanFld("OUTPUT_SPEED", false));
      pers.addField(new BooleanFld("OUTPUT_FED", false));
      pers.addField(new BooleanFld("OUTPUT_CONTACT_FORCE", false));
      pers.addField(new BooleanFld("OUTPUT_TOTAL_FORCE", false));
      addSpec(pers);
   }
   
   
   /**
    * Builds the PRES spec: solver choice, iteration limits and tolerances.
    */
   private static void addPRES() {
      FDSRecordSpec spec = new FDSRecordSpec("PRES");
      spec.addField(new BooleanFld("BAROCLINIC", true));
      spec.addField(new BooleanFld("CHECK_POISSON", false));
      spec.addField(new IntFld("FISHPAK_BC", -1));
      spec.addField(new UnitDoubleFld("ITERATION_SUSPEND_FACTOR", 0.95, SECOND));
      spec.addField(new IntFld("MAX_PRESSURE_ITERATIONS", 10));
      spec.addField(new UnitDoubleFld("PRESSURE_RELAX_TIME", 1.0, SECOND));
      spec.addField(new UnitDoubleFld("PRESSURE_TOLERANCE", null, SECOND.pow(-2)));
      spec.addField(new DoubleFld("RELAXATION_FACTOR", 1.0));
      spec.addField(new StringFld("SOLVER", "FFT"));
      spec.addField(new BooleanFld("SUSPEND_PRESSURE_ITERATIONS", true));
      spec.addField(new UnitDoubleFld("VELOCITY_TOLERANCE", null, METER.divide(SECOND)));
      addSpec(spec);
   }


   /**
    * Builds the PROF spec from FYI, a plain IOR integer with a null default, ID, QUANTITY and an
    * XYZ location.
    */
   private static void addPROF() {
      FDSRecordSpec spec = new FDSRecordSpec("PROF");
      addFYI(spec, "FYI");
      spec.addField(new IntFld("IOR", null));
      spec.addField(new StringFld("ID", null));
      spec.addField(new StringFld("QUANTITY", null));
      spec.addField(getLocField("XYZ"));
      addSpec(spec);

   }


    /**
     * Builds the PROP spec by reusing one field variable f and one range variable vr. Each field
     * is added as soon as it is built, so reassigning f or vr afterwards does not change fields
     * already added.
     */
    private static void addPROP() {
        FDSRecordSpec spec = new FDSRecordSpec("PROP");
        ValueRange vr;
        FDSRecordSpec.Field f;
        f = new FDSRecordSpec.UnitDoubleFld("ACTIVATION_TEMPERATURE", 74.0, SI.CELSIUS);
        spec.addField(f);
        // ACTIVATION_OBSCURATION is in percent per metre, built as NonSI.PERCENT divided by METER.
        f = new FDSRecordSpec.UnitDoubleFld("ACTIVATION_OBSCURATION", 3.24, NonSI.PERCENT.divide(SI.METER));
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("ALPHA_C", 1.8);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("ALPHA_E", 0.0);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("BETA_C", 1.0);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("BETA_E", 1.0);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("DENSITY", 8908.0, SI.KILOGRAM.divide(SI.METER.pow(3)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("DIAMETER", 0.001, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("EMISSIVITY", 0.85);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("HEAT_TRANSFER_COEFFICIENT", null,
                SI.WATT.divide(SI.METER.pow(2).multiply(SI.KELVIN)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("SPECIFIC_HEAT", 0.44,
                SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("BEAD_DENSITY", 8908.0, SI.KILOGRAM.divide(SI.METER.pow(3)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("BEAD_DIAMETER", 0.001, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("BEAD_EMISSIVITY", 0.85);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("BEAD_HEAT_TRANSFER_COEFFICIENT", null,
                SI.WATT.divide(SI.METER.pow(2).multiply(SI.KELVIN)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("BEAD_SPECIFIC_HEAT", 0.44,
                SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN));
        spec.addField(f);
        // C_FACTOR uses the square root of metres per second, built with root(2).
        f = new FDSRecordSpec.UnitDoubleFld("C_FACTOR", 0.0, SI.METER.divide(SI.SECOND).root(2));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CABLE_DIAMETER", 0.02, DoubleVR.above(0.0, true), SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CABLE_FAILURE_TEMPERATURE", 400.0, SI.CELSIUS);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CABLE_JACKET_THICKNESS", 0.002, DoubleVR.above(0.0, true), SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CABLE_MASS_PER_LENGTH", 0.5, DoubleVR.above(0.0, true),
                SI.KILOGRAM.divide(SI.METER));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CHARACTERISTIC_VELOCITY", 1.0, SI.METER.divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("ORIFICE_DIAMETER", 0.0, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("FLOW_RATE", null, NonSI.LITER.divide(NonSI.MINUTE));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("FLOW_RAMP", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("FLOW_TAU", 0.0, SI.SECOND);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("GAUGE_TEMPERATURE", null, SI.CELSIUS);
        spec.addField(f);
        // The lower-end flag is false here, unlike the true, true pair that getTransparencyFld and
        // most fraction ranges pass.
        vr = DoubleVR.between(0.0, 1.0, false, true);
        f = new FDSRecordSpec.DoubleFld("GAUGE_EMISSIVITY", 1.0, vr);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("HEAT_TRANSFER_COEFFICIENT", null,
                SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("INITIAL_TEMPERATURE", null, SI.CELSIUS);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("K_FACTOR", 1.0,
                NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.ATMOSPHERE.root(2)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("LENGTH", 1.8, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("MASS_FLOW_RATE", null, SI.KILO(SI.GRAM).divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("OFFSET", 0.05, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("OPERATING_PRESSURE", 1.0, NonSI.BAR);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("PART_ID", null);
        spec.addField(f);
        // vr is reassigned to an integer range before PARTICLES_PER_SECOND; GAUGE_EMISSIVITY keeps
        // the double range it was given.
        vr = IntVR.above(1, true);
        f = new FDSRecordSpec.IntFld("PARTICLES_PER_SECOND", 5000, vr);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PARTICLE_VELOCITY", 0.0, SI.METER.divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PDPA_END", null, SI.SECOND);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("PDPA_HISTOGRAM", false);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("PDPA_HISTOGRAM_CUMULATIVE", false);
        spec.addField(f);
        // PDPA_HISTOGRAM_LIMITS is two doubles with null defaults, built with an empty int array
        // as the last argument.
        f = new FDSRecordSpec.ArrayFld<>("PDPA_HISTOGRAM_LIMITS", new FDSRecordSpec.DoubleFld(null, null), 2,
                new int[0]);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("PDPA_HISTOGRAM_NBINS", 10);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("PDPA_INTEGRATE", true);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("PDPA_M", 0);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("PDPA_N", 0);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("PDPA_NORMALIZE", true);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PDPA_RADIUS", 0.0, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PDPA_START", 0.0, SI.SECOND);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("PRESSURE_RAMP", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("P0", 0.0, SI.METER.divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PX", 0.0, SI.METER.divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PXX", 0.0, SI.METER.divide(SI.SECOND));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("QUANTITY", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("RTI", 100.0, SI.METER.multiply(SI.SECOND).root(2));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPEC_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SMOKEVIEW_PARAMETERS", null);
        spec.addField(f);
        // SPRAY_ANGLE is a 2 by 2 degree array from PROP_SPRAY_ANGLE_DIMENSIONS. setRenderPacked
        // and setReverseMultiDimension are chained and return the field that is assigned to f.
        f = new FDSRecordSpec.ArrayFld<>("SPRAY_ANGLE",
                new FDSRecordSpec.UnitDoubleFld(null, null, NonSI.DEGREE_ANGLE), PROP_SPRAY_ANGLE_DIMENSIONS)
                .setRenderPacked(true)
                .setReverseMultiDimension(true);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("SPRAY_PATTERN_BETA", 5);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("SPRAY_PATTERN_MU", 0);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPRAY_PATTERN_SHAPE", "GAUSSIAN");
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPRAY_PATTERN_TABLE", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SMOKEVIEW_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("VELOCITY_COMPONENT", null);
        spec.addField(f);
        addSpec(spec);
    }
    
    /**
     * Builds the RADI spec with the same reuse of f and vr as addPROP.
     */
    private static void addRADI() {
        FDSRecordSpec spec = new FDSRecordSpec("RADI");
        ValueRange vr;
        FDSRecordSpec.Field f;
        // BAND_LIMITS is ten micrometre values with null defaults, built with an empty int array
        // as the last argument.
        f = new FDSRecordSpec.ArrayFld<>("BAND_LIMITS",
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.MICRO(SI.METER)), 10, new int[0]);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("RADIATION", true);
        spec.addField(f);
        vr = IntVR.above(1, true);
        f = new FDSRecordSpec.IntFld("ANGLE_INCREMENT", 5, vr);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("KAPPA0", 0.0, SI.METER.pow(-1));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("MIE_MAXIMUM_DIAMETER", 1.5, SI.MICRO(SI.METER));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("MIE_MINIMUM_DIAMETER", 0.5, SI.MICRO(SI.METER));
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("MIE_NDG", 50);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("NMIEANG", 15);
        spec.addField(f);
        // NUMBER_RADIATION_ANGLES uses IntVR.above(0, true), while ANGLE_INCREMENT and
        // TIME_STEP_INCREMENT use a lower bound of 1.
        vr = IntVR.above(0, true);
        f = new FDSRecordSpec.IntFld("NUMBER_RADIATION_ANGLES", 100, vr);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PATH_LENGTH", 0.1, SI.METER);
        spec.addField(f);
        vr = DoubleVR.between(0.0, 1.0, true, true);
        f = new FDSRecordSpec.DoubleFld("RADIATIVE_FRACTION", 0.35, vr);
        spec.addField(f);
        // RADTMP defaults to 900.0 degrees Celsius with DoubleVR.above(0.0, true).
        f = new FDSRecordSpec.UnitDoubleFld("RADTMP", 900.0, DoubleVR.above(0.0, true), SI.CELSIUS);
        spec.addField(f);
        vr = IntVR.above(1, true);
        f = new FDSRecordSpec.IntFld("TIME_STEP_INCREMENT", 3, vr);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("WIDE_BAND_MODEL", false);
        spec.addField(f);
        addSpec(spec);
    }
    
    /**
     * Builds the RAMP spec. Each RAMP record holds a single T, X, Z and F value, not lists.
     */
    private static void addRAMP() {
        FDSRecordSpec spec = new FDSRecordSpec("RAMP");
        FDSRecordSpec.Field f;
        
        addFYI(spec, "FYI");
        f = new FDSRecordSpec.StringFld("CTRL_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("DEVC_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("F", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("NUMBER_INTERPOLATION_POINTS", 5000);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("T", null);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("X", null);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("Z", null);
        spec.addField(f);
        
        addSpec(spec);
    }
    
    /**
     * Builds the REAC spec from atom counts, yields, thermochemistry, fuel identifiers and the
     * species lists.
     */
    private static void addREAC() {
        // Two ranges shared by several fields: vrCount for the atom counts C, H, N and O, and
        // vrFraction for CO_YIELD, SOOT_YIELD, SOOT_H_FRACTION and HCN_YIELD.
        ValueRange vrCount = DoubleVR.above(0.0, true);
        ValueRange vrFraction = DoubleVR.between(0.0, 1.0, true, true);
        FDSRecordSpec spec = new FDSRecordSpec("REAC");
        FDSRecordSpec.Field f;
        
        addFYI(spec, "FYI");
        f = new FDSRecordSpec.DoubleFld("A", null);
        spec.addField(f);
        // AIT_EXCLUSION_ZONE here mirrors the COMB field of the same name: a list of metre values
        // with no defaults.
        f = new FDSRecordSpec.ListFld<>("AIT_EXCLUSION_ZONE", null,
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("AUTO_IGNITION_TEMPERATURE", -273.0, SI.CELSIUS);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("C", 0.0, vrCount);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("CHECK_ATOM_BALANCE", true);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("CO_YIELD", 0.0, vrFraction);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("CRITICAL_FLAME_TEMPERATURE", 1427.0, SI.CELSIUS);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("E", null, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("EPUMO2", 13100.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("EQUATION", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("FORMULA", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("FUEL", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("FUEL_RADCAL_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("H", 0.0, vrCount);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("HEAT_OF_COMBUSTION", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("HRRPUA_SHEET", 200.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("HRRPUV_AVERAGE", 2500.0, SI.KILO(SI.WATT).divide(SI.METER.pow(3)));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("IDEAL", false);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("N", 0.0, vrCount);
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("N_S", null, new FDSRecordSpec.DoubleFld(null, null));
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("NU", null, new FDSRecordSpec.DoubleFld(null, null));
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("O", 0.0, vrCount);
        spec.addField(f);
        // RADIATIVE_FRACTION here is a unit field using SIUS.unit(UnitSystem.UNITLESS), while the
        // COMB and RADI fields of the same name are plain DoubleFld fields.
        f = new FDSRecordSpec.UnitDoubleFld("RADIATIVE_FRACTION", null,
                DoubleVR.between(0.0, 1.0, true, true), SIUS.unit(UnitSystem.UNITLESS));
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("REAC_ATOM_ERROR", 1.0e-5, null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("REAC_MASS_ERROR", 1.0e-4, SI.KILOGRAM.divide(SI.KILOGRAM));
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("SOOT_YIELD", 0.0, vrFraction);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("SOOT_H_FRACTION", 0.1, vrFraction);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("HCN_YIELD", 0.0, vrFraction);
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("SPEC_ID_N_S", null, new FDSRecordSpec.StringFld(null, null));
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("SPEC_ID_NU", null, new FDSRecordSpec.StringFld(null, null));
        spec.addField(f);
        
        addSpec(spec);
    }
    
    /**
     * Builds the SLCF spec: slice position through PBX, PBY, PBZ or XB, quantities, value bounds
     * and flags.
     */
    private static void addSLCF() {
        FDSRecordSpec spec = new FDSRecordSpec("SLCF");
        FDSRecordSpec.Field f;
        
        addFYI(spec, "FYI");
        f = new FDSRecordSpec.StringFld("ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("AGL_SLICE", null, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("CELL_CENTERED", false);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("MAXIMUM_VALUE", null);
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("MINIMUM_VALUE", null);
        spec.addField(f);
        // The range is declared at first use and passed only to MESH_NUMBER, whose default is
        // null.
        ValueRange vr = IntVR.above(0, false);
        f = new FDSRecordSpec.IntFld("MESH_NUMBER", null, vr);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("PART_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PBX", null, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PBY", null, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PBZ", null, SI.METER);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("QUANTITY", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("QUANTITY2", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPEC_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("VECTOR", false);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("VELO_INDEX", 0);
        spec.addField(f);
        f = getXBField("XB");
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("EVACUATION", false);
        spec.addField(f);
        
        addSpec(spec);
    }
    
    /**
     * Builds the SM3D spec from QUANTITY and SPEC_ID only.
     */
    private static void addSM3D() {
        FDSRecordSpec spec = new FDSRecordSpec("SM3D");
        FDSRecordSpec.Field f;
        
        f = new FDSRecordSpec.StringFld("QUANTITY", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPEC_ID", null);
        spec.addField(f);
        addSpec(spec);
    }


    
    // ***RECORD INITIALIZATION METHODS***

    private static void addSPEC() {
        // Builds the SPEC spec: gas, liquid and solid properties, ramp identifiers and the
        // lumped-species lists.
        FDSRecordSpec s = new FDSRecordSpec("SPEC");
        addFYI(s, "FYI");
        
        s.addField(new FDSRecordSpec.BooleanFld("AEROSOL", false));
        s.addField(new FDSRecordSpec.StringFld("ALIAS", null));
        s.addField(new FDSRecordSpec.BooleanFld("BACKGROUND", false));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CONDUCTIVITY", null, SI.WATT.divide(SI.METER).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CONDUCTIVITY_SOLID", 0.26, SI.WATT.divide(SI.METER).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("DENSITY_LIQUID", null, SI.KILOGRAM.divide(SI.METER.pow(3))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("DENSITY_SOLID", 1800.0, SI.KILOGRAM.divide(SI.METER.pow(3))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("DIFFUSIVITY", null, SI.METER.pow(2).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("ENTHALPY_OF_FORMATION", null, SI.KILO(SI.JOULE).divide(SI.MOLE)));
        s.addField(new FDSRecordSpec.DoubleFld("EPSILONKLJ", 0.0));
        // FIC_CONCENTRATION is a dimensionless unit labelled ppm; FLD_LETHAL_DOSE below multiplies
        // the same label by NonSI.MINUTE.
        s.addField(new FDSRecordSpec.UnitDoubleFld("FIC_CONCENTRATION", 0.0, Unit.ONE.alternate("ppm")));
        s.addField(new FDSRecordSpec.UnitDoubleFld("FLD_LETHAL_DOSE", 0.0, Unit.ONE.alternate("ppm").multiply(NonSI.MINUTE)));
        s.addField(new FDSRecordSpec.StringFld("FORMULA", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HEAT_OF_VAPORIZATION", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("H_V_REFERENCE_TEMPERATURE", null, SI.CELSIUS));
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        s.addField(new FDSRecordSpec.BooleanFld("LUMPED_COMPONENT_ONLY", false));
        s.addField(new FDSRecordSpec.DoubleFld("MASS_FRACTION_0", 0.0));
        // setRenderAsArray(true) returns the field, which is then passed to addField. SPEC_ID and
        // VOLUME_FRACTION below are set the same way.
        s.addField(new FDSRecordSpec.ListFld<Double>("MASS_FRACTION", null, new FDSRecordSpec.DoubleFld(null, null))
                .setRenderAsArray(true));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_EXTINCTION_COEFFICIENT", 0.0,
                DoubleVR.above(0.0, true), SI.METER.pow(2).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MEAN_DIAMETER", 0.000001, SI.METER));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MELTING_TEMPERATURE", null, SI.CELSIUS));
        // MW defaults to 29.0 grams per mole.
        s.addField(new FDSRecordSpec.UnitDoubleFld("MW", 29.0, SI.GRAM.divide(SI.MOLE)));
        s.addField(new FDSRecordSpec.DoubleFld("PR_GAS", null));
        s.addField(new FDSRecordSpec.BooleanFld("PRIMITIVE", false));
        s.addField(new FDSRecordSpec.StringFld("RADCAL_ID", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_CP", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_CP_L", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_D", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_K", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_MU", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("REFERENCE_ENTHALPY", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("REFERENCE_TEMPERATURE", 25.0, SI.CELSIUS));
        s.addField(new FDSRecordSpec.DoubleFld("SIGMALJ", 0.0));
        s.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, new FDSRecordSpec.StringFld(null, null))
                .setRenderAsArray(true));
        s.addField(new FDSRecordSpec.UnitDoubleFld("SPECIFIC_HEAT", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("SPECIFIC_HEAT_LIQUID", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.BooleanFld("THIRD_BODY", false));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VAPORIZATION_TEMPERATURE", null, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VISCOSITY", null, SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.ListFld<Double>("VOLUME_FRACTION", null, new FDSRecordSpec.DoubleFld(null, null))
                .setRenderAsArray(true));
        
        addSpec(s);
    }
    
    /**
     * Builds the SURF spec, the second largest here: heat transfer, burning, flow, ramps, layers,
     * texture and colour fields.
     */
    private static void addSURF() {
        FDSRecordSpec s = new FDSRecordSpec("SURF");
        addFYI(s, "FYI");
        
        s.addField(new FDSRecordSpec.BooleanFld("ADIABATIC", false));
        // BACKING defaults to EXPOSED and GEOMETRY below to CARTESIAN, the same texts as the
        // EXPOSED and SURFGEOM_CAR constants.
        s.addField(new FDSRecordSpec.StringFld("BACKING", "EXPOSED"));
        s.addField(new FDSRecordSpec.BooleanFld("BURN_AWAY", false));
        s.addField(new FDSRecordSpec.DoubleFld("C_FORCED_CONSTANT", 0.0));
        s.addField(new FDSRecordSpec.DoubleFld("C_FORCED_RE", 0.0));
        s.addField(new FDSRecordSpec.DoubleFld("C_FORCED_RE_EXP", 0.0));
        s.addField(new FDSRecordSpec.DoubleFld("C_FORCED_PR_EXP", 0.0));
        s.addField(new FDSRecordSpec.DoubleFld("C_HORIZONTAL", 1.52));
        s.addField(new FDSRecordSpec.DoubleFld("C_VERTICAL", 1.31));
        s.addField(new FDSRecordSpec.DoubleFld("CELL_SIZE_FACTOR", 1.0));
        s.addField(new FDSRecordSpec.StringFld("COLOR", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CONVECTION_LENGTH_SCALE", 1.0, SI.METER));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CONVECTIVE_HEAT_FLUX", 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
        s.addField(new FDSRecordSpec.BooleanFld("CONVERT_VOLUME_TO_MASS", false));
        s.addField(new FDSRecordSpec.BooleanFld("DEFAULT", false));
        s.addField(new FDSRecordSpec.UnitDoubleFld("DT_INSERT", 0.01, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("E_COEFFICIENT", 0.0, SI.METER.pow(2).divide(SI.KILOGRAM.multiply(SI.SECOND))));
        s.addField(new FDSRecordSpec.DoubleFld("EMISSIVITY", 0.9));
        s.addField(new FDSRecordSpec.DoubleFld("EMISSIVITY_BACK", null));
        s.addField(new FDSRecordSpec.BooleanFld("EVAC_DEFAULT", false));
        s.addField(new FDSRecordSpec.UnitDoubleFld("EXTERNAL_FLUX", 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
        s.addField(new FDSRecordSpec.BooleanFld("FREE_SLIP", false));
        s.addField(new FDSRecordSpec.StringFld("GEOMETRY", "CARTESIAN"));
        s.addField(new FDSRecordSpec.StringFld("HEAT_TRANSFER_MODEL", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HEAT_OF_VAPORIZATION", 0.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HRRPUA", 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HEAT_TRANSFER_COEFFICIENT", null, SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HEAT_TRANSFER_COEFFICIENT_BACK", null, SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN)));
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        // IGNITION_TEMPERATURE defaults to 5000.0 degrees Celsius.
        s.addField(new FDSRecordSpec.UnitDoubleFld("IGNITION_TEMPERATURE", 5000.0, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("INNER_RADIUS", 0.0, SI.METER));
        s.addField(new FDSRecordSpec.ListFld<>(
                "INTERNAL_HEAT_SOURCE", null, new FDSRecordSpec.UnitDoubleFld(null, null, SI.KILO(SI.WATT).divide(SI.METER.pow(3)))));
        s.addField(new FDSRecordSpec.DoubleFld("LAYER_DIVIDE", null));
        // LEAK_PATH is two integers with null defaults, built with an empty int array as the last
        // argument.
        s.addField(new FDSRecordSpec.ArrayFld<>("LEAK_PATH",
                new FDSRecordSpec.IntFld(null, null), 2, new int[0]));
        s.addField(new FDSRecordSpec.UnitDoubleFld("LENGTH", null, SI.METER));
        s.addField(new FDSRecordSpec.ListFld<>(
                "MASS_FLUX", null, new FDSRecordSpec.UnitDoubleFld(null, null, SIUS.unit(UnitSystem.MASS_FLUX))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_FLUX_TOTAL", null, SIUS.unit(UnitSystem.MASS_FLUX)));
        s.addField(new FDSRecordSpec.DoubleFld("MASS_FLUX_VAR", null));
        s.addField(new FDSRecordSpec.ListFld<Double>("MASS_FRACTION", null, new FDSRecordSpec.DoubleFld(null, null)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_TRANSFER_COEFFICIENT", null, SI.METER.divide(SI.SECOND)));
        // MATL_ID and MATL_MASS_FRACTION share the 20 by 20 shape SURF_LAYER_DIMENSIONS.
        s.addField(new FDSRecordSpec.ArrayFld<>("MATL_ID", new FDSRecordSpec.StringFld(null, null), SURF_LAYER_DIMENSIONS));  // Static 2D array
        s.addField(new FDSRecordSpec.ArrayFld<>("MATL_MASS_FRACTION", new FDSRecordSpec.DoubleFld(null, null), SURF_LAYER_DIMENSIONS));  // Static 2D array
        s.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_LAYER_THICKNESS", 0.000001, SI.METER));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MLRPUA", null, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.ListFld<Integer>("N_LAYER_CELLS_MAX", null, new FDSRecordSpec.IntFld(null, null)));
        // NET_HEAT_FLUX defaults to 1E12 kilowatts per square metre.
        s.addField(new FDSRecordSpec.UnitDoubleFld("NET_HEAT_FLUX", 1E12, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
        s.addField(new FDSRecordSpec.BooleanFld("NO_SLIP", false));
        s.addField(new FDSRecordSpec.IntFld("NPPC", 1));
        s.addField(new FDSRecordSpec.UnitDoubleFld("PARTICLE_MASS_FLUX", 0.0,
                SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.StringFld("PART_ID", null));
        s.addField(new FDSRecordSpec.DoubleFld("PLE", 0.3));
        s.addField(new FDSRecordSpec.StringFld("PROFILE", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("RADIUS", null, SI.METER));
        s.addField(new FDSRecordSpec.StringFld("RAMP_EF", null));
        // RAMP_MF is a list of strings, while the other RAMP_ fields here are single strings.
        s.addField(new FDSRecordSpec.ListFld<String>("RAMP_MF", null, new FDSRecordSpec.StringFld(null, null)));
        s.addField(new FDSRecordSpec.StringFld("RAMP_PART", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_Q", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_T", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_T_B", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_T_I", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_V", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_V_X", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_V_Y", null));
        s.addField(new FDSRecordSpec.StringFld("RAMP_V_Z", null));
        // Default colour components equal to those of DEF_SURF_COLOR, written as separate
        // literals.
        s.addField(getColorField("RGB", 255.0, 204.0, 102.0));
        s.addField(new FDSRecordSpec.UnitDoubleFld("ROUGHNESS", 0.0, SI.METER));
        s.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, new FDSRecordSpec.StringFld(null, null)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("SPREAD_RATE", 0.0, SI.METER.divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.DoubleFld("STRETCH_FACTOR", 2.0));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_EF", 1.0, SI.SECOND));
        s.addField(new FDSRecordSpec.ListFld<>(
                "TAU_MF", null, new FDSRecordSpec.UnitDoubleFld(null, 1.0, SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_PART", 1.0, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_Q", 1.0, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_T", 1.0, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_V", 1.0, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TEXTURE_HEIGHT", 1.0, SI.METER));
        s.addField(new FDSRecordSpec.StringFld("TEXTURE_MAP", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TEXTURE_WIDTH", 1.0, SI.METER));
        s.addField(new FDSRecordSpec.BooleanFld("TGA_ANALYSIS", false));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TGA_FINAL_TEMPERATURE", 800.0, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TGA_HEATING_RATE", 5.0, SI.CELSIUS.divide(NonSI.MINUTE)));
        // THICKNESS has SURF_LAYER_DIMENSIONS[0], that is 20, metre elements defaulting to 0.1.
        s.addField(new FDSRecordSpec.ArrayFld<>("THICKNESS",
                new FDSRecordSpec.UnitDoubleFld(null, 0.1, SI.METER),
                SURF_LAYER_DIMENSIONS[0], new int[0]));  // Static 1D array
        s.addField(new FDSRecordSpec.UnitDoubleFld("TMP_BACK", 20.0, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TMP_FRONT", null, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TMP_INNER", 20.0, SI.CELSIUS));
        s.addField(getTransparencyFld("TRANSPARENCY"));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VEL", 0.0, SI.METER.divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VEL_BULK", null, SI.METER.divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VEL_GRAD", null, SI.SECOND.pow(-1)));
        // VEL_T defaults to two metre-per-second values of 0.0, built through asUDArray.
        s.addField(new FDSRecordSpec.ArrayFld<>("VEL_T", asUDArray(SI.METER.divide(SI.SECOND), 0.0, 0.0),
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER.divide(SI.SECOND))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VOLUME_FLUX", 0.0, SI.METER.pow(3).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("VOLUME_FLOW", 0.0, SI.METER.pow(3).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("WIDTH", null, SI.METER));
        s.addField(getLocField("XYZ"));
        s.addField(new FDSRecordSpec.UnitDoubleFld("Z0", 10.0, SI.METER));
        
        addSpec(s);
    }
    
    /**
     * Builds the TABL spec from FYI, ID and the flat TABLE_DATA list.
     */
    private static void addTABL() {
        FDSRecordSpec s = new FDSRecordSpec("TABL");
        addFYI(s, "FYI");
        
        // Fields
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        s.addField(new FDSRecordSpec.ListFld<Double>(
                "TABLE_DATA", null, new FDSRecordSpec.DoubleFld(null, null)));
        
        addSpec(s);
    }
    
    /**
     * Builds the TIME spec: step size, time limits, synchronisation and the evacuation step
     * settings.
     */
    private static void addTIME() {
        FDSRecordSpec s = new FDSRecordSpec("TIME");
        addFYI(s, "FYI");
        
        // DT has a null default and uses DoubleVR.above(0.0, false).
        s.addField(new FDSRecordSpec.UnitDoubleFld("DT", null, DoubleVR.above(0.0, false), SI.SECOND));
        s.addField(new FDSRecordSpec.DoubleFld("LIMITING_DT_RATIO", 0.0001));
        s.addField(new FDSRecordSpec.BooleanFld("LOCK_TIME_STEP", false));
        s.addField(new FDSRecordSpec.BooleanFld("RESTRICT_TIME_STEP", true));
        s.addField(new FDSRecordSpec.DoubleFld("SHRINK_FACTOR", 1.0));
        s.addField(new FDSRecordSpec.BooleanFld("SYNCHRONIZE", true));
        s.addField(new FDSRecordSpec.UnitDoubleFld("T_BEGIN", 0.0, SI.SECOND));
        s.addField(new FDSRecordSpec.UnitDoubleFld("T_END", 1.0, SI.SECOND));
        // WALL_INCREMENT defaults to 2 with IntVR.above(1, true); the cast to ValueRange picks the
        // constructor overload taking a range.
        s.addField(new FDSRecordSpec.IntFld("WALL_INCREMENT", 2, (ValueRange) IntVR.above(1, true)));
        
        // Evacuation time settings
        s.addField(new FDSRecordSpec.UnitDoubleFld(
                "EVAC_DT_FLOWFIELD", 0.01, DoubleVR.above(0.0, true), SI.SECOND));
        // EVAC_DT_STEADY_STATE defaults to 0.05 seconds, with the same range form as
        // EVAC_DT_FLOWFIELD just above.
        s.addField(new FDSRecordSpec.UnitDoubleFld(
                "EVAC_DT_STEADY_STATE", 0.05, DoubleVR.above(0.0, true), SI.SECOND));
        
        addSpec(s);
    }
    
    /**
     * Registers the three TRN record types by calling addTRNSpec once for each name.
     */
    private static void addTRN() {
        addTRNSpec("TRNX");
        addTRNSpec("TRNY");
        addTRNSpec("TRNZ");
    }
    
    /**
     * Builds one TRN spec under the given name. Each call creates fresh field objects, so the
     * TRNX, TRNY and TRNZ specs share no fields.
     */
    private static void addTRNSpec(String name) {
        FDSRecordSpec s = new FDSRecordSpec(name);
        addFYI(s, "FYI");
        
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CC", null, SI.METER));
        // IDERIV and MESH_NUMBER have null defaults and both use IntVR.above(0, true); CC and PC
        // are metre values.
        s.addField(new FDSRecordSpec.IntFld("IDERIV", null, (ValueRange) IntVR.above(0, true)));
        s.addField(new FDSRecordSpec.IntFld("MESH_NUMBER", null, (ValueRange) IntVR.above(0, true)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("PC", null, SI.METER));
        
        addSpec(s);
    }


    /**
     * Builds the VENT spec: geometry, surface, flow, eddy, colour, texture and evacuation fields.
     */
    private static void addVENT() {
        FDSRecordSpec spec = new FDSRecordSpec("VENT");
        addFYI(spec, "FYI");

        spec.addField(new StringFld("ID", null));
        spec.addField(new StringFld("COLOR", null));

        spec.addField(new StringFld("CTRL_ID", null));
        spec.addField(new StringFld("DEVC_ID", null));
        spec.addField(new UnitDoubleFld("DYNAMIC_PRESSURE", 0.0, SI.PASCAL));
        // IOR comes from getIORField, so VENT IOR values are checked against -3 to 3, as DEVC IOR
        // values are.
        spec.addField(getIORField("IOR"));

        spec.addField(new UnitDoubleFld("L_EDDY", 0.0, SI.METER));
        // L_EDDY_IJ is a 3 by 3 array of metre values defaulting to 0.0. REYNOLDS_STRESS below has
        // the same shape with plain doubles and null defaults.
        spec.addField(new ArrayFld<>("L_EDDY_IJ",
                new UnitDoubleFld(null, 0.0, SI.METER), VENT_STRESS_DIMENSIONS));

        // MB is a plain string with a null default. The VentMB enum lists the six texts but is not
        // attached here.
        spec.addField(new StringFld("MB", null));

        spec.addField(new StringFld("MULT_ID", null));
        spec.addField(new IntFld("N_EDDY", 0));
        spec.addField(new BooleanFld("OUTLINE", false));

        spec.addField(new UnitDoubleFld("PBX", null, SI.METER));
        spec.addField(new UnitDoubleFld("PBY", null, SI.METER));
        spec.addField(new UnitDoubleFld("PBZ", null, SI.METER));

        spec.addField(new StringFld("PRESSURE_RAMP", null));
        spec.addField(new UnitDoubleFld("RADIUS", null, SI.METER));
        spec.addField(new ArrayFld<>("REYNOLDS_STRESS",
                new DoubleFld(null, null), VENT_STRESS_DIMENSIONS));
        spec.addField(getColorField("RGB"));
        spec.addField(new UnitDoubleFld("SPREAD_RATE", 0.0, SI.METER.divide(SI.SECOND)));
        // SURF_ID defaults to the text INERT.
        spec.addField(new StringFld("SURF_ID", "INERT"));

        spec.addField(getLocField("TEXTURE_ORIGIN"));
        spec.addField(new UnitDoubleFld("TMP_EXTERIOR", null, SI.CELSIUS));
        spec.addField(new StringFld("TMP_EXTERIOR_RAMP", null));
        spec.addField(getTransparencyFld("TRANSPARENCY"));

        spec.addField(new ArrayFld<>("UVW", new DoubleFld(null, 0.0), 3));
        spec.addField(new UnitDoubleFld("VEL_RMS", 0.0, SI.METER.divide(SI.SECOND)));

        spec.addField(getXBField("XB"));
        spec.addField(getLocField("XYZ"));

        spec.addField(new BooleanFld("WIND", false));
        spec.addField(new BooleanFld("EVACUATION", false));
        spec.addField(new StringFld("MESH_ID", null));

        addSpec(spec);
    }

    /**
     * Builds the WIND spec: direction and speed, forcing, stratification, boundary-layer values
     * and many ramp identifiers.
     */
    private static void addWIND() {
        FDSRecordSpec spec = new FDSRecordSpec("WIND");

        // DIRECTION defaults to 270.0 degrees.
        spec.addField(new UnitDoubleFld("DIRECTION", 270.0, NonSI.DEGREE_ANGLE));
        spec.addField(new UnitDoubleFld("DT_MEAN_FORCING", 1.0, SI.SECOND));

        // FORCE_VECTOR is three values in pascals per metre, each defaulting to 0.0.
        spec.addField(new ArrayFld<>("FORCE_VECTOR",
                new UnitDoubleFld(null, 0.0, SI.PASCAL.divide(SI.METER)), 3));

        spec.addField(new UnitDoubleFld("GROUND_LEVEL", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("L", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("LAPSE_RATE", 0.0, SI.KELVIN.divide(SI.METER)));
        spec.addField(new BooleanFld("INITIALIZATION_ONLY", false));

        // RAMP_DIRECTION and RAMP_SPEED below are still registered despite their deprecated key
        // constants.
        spec.addField(new StringFld("RAMP_DIRECTION", null));
        spec.addField(new StringFld("RAMP_DIRECTION_T", null));
        spec.addField(new StringFld("RAMP_FVX_T", null));
        spec.addField(new StringFld("RAMP_FVY_T", null));
        spec.addField(new StringFld("RAMP_FVZ_T", null));
        spec.addField(new StringFld("RAMP_SPEED", null));
        spec.addField(new StringFld("RAMP_SPEED_T", null));
        spec.addField(new StringFld("RAMP_TMP0_Z", null));
        spec.addField(new StringFld("RAMP_U0_T", null));
        spec.addField(new StringFld("RAMP_V0_T", null));
        spec.addField(new StringFld("RAMP_W0_T", null));
        spec.addField(new StringFld("RAMP_U0_Z", null));
        spec.addField(new StringFld("RAMP_V0_Z", null));
        spec.addField(new StringFld("RAMP_W0_Z", null));

        spec.addField(new IntFld("SPONGE_CELLS", 3));
        spec.addField(new UnitDoubleFld("SPEED", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new BooleanFld("STRATIFICATION", true));
        spec.addField(new UnitDoubleFld("THETA_STAR", null, SI.KELVIN));

        spec.addField(new UnitDoubleFld("U0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("V0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("W0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("U_STAR", null, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("Z_0", 0.03, SI.METER));
        spec.addField(new UnitDoubleFld("Z_REF", 2.0, SI.METER));

        addSpec(spec);
    }

    // ZONE lists are indexed starting at 0
    private static <T> ListFld<T> newZoneListFld(String key, List<T> iniVal,
            SingleField<T> elementChecker) {
        // Builds the list field, then sets its index offset before returning it, so the caller
        // adds an already configured field. addZONE is the only caller, for LEAK_AREA.
        ListFld<T> fld = new ListFld<>(key, iniVal, elementChecker);
        fld.setIndexOffset(0);
        return fld;
    }

    /**
     * Builds the ZONE spec from ID, LEAK_AREA, PERIODIC, XB and a packed XYZ array.
     */
    private static void addZONE() {
        FDSRecordSpec spec = new FDSRecordSpec("ZONE");

        spec.addField(new StringFld("ID", null));
        // LEAK_AREA elements are square metres defaulting to 0.0; the list has a null default.
        spec.addField(newZoneListFld("LEAK_AREA", null,
                new UnitDoubleFld(null, 0.0, SI.METER.pow(2))));
        spec.addField(new BooleanFld("PERIODIC", false));

        spec.addField(getXBField("XB"));
        // XYZ is built with dimensions 3 and 8 of metre values defaulting to 0.0, and is marked
        // setRenderPacked(true).
        spec.addField(new ArrayFld<>("XYZ",
                new UnitDoubleFld(null, 0.0, SI.METER), 3, 8)
                .setRenderPacked(true));

        addSpec(spec);
    }

    /**
     * TAIL is registered with no fields at all.
     */
    private static void addTAIL() {
        addSpec(new FDSRecordSpec("TAIL"));
    }

    /**
     * Reports the eight record types, all of them evacuation-related, that getRecordSpecs(false)
     * leaves out. It works on whole record types only; deprecated field keys such as WIND
     * RAMP_SPEED are not filtered.
     */
    private static boolean isDeprecated(String nameList) {
        // A switch on a String compares by equals, so the case labels must match the record type
        // texts exactly, and a null argument throws NullPointerException.
        switch (nameList) {
            case "EXIT":
            case "EVAC":
            case "PERS":
            case "ENTR":
            case "EVHO":
            case "CORR":
            case "EVSS":
            case "DOOR":
                return true;
            default:
                return false;
        }
    }
}
