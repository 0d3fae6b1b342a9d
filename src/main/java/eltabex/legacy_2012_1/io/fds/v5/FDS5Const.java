/*
 * Defines the FDS5 input vocabulary as string constants, one record-type name plus its parameter
 * keys per group, and builds a table of FDSRecordSpec objects keyed by record type when the class
 * is initialized. The static block calls one private add method per record type. Each of those
 * methods creates a spec named after its type, appends typed field descriptors carrying defaults,
 * value-range checkers and units, and then registers the spec through addSpec into the shared
 * s_recordSpecs map. getRecordSpecs exposes that map, and newRenderRecord wraps a looked-up spec
 * in a fresh FDSRenderRecord. Public helper builders for box, point, colour and transparency
 * fields and for unit arrays give repeated parameters the same shape in every record that uses
 * them.
 */
package eltabex.legacy_2012_1.io.fds.v5;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.io.fds.FDSRenderRecord;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * FDS5Const
 *
 * Constants and record specifications for FDS5 input records.
 */
public class FDS5Const {
    // Normal direction for boundary condition
    //               x      y     z
    // +/- IOR: 1     2     3
    public static final int NORMAL_AUTO = 0;
    /**
     * The magnitude picks the axis (1 = x, 2 = y, 3 = z) and the sign picks the direction, so
     * NORMAL_YNEG = -2 is the negative y side and NORMAL_ZPOS = 3 the positive z side. NORMAL_AUTO
     * is 0, the one value that names no axis. The whole set spans -3 to 3, the same bounds that
     * getIORField passes to IntVR.between for the DEVC and VENT IOR fields.
     */
    public static final int NORMAL_XPOS = 1;
    public static final int NORMAL_XNEG = -1;
    public static final int NORMAL_YPOS = 2;
    public static final int NORMAL_YNEG = -2;
    public static final int NORMAL_ZPOS = 3;
    public static final int NORMAL_ZNEG = -3;

    // BNDF...

    public static final String BNDF = "BNDF";
    /**
     * Keys are scoped to their record, so many groups hold the same text: BNDF_FYI, CORR_FYI,
     * DEVC_FYI and the others all equal "FYI", and every *_ID constant equals "ID". A key has
     * meaning only alongside the record-type string whose spec it is added to. The trailing notes
     * give the data type each parameter takes in the input file.
     */
    public static final String BNDF_FYI = "FYI"; // CHAR
    public static final String BNDF_PART_ID = "PART_ID"; // CHAR
    public static final String BNDF_PROP_ID = "PROP_ID"; // CHAR
    public static final String BNDF_QUANTITY = "QUANTITY"; // CHAR
    public static final String BNDF_SPEC_ID = "SPEC_ID"; // CHAR

    // CORR...

    public static final String CORR = "CORR";
    /**
     * addCORR registers ID first and then FYI, so the FYI field gets the empty-string default from
     * addFYI while ID starts as null.
     */
    public static final String CORR_ID = "ID"; // CHAR
    public static final String CORR_FYI = "FYI"; // CHAR
    /**
     * In addCORR this is an IntFld with a default of 0 and no range checker.
     */
    public static final String CORR_MAX_HUMANS_INSIDE = "MAX_HUMANS_INSIDE"; // INT
    public static final String CORR_TO_NODE = "TO_NODE"; // CHAR
    /**
     * XB, XB1 and XB2 each become a separate six-element metre array through getXBField, so the
     * three boxes share no field objects.
     */
    public static final String CORR_XB = "XB"; // REAL
    public static final String CORR_XB1 = "XB1"; // REAL
    public static final String CORR_XB2 = "XB2"; // REAL
    /**
     * The (0 - 1) bound is only noted here. addCORR registers this key as a plain DoubleFld that
     * defaults to 1.0 and carries no range checker, so an out-of-range value is not rejected by
     * the spec itself.
     */
    public static final String CORR_FAC_SPEED = "FAC_SPEED"; // REAL (0 - 1)
    /**
     * Registered as a UnitDoubleFld in SI.METER with a default of 0.0, so a value given in another
     * length unit carries its unit rather than being a bare number.
     */
    public static final String CORR_EFF_LENGTH = "EFF_LENGTH"; // REAL (m)

    // CTRL...

    public static final String CTRL = "CTRL";
    /**
     * addCTRL stores DELAY in seconds with a 0.0 default, INPUT_ID as a variable-length string
     * list, and SETPOINT as a two-element array. DEVC_SETPOINT, by contrast, is a single double.
     */
    public static final String CTRL_DELAY = "DELAY"; // REAL
    public static final String CTRL_FUNCTION_TYPE = "FUNCTION_TYPE"; // CHAR
    public static final String CTRL_ID = "ID"; // CHAR
    public static final String CTRL_INITIAL_STATE = "INITIAL_STATE"; // LOGICAL
    public static final String CTRL_INPUT_ID = "INPUT_ID"; // CHAR[]
    public static final String CTRL_LATCH = "LATCH"; // LOGICAL
    public static final String CTRL_N = "N"; // INT
    public static final String CTRL_ON_BOUND = "ON_BOUND"; // CHAR
    public static final String CTRL_RAMP_ID = "RAMP_ID"; // CHAR
    public static final String CTRL_SETPOINT = "SETPOINT"; // REAL

    // FunctionType CTRL_FUNCTION_TYPE values...

    public static final String ANY = "ANY";
    /**
     * ANY, ALL, ONLY and AT_LEAST, together with the five constants below, are the texts meant for
     * CTRL_FUNCTION_TYPE. addCTRL registers that key as a StringFld with a null default and
     * attaches no check that a value belongs to this set.
     */
    public static final String ALL = "ALL";
    public static final String ONLY = "ONLY";
    public static final String AT_LEAST = "AT_LEAST";

    /**
     * TIME_DELAY through RESTART continue the CTRL_FUNCTION_TYPE texts. Each constant's value is
     * its own name, so its stored string equals its identifier.
     */
    public static final String TIME_DELAY = "TIME_DELAY";
    public static final String CUSTOM = "CUSTOM";
    public static final String DEADBAND = "DEADBAND";
    public static final String KILL = "KILL";
    public static final String RESTART = "RESTART";

    // ON_BOUND values...
    public static final String LOWER = "LOWER";
    /**
     * LOWER and UPPER are the two CTRL_ON_BOUND texts. addCTRL's default for that field is the
     * literal "LOWER", the same characters as LOWER, so changing LOWER's value would not change
     * the default.
     */
    public static final String UPPER = "UPPER";

    // DEVC...

    public static final String DEVC = "DEVC";
    /**
     * The DEVC keys run in alphabetical order, and addDEVC adds its fields in nearly the same
     * order, with ID placed before INITIAL_STATE and IOR.
     */
    public static final String DEVC_BYPASS_FLOWRATE = "BYPASS_FLOWRATE"; // REAL
    public static final String DEVC_CTRL_ID = "CTRL_ID"; // CHAR
    public static final String DEVC_DELAY = "DELAY"; // REAL
    public static final String DEVC_DEPTH = "DEPTH"; // REAL
    public static final String DEVC_DEVC_ID = "DEVC_ID"; // CHAR
    public static final String DEVC_DUCT_ID = "DUCT_ID"; // CHAR
    public static final String DEVC_FLOWRATE = "FLOWRATE"; // REAL
    public static final String DEVC_FYI = "FYI"; // CHAR
    /**
     * DEVC_IOR is one of the two IOR keys registered through getIORField. It therefore starts as
     * null and is range-checked to -3 ... 3, unlike the DOOR, ENTR, EVSS and EXIT IOR fields.
     */
    public static final String DEVC_IOR = "IOR"; // INT
    public static final String DEVC_ID = "ID"; // CHAR
    public static final String DEVC_INITIAL_STATE = "INITIAL_STATE"; // LOGICAL
    public static final String DEVC_LATCH = "LATCH"; // LOGICAL
    public static final String DEVC_MATL_ID = "MATL_ID"; // CHAR
    /**
     * Registered as a ListFld of strings with no default list, so its length is open.
     */
    public static final String DEVC_NODE_ID = "NODE_ID"; // CHAR[]
    /**
     * addDEVC gives this three-element array the default (0.0, 0.0, -1.0), a unit vector along
     * negative z, and gives each element a default of 0.0.
     */
    public static final String DEVC_ORIENTATION = "ORIENTATION"; // REAL[3]
    public static final String DEVC_PART_ID = "PART_ID"; // CHAR
    public static final String DEVC_PROP_ID = "PROP_ID"; // CHAR
    public static final String DEVC_QUANTITY = "QUANTITY"; // CHAR
    public static final String DEVC_ROTATION = "ROTATION"; // REAL
    /**
     * A single double with a null default. The CTRL record's SETPOINT is, by contrast, a
     * two-element array.
     */
    public static final String DEVC_SETPOINT = "SETPOINT"; // REAL
    public static final String DEVC_SPEC_ID = "SPEC_ID"; // CHAR
    public static final String DEVC_STATISTICS = "STATISTICS"; // CHAR
    public static final String DEVC_SURF_ID = "SURF_ID"; // CHAR
    /**
     * addDEVC registers this as an IntFld with a default of 1 and no range checker.
     */
    public static final String DEVC_TRIP_DIRECTION = "TRIP_DIRECTION"; // INT
    public static final String DEVC_XB = "XB"; // REAL[6]
    public static final String DEVC_XYZ = "XYZ"; // REAL[3]

    // STATISTICS

    public static final String MIN = "MIN";
    /**
     * MIN, MAX and MEAN through TIME_INTEGRAL are the texts meant for DEVC_STATISTICS. Six of them
     * contain a space, for example VOLUME_MEAN is "VOLUME MEAN", so for those constants the stored
     * text differs from the identifier. addDEVC registers STATISTICS as a plain StringFld with a
     * null default and does not check that a value belongs to this set.
     */
    public static final String MAX = "MAX";
    public static final String MEAN = "MEAN";
    public static final String VOLUME_MEAN = "VOLUME MEAN";
    public static final String MASS_MEAN = "MASS MEAN";
    public static final String VOLUME_INTEGRAL = "VOLUME INTEGRAL";
    public static final String AREA_INTEGRAL = "AREA INTEGRAL";
    public static final String SURFACE_INTEGRAL = "SURFACE INTEGRAL";
    public static final String TIME_INTEGRAL = "TIME INTEGRAL";

    // DOOR...

    public static final String DOOR = "DOOR";

    /**
     * DOOR shares its key layout with EXIT: ID, FYI, an XB box, an XYZ point, MESH_ID, IOR,
     * flow-field names, a colour name plus RGB, and open and close times.
     */
    public static final String DOOR_ID = "ID"; // CHAR
    public static final String DOOR_FYI = "FYI"; // CHAR
    public static final String DOOR_XB = "XB"; // REAL[6]
    public static final String DOOR_XYZ = "XYZ"; // REAL[3]
    public static final String DOOR_MESH_ID = "MESH_ID"; // CHAR
    /**
     * The -3 ... 3 note is not enforced. addDOOR uses a plain IntFld that defaults to 0 with no
     * range checker, whereas the DEVC and VENT IOR fields go through getIORField.
     */
    public static final String DOOR_IOR = "IOR"; // INT (-3 ... 3 )
    public static final String DOOR_TO_NODE = "TO_NODE"; // CHAR
    public static final String DOOR_EXIT_SIGN = "EXIT_SIGN"; // LOGICAL
    public static final String DOOR_KEEP_XY = "KEEP_XY"; // LOGICAL
    public static final String DOOR_VENT_FFIELD = "VENT_FFIELD"; // CHAR
    public static final String DOOR_FLOW_FIELD_ID = "FLOW_FIELD_ID"; // CHAR
    public static final String DOOR_COLOR = "COLOR"; // CHAR
    /**
     * getColorField turns this key into a three-element array of RgbFld elements with no default
     * colour.
     */
    public static final String DOOR_RGB = "RGB"; // INT[3](1 - 3)
    /**
     * TIME_OPEN and TIME_CLOSE are registered in SI.SECOND with null defaults, so a record sets
     * them only when they are given.
     */
    public static final String DOOR_TIME_OPEN = "TIME_OPEN"; // REAL
    public static final String DOOR_TIME_CLOSE = "TIME_CLOSE"; // REAL

    // DUMP...

    public static final String DUMP = "DUMP";
    /**
     * Every DT_ key here is registered by addDUMP as a seconds field sharing one range checker.
     * The PLOT3D_ keys become arrays of MAX_NUM_PL3D elements.
     */
    public static final String DUMP_COLUMN_DUMP_LIMIT = "COLUMN_DUMP_LIMIT"; // LOGICAL
    public static final String DUMP_DT_BNDF = "DT_BNDF"; // REAL
    public static final String DUMP_DT_DEVC = "DT_DEVC"; // REAL
    public static final String DUMP_DT_HRR = "DT_HRR"; // REAL
    public static final String DUMP_DT_ISOF = "DT_ISOF"; // REAL
    public static final String DUMP_DT_MASS = "DT_MASS"; // REAL
    public static final String DUMP_DT_PART = "DT_PART"; // REAL
    public static final String DUMP_DT_PL3D = "DT_PL3D"; // REAL
    public static final String DUMP_DT_PROF = "DT_PROF"; // REAL
    public static final String DUMP_DT_RESTART = "DT_RESTART"; // REAL
    public static final String DUMP_DT_SLCF = "DT_SLCF"; // REAL
    public static final String DUMP_FLUSH_FILE_BUFFERS = "FLUSH_FILE_BUFFERS"; // LOGICAL
    public static final String DUMP_MAXIMUM_DROPLETS = "MAXIMUM_DROPLETS"; // INT
    public static final String DUMP_NFRAMES = "NFRAMES"; // INT
    public static final String DUMP_PLOT3D_PART_ID = "PLOT3D_PART_ID"; // CHAR
    /**
     * Unlike the other three PLOT3D_ keys, this one receives a default array built from
     * DEF_PLOT3D_QUANTITIES instead of a fixed length.
     */
    public static final String DUMP_PLOT3D_QUANTITY = "PLOT3D_QUANTITY"; // CHAR []
    public static final String DUMP_PLOT3D_SPEC_ID = "PLOT3D_SPEC_ID"; // CHAR []
    public static final String DUMP_PLOT3D_VELO_INDEX = "PLOT3D_VELO_INDEX"; // INT []
    public static final String DUMP_RENDER_FILE = "RENDER_FILE"; // CHAR
    public static final String DUMP_SMOKE3D = "SMOKE3D"; // LOGICAL
    public static final String DUMP_SMOKE3D_QUANTITY = "SMOKE3D_QUANTITY"; // CHAR
    public static final String DUMP_SMOKE3D_SPEC_ID = "SMOKE3D_SPEC_ID"; // CHAR
    public static final String DUMP_MASS_FILE = "MASS_FILE"; // LOGICAL
    public static final String DUMP_WRITE_XYZ = "WRITE_XYZ"; // LOGICAL

    // FDS5 supports (up to) 5 Plot3D outputs
    // ...needs to be in loaded rec below as default value
    public static final int MAX_NUM_PL3D = 5;

    /**
     * Serves as the default for DUMP_PLOT3D_QUANTITY and holds exactly MAX_NUM_PL3D (5) names.
     * MAX_NUM_PL3D is a compile-time constant and is inlined, but this set is not. Its declaration
     * must stay above the static block, because Java runs static initializers in text order and
     * addDUMP would otherwise read it as null.
     */
    public static final Set<String> DEF_PLOT3D_QUANTITIES =
            Sets.fromArrayLHS(new String[] { "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV" });

    /**
     * ENTR shares ID, FYI, XB, MESH_ID, IOR, PERS_ID, flow-field and avatar-colour keys with EVAC,
     * and adds flow limits and start and stop times.
     */
    public static final String ENTR = "ENTR";
    public static final String ENTR_FYI = "FYI"; // CHAR
    public static final String ENTR_ID = "ID"; // CHAR
    public static final String ENTR_XB = "XB"; // REAL[6]
    public static final String ENTR_MESH_ID = "MESH_ID"; // CHAR
    /**
     * Like DOOR_IOR, this key is registered as a plain IntFld that defaults to 0 and has no range
     * checker.
     */
    public static final String ENTR_IOR = "IOR"; // INT (-3 ... 3 )
    /**
     * addENTR gives MAX_FLOW a unit of "pers" per second, built from a dimensionless unit
     * relabelled "pers".
     */
    public static final String ENTR_MAX_FLOW = "MAX_FLOW"; // REAL
    public static final String ENTR_MAX_HUMANS = "MAX_HUMANS"; // INT
    public static final String ENTR_TIME_START = "TIME_START"; // REAL
    public static final String ENTR_TIME_STOP = "TIME_STOP"; // REAL
    public static final String ENTR_PERS_ID = "PERS_ID"; // CHAR
    public static final String ENTR_FLOW_FIELD_ID = "FLOW_FIELD_ID"; // CHAR
    /**
     * addENTR registers KNOWN_DOOR_NAMES and KNOWN_DOOR_PROBS as two independent lists, one of
     * strings and one of doubles whose element default is 0.0. Nothing in the spec ties their
     * lengths together.
     */
    public static final String ENTR_KNOWN_DOOR_NAMES = "KNOWN_DOOR_NAMES"; // CHAR []
    public static final String ENTR_KNOWN_DOOR_PROBS = "KNOWN_DOOR_PROBS"; // REAL []
    public static final String ENTR_AVATAR_COLOR = "AVATAR_COLOR"; // CHAR
    /**
     * The (0 - 255) range is only noted here. getColorField delegates each element's handling to
     * RgbFld.
     */
    public static final String ENTR_AVATAR_RGB = "AVATAR_RGB"; // INT[3](0 - 255)

    /**
     * EVAC mirrors ENTR's identity, box, person and door-knowledge keys, and adds an initial
     * person count and an ANGLE in degrees.
     */
    public static final String EVAC = "EVAC";
    public static final String EVAC_FYI = "FYI"; // CHAR
    public static final String EVAC_ID = "ID"; // CHAR
    public static final String EVAC_XB = "XB"; // REAL[6](m)
    public static final String EVAC_MESH_ID = "MESH_ID"; // CHAR
    public static final String EVAC_NUMBER_INITIAL_PERSONS = "NUMBER_INITIAL_PERSONS"; // INT
    public static final String EVAC_PERS_ID = "PERS_ID"; // CHAR
    /**
     * Registered with NonSI.DEGREE_ANGLE and a null default, so the angle stays unset unless it is
     * given.
     */
    public static final String EVAC_ANGLE = "ANGLE"; // REAL(deg)
    public static final String EVAC_AVATAR_COLOR = "AVATAR_COLOR"; // CHAR
    public static final String EVAC_AVATAR_RGB = "AVATAR_RGB"; // INT[3]
    public static final String EVAC_FLOW_FIELD_ID = "FLOW_FIELD_ID"; // CHAR
    public static final String EVAC_KNOWN_DOOR_NAMES = "KNOWN_DOOR_NAMES"; // CHAR(30)[]
    public static final String EVAC_KNOWN_DOOR_PROBS = "KNOWN_DOOR_PROBS"; // REAL[]

    /**
     * EVHO carries only ID, FYI, an XB box, MESH_ID, PERS_ID and EVAC_ID.
     */
    public static final String EVHO = "EVHO";
    public static final String EVHO_FYI = "FYI"; // CHAR
    public static final String EVHO_ID = "ID"; // CHAR
    public static final String EVHO_XB = "XB"; // REAL[6]
    public static final String EVHO_MESH_ID = "MESH_ID"; // CHAR
    /**
     * The PERS and EVAC requirements in these notes are not checked by addEVHO. Both keys are
     * plain StringFld fields with null defaults.
     */
    public static final String EVHO_PERS_ID = "PERS_ID"; // CHAR (must exist in PERS)
    public static final String EVHO_EVAC_ID = "EVAC_ID"; // CHAR (if exists in EVAC; existing evac must be done)

    /**
     * EVSS adds heights in metres, three speed factors and an escalator speed in m/s to the usual
     * ID, box, IOR and mesh keys.
     */
    public static final String EVSS = "EVSS"; // escalator ramp
    public static final String EVSS_FYI = "FYI"; // CHAR
    public static final String EVSS_ID = "ID"; // CHAR
    public static final String EVSS_XB = "XB"; // REAL[6] (m)
    /**
     * addEVSS registers IOR as a plain IntFld with a default of 0, so the -3 ... 3 note is not
     * enforced here either.
     */
    public static final String EVSS_IOR = "IOR"; // INT (-3 - 3) (Index of Orientation)
    public static final String EVSS_MESH_ID = "MESH_ID"; // CHAR
    public static final String EVSS_HEIGHT = "HEIGHT"; // REAL(m)
    public static final String EVSS_HEIGHT0 = "HEIGHT0"; // REAL(m)
    /**
     * The three FAC_V0_ factors default to 1.0 as plain doubles, and no range checker backs the
     * (0-1) notes.
     */
    public static final String EVSS_FAC_V0_UP = "FAC_V0_UP"; // REAL (0-1)
    public static final String EVSS_FAC_V0_DOWN = "FAC_V0_DOWN"; // REAL (0-1)
    public static final String EVSS_FAC_V0_HORI = "FAC_V0_HORI"; // REAL (0-1)
    public static final String EVSS_ESC_SPEED = "ESC_SPEED"; // REAL (m/s)

    /**
     * EXIT uses the same layout as DOOR, minus TO_NODE, EXIT_SIGN and KEEP_XY and plus COUNT_ONLY.
     */
    public static final String EXIT = "EXIT";
    public static final String EXIT_FYI = "FYI"; // CHAR
    public static final String EXIT_ID = "ID"; // CHAR
    public static final String EXIT_XB = "XB"; // REAL[6](m)
    public static final String EXIT_MESH_ID = "MESH_ID"; // CHAR
    public static final String EXIT_XYZ = "XYZ"; // REAL[3]
    /**
     * Plain IntFld with a default of 0, as for DOOR.
     */
    public static final String EXIT_IOR = "IOR"; // INT, -3 - 3
    public static final String EXIT_COUNT_ONLY = "COUNT_ONLY"; // LOGICAL
    public static final String EXIT_VENT_FFIELD = "VENT_FFIELD"; // CHAR
    public static final String EXIT_FLOW_FIELD_ID = "FLOW_FIELD_ID"; // CHAR
    public static final String EXIT_COLOR = "COLOR"; // CHAR
    public static final String EXIT_RGB = "RGB"; // INT[3], (1-3)
    public static final String EXIT_TIME_OPEN = "TIME_OPEN"; // REAL
    public static final String EXIT_TIME_CLOSE = "TIME_CLOSE"; // REAL

    /**
     * HEAD holds the job identifier CHID, a TITLE and FYI.
     */
    public static final String HEAD = "HEAD";
    public static final String HEAD_CHID = "CHID"; // CHAR
    public static final String HEAD_FYI = "FYI"; // CHAR
    public static final String HEAD_TITLE = "TITLE"; // CHAR

    /**
     * CHID may be at most 30 characters and TITLE at most 60. addHEAD attaches neither limit to
     * the CHID or TITLE field.
     */
    public static final int MAX_CHID_LENGTH = 30;
    public static final int MAX_TITLE_LENGTH = 60;

    /**
     * The HOLE keys carry no type notes. addHOLE makes COLOR, CTRL_ID, DEVC_ID and MESH_ID
     * strings, RGB a colour triple, XB a metre box, TRANSPARENCY a 0 to 1 double, and EVACUATION a
     * boolean that defaults to false.
     */
    public static final String HOLE = "HOLE";
    public static final String HOLE_COLOR = "COLOR";
    public static final String HOLE_CTRL_ID = "CTRL_ID";
    public static final String HOLE_DEVC_ID = "DEVC_ID";
    public static final String HOLE_FYI = "FYI";
    public static final String HOLE_RGB = "RGB";
    public static final String HOLE_XB = "XB";
    public static final String HOLE_TRANSPARENCY = "TRANSPARENCY";
    public static final String HOLE_EVACUATION = "EVACUATION";
    public static final String HOLE_MESH_ID = "MESH_ID";

    /**
     * HVAC keys cover all of the ducts, nodes, fans, filters and aircoils described by one record
     * type. addHVAC registers every one of them on the single HVAC spec, whatever TYPE_ID a record
     * later carries.
     */
    public static final String HVAC = "HVAC";
    public static final String HVAC_AIRCOIL_ID = "AIRCOIL_ID"; // CHAR
    public static final String HVAC_AMBIENT = "AMBIENT"; // LOGICAL
    public static final String HVAC_AREA = "AREA"; // REAL
    public static final String HVAC_CLEAN_LOSS = "CLEAN_LOSS"; // REAL
    public static final String HVAC_COOLANT_CP = "COOLANT_CP"; // REAL
    public static final String HVAC_COOLANT_MDOT = "COOLANT_MDOT"; // REAL
    public static final String HVAC_COOLANT_TEMPERATURE = "COOLANT_TEMPERATURE"; // REAL
    public static final String HVAC_CTRL_ID = "CTRL_ID"; // CHAR
    public static final String HVAC_DAMPER = "DAMPER"; // LOGICAL
    public static final String HVAC_DEVC_ID = "DEVC_ID"; // CHAR
    /**
     * Registered as a ListFld of strings, with no fixed length and no default list.
     */
    public static final String HVAC_DUCT_ID = "DUCT_ID"; // CHAR[]
    public static final String HVAC_DIAMETER = "DIAMETER"; // REAL
    public static final String HVAC_EFFICIENCY = "EFFICIENCY"; // REAL
    public static final String HVAC_FAN_ID = "FAN_ID"; // CHAR
    public static final String HVAC_FILTER_ID = "FILTER_ID"; // CHAR
    public static final String HVAC_FIXED_Q = "FIXED_Q"; // REAL
    public static final String HVAC_ID = "ID"; // CHAR
    public static final String HVAC_LENGTH = "LENGTH"; // REAL
    /**
     * LOADING is a list of kilogram values and LOADING_MULTIPLIER a list of dimensionless values.
     * Both have null defaults.
     */
    public static final String HVAC_LOADING = "LOADING"; // REAL[]
    public static final String HVAC_LOADING_MULTIPLIER = "LOADING_MULTIPLIER"; // REAL[]
    /**
     * Registered as a two-dimensional array shaped by HVAC_LOSS_DIMENSIONS and rendered packed,
     * not as the flat list the REAL[] note suggests.
     */
    public static final String HVAC_LOSS = "LOSS"; // REAL[]
    public static final String HVAC_MAX_FLOW = "MAX_FLOW"; // REAL
    public static final String HVAC_MAX_PRESSURE = "MAX_PRESSURE"; // REAL
    public static final String HVAC_NODE_ID = "NODE_ID"; // CHAR[]
    public static final String HVAC_RAMP_ID = "RAMP_ID"; // CHAR
    public static final String HVAC_REVERSE = "REVERSE"; // LOGICAL
    public static final String HVAC_ROUGHNESS = "ROUGHNESS"; // REAL
    public static final String HVAC_SPEC_ID = "SPEC_ID"; // CHAR[]
    public static final String HVAC_TAU_FAN = "TAU_FAN"; // REAL
    public static final String HVAC_TAU_VF = "TAU_VF"; // REAL
    public static final String HVAC_TYPE_ID = "TYPE_ID"; // CHAR
    public static final String HVAC_VENT_ID = "VENT_ID"; // CHAR
    public static final String HVAC_VOLUME_FLOW = "VOLUME_FLOW"; // REAL
    public static final String HVAC_XYZ = "XYZ"; // REAL[]

    /**
     * These five texts are meant for HVAC_TYPE_ID. addHVAC gives that field a null default and no
     * membership check.
     */
    public static final String HVAC_TYPE_DUCT = "DUCT";
    public static final String HVAC_TYPE_NODE = "NODE";
    public static final String HVAC_TYPE_FAN = "FAN";
    public static final String HVAC_TYPE_FILTER = "FILTER";
    public static final String HVAC_TYPE_AIRCOIL = "AIRCOIL";

    /**
     * The dimension list for the HVAC LOSS array: two dimensions of 20 each, so the field
     * describes 20 × 20 = 400 dimensionless cells.
     */
    public static final int[] HVAC_LOSS_DIMENSIONS = { 20, 20 };

    /**
     * INIT fields pair an XB region with a density, temperature and mass fractions, plus
     * droplet-insertion settings.
     */
    public static final String INIT = "INIT";
    public static final String INIT_DENSITY = "DENSITY"; // REAL
    public static final String INIT_DT_INSERT = "DT_INSERT"; // REAL
    /**
     * Registered as a list of dimensionless values labelled "kg/kg", so the label survives even
     * though the unit has no dimension.
     */
    public static final String INIT_MASS_FRACTION = "MASS_FRACTION"; // REAL[]
    public static final String INIT_MASS_PER_TIME = "MASS_PER_TIME"; // REAL
    public static final String INIT_MASS_PER_VOLUME = "MASS_PER_VOLUME"; // REAL
    public static final String INIT_MULT_ID = "MULT_ID"; // CHAR
    public static final String INIT_NUMBER_INITIAL_DROPLETS = "NUMBER_INITIAL_DROPLETS"; // INT
    public static final String INIT_PART_ID = "PART_ID"; // CHAR
    public static final String INIT_TEMPERATURE = "TEMPERATURE"; // REAL
    /**
     * Like every other XB key, this one goes through getXBField and becomes a six-element metre
     * array.
     */
    public static final String INIT_XB = "XB"; // REAL[6](m)

    /**
     * ISOF has QUANTITY, SPEC_ID, a list of VALUE levels and a VELO_INDEX integer that defaults to
     * 0.
     */
    public static final String ISOF = "ISOF";
    public static final String ISOF_FYI = "FYI"; // CHAR
    public static final String ISOF_QUANTITY = "QUANTITY"; // CHAR
    public static final String ISOF_SPEC_ID = "SPEC_ID"; // CHAR
    public static final String ISOF_VALUE = "VALUE"; // REAL[]
    public static final String ISOF_VELO_INDEX = "VELO_INDEX"; // INT

    /**
     * Most MATL keys whose notes say REAL[] become ListFld fields in addMATL, so their lengths are
     * open. EMISSIVITY, DENSITY and the other scalars remain single values.
     */
    public static final String MATL = "MATL";
    public static final String MATL_A = "A"; // REAL[]( 1 / s )
    public static final String MATL_ABSORPTION_COEFFICIENT = "ABSORPTION_COEFFICIENT"; // REAL ( 1 / m )
    public static final String MATL_BOILING_TEMPERATURE = "BOILING_TEMPERATURE"; // REAL (degrees C)
    public static final String MATL_CONDUCTIVITY = "CONDUCTIVITY"; // REAL( W / (m deg C) )
    public static final String MATL_CONDUCTIVITY_RAMP = "CONDUCTIVITY_RAMP"; // CHAR
    public static final String MATL_DENSITY = "DENSITY"; // REAL( kg / m3 )
    public static final String MATL_E = "E"; // REAL[] ( kJ / kmole )
    public static final String MATL_EMISSIVITY = "EMISSIVITY"; // REAL ( >= 0 and <= 1.0 )
    public static final String MATL_FYI = "FYI"; // CHAR
    public static final String MATL_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION"; // REAL( kJ / kg )
    public static final String MATL_HEAT_OF_REACTION = "HEAT_OF_REACTION"; // REAL[]( kJ / kg )
    public static final String MATL_HEATING_RATE = "HEATING_RATE"; // REAL[]( deg C / min )
    public static final String MATL_ID = "ID"; // CHAR
    public static final String MATL_INITIAL_VAPOR_FLUX = "INITIAL_VAPOR_FLUX"; // REAL ( kg / s*m^2 ) ( >=0 )
    /**
     * Registered as a list of Celsius values whose element default is 80.0, even though its note
     * names two quantities.
     */
    public static final String MATL_PYROLYSIS_RANGE = "PYROLYSIS_RANGE";// ( TS, TR : deg C )
    public static final String MATL_N_REACTIONS = "N_REACTIONS"; // INT
    public static final String MATL_N_S = "N_S"; // REAL[]
    public static final String MATL_N_T = "N_T"; // REAL[]
    public static final String MATL_NU_FUEL = "NU_FUEL"; // REAL[]
    public static final String MATL_NU_RESIDUE = "NU_RESIDUE"; // REAL[]
    public static final String MATL_NU_WATER = "NU_WATER"; // REAL[]
    public static final String MATL_RESIDUE = "RESIDUE"; // CHAR[]
    public static final String MATL_REFERENCE_TEMPERATURE = "REFERENCE_TEMPERATURE"; // REAL[]
    public static final String MATL_SPECIFIC_HEAT = "SPECIFIC_HEAT"; // REAL( kJ / ( kg K ) )
    public static final String MATL_SPECIFIC_HEAT_RAMP = "SPECIFIC_HEAT_RAMP"; // CHAR
    /**
     * The element default of -273.15 degrees Celsius is 0 kelvin.
     */
    public static final String MATL_THRESHOLD_TEMPERATURE = "THRESHOLD_TEMPERATURE"; // REAL[]

    /**
     * addSURF uses this as the 20 × 20 shape of the MATL_ID and MATL_MASS_FRACTION arrays. Its
     * first entry (20) is also the length of the one-dimensional THICKNESS array. It sits among
     * the MATL keys, but only addSURF reads it.
     */
    public static final int[] SURF_LAYER_DIMENSIONS = { 20, 20 };

    /**
     * MESH fields describe the grid (IJK), its extent (XB), its display colour and transparency,
     * and the evacuation flags added at the end.
     */
    public static final String MESH = "MESH";
    public static final String MESH_COLOR = "COLOR";
    /**
     * MESH_CYLINDRICAL and SURFGEOM_CYL hold the same text, "CYLINDRICAL", but one is a boolean
     * key on MESH and the other a value for SURF GEOMETRY.
     */
    public static final String MESH_CYLINDRICAL = "CYLINDRICAL";
    public static final String MESH_FYI = "FYI";
    public static final String MESH_IJK = "IJK";
    public static final String MESH_ID = "ID";
    public static final String MESH_MULT_ID = "MULT_ID";
    public static final String MESH_RGB = "RGB";
    public static final String MESH_SYNCHRONIZE = "SYNCHRONIZE";
    public static final String MESH_TRANSPARENCY = "TRANSPARENCY";
    public static final String MESH_XB = "XB";
    public static final String MESH_EVACUATION = "EVACUATION";
    public static final String MESH_EVAC_HUMANS = "EVAC_HUMANS";
    public static final String MESH_EVAC_Z_OFFSET = "EVAC_Z_OFFSET";

    /**
     * addMISC registers the scalar reals first, then the logicals, then the array fields and the
     * remaining keys. The order of fields in the spec therefore does not follow the order of these
     * constants.
     */
    public static final String MISC = "MISC";
    public static final String MISC_ASSUMED_GAS_TEMPERATURE = "ASSUMED_GAS_TEMPERATURE"; // REAL (degrees C)
    public static final String MISC_BACKGROUND_SPECIES = "BACKGROUND_SPECIES"; // CHAR
    public static final String MISC_BAROCLINIC = "BAROCLINIC"; // LOGICAL
    public static final String MISC_H_EDDY = "H_EDDY"; // LOGICAL
    public static final String MISC_BNDF_DEFAULT = "BNDF_DEFAULT"; // LOGICAL
    public static final String MISC_CFL_MAX = "CFL_MAX"; // REAL ( > 0 )
    public static final String MISC_CFL_MIN = "CFL_MIN"; // REAL ( > 0 )
    public static final String MISC_CO_PRODUCTION = "CO_PRODUCTION"; // LOGICAL
    public static final String MISC_CONDUCTIVITY = "CONDUCTIVITY"; // REAL( W / (m deg C) )
    /**
     * The 0 to 0.25 note is not backed by a checker. addMISC adds CSMAG as a plain DoubleFld that
     * defaults to 0.2.
     */
    public static final String MISC_CSMAG = "CSMAG"; // REAL ( 0 <= x <= 0.25 )
    public static final String MISC_DNS = "DNS"; // LOGICAL
    public static final String MISC_FYI = "FYI"; // CHAR
    public static final String MISC_GROUND_LEVEL = "GROUND_LEVEL"; // REAL
    public static final String MISC_GVEC = "GVEC"; // REAL[3] (m / s^2)
    public static final String MISC_H_FIXED = "H_FIXED"; // REAL
    public static final String MISC_HUMIDITY = "HUMIDITY"; // REAL (0-100)
    public static final String MISC_ISOTHERMAL = "ISOTHERMAL"; // LOGICAL
    public static final String MISC_LAPSE_RATE = "LAPSE_RATE"; // REAL
    public static final String MISC_MW = "MW"; // REAL
    public static final String MISC_NOISE = "NOISE"; // LOGICAL
    /**
     * Defaults to 101325.0 Pa, one standard atmosphere, and is range-checked with
     * DoubleVR.above(0.0, true).
     */
    public static final String MISC_P_INF = "P_INF"; // REAL (Pa)
    public static final String MISC_POROUS_FLOOR = "POROUS_FLOOR"; // LOGICAL
    public static final String MISC_ALLOW_UNDERSIDE_DROPLETS = "ALLOW_UNDERSIDE_DROPLETS"; // LOGICAL
    public static final String MISC_PR = "PR"; // REAL ( > 0)
    public static final String MISC_RADIATION = "RADIATION"; // LOGICAL
    public static final String MISC_RAMP_GX = "RAMP_GX"; // CHAR
    public static final String MISC_RAMP_GY = "RAMP_GY"; // CHAR
    public static final String MISC_RAMP_GZ = "RAMP_GZ"; // CHAR
    public static final String MISC_RESTART = "RESTART"; // LOGICAL
    public static final String MISC_RESTART_CHID = "RESTART_CHID"; // CHAR
    public static final String MISC_SC = "SC"; // REAL
    public static final String MISC_C_FORCED = "C_FORCED"; // REAL( > 0 )
    public static final String MISC_C_HORIZONTAL = "C_HORIZONTAL"; // REAL( > 0 )
    public static final String MISC_C_VERTICAL = "C_VERTICAL"; // REAL( > 0 )
    public static final String MISC_SOLID_PHASE_ONLY = "SOLID_PHASE_ONLY"; // LOGICAL
    public static final String MISC_SUPPRESSION = "SUPPRESSION"; // LOGICAL
    public static final String MISC_SURF_DEFAULT = "SURF_DEFAULT"; // CHAR
    public static final String MISC_TEXTURE_ORIGIN = "TEXTURE_ORIGIN"; // REAL[3]
    public static final String MISC_THICKEN_OBSTRUCTIONS = "THICKEN_OBSTRUCTIONS"; // LOGICAL
    /**
     * Registered in SI.CELSIUS with a default of 20.0. MISC_ASSUMED_GAS_TEMPERATURE, although also
     * noted in degrees C, is a bare double with no unit.
     */
    public static final String MISC_TMPA = "TMPA"; // REAL (degrees C)
    public static final String MISC_U0 = "U0"; // REAL
    public static final String MISC_V0 = "V0"; // REAL
    public static final String MISC_W0 = "W0"; // REAL
    public static final String MISC_VNMAX = "VN_MAX"; // REAL ( > 0 )
    public static final String MISC_VNMIN = "VN_MIN"; // REAL ( > 0 )

    /**
     * MULT has a DXB box, six DX/DY/DZ steps, and I/J/K/N lower and upper counts that all default
     * to 0.
     */
    public static final String MULT = "MULT";
    public static final String MULT_DXB = "DXB"; // REAL[6]
    public static final String MULT_DX = "DX"; // REAL
    public static final String MULT_DY = "DY"; // REAL
    public static final String MULT_DZ = "DZ"; // REAL
    public static final String MULT_DX0 = "DX0"; // REAL
    public static final String MULT_DY0 = "DY0"; // REAL
    public static final String MULT_DZ0 = "DZ0"; // REAL
    public static final String MULT_ID = "ID"; // CHAR
    public static final String MULT_I_LOWER = "I_LOWER"; // INT
    public static final String MULT_I_UPPER = "I_UPPER"; // INT
    public static final String MULT_J_LOWER = "J_LOWER"; // INT
    public static final String MULT_J_UPPER = "J_UPPER"; // INT
    public static final String MULT_K_LOWER = "K_LOWER"; // INT
    public static final String MULT_K_UPPER = "K_UPPER"; // INT
    public static final String MULT_N_LOWER = "N_LOWER"; // INT
    public static final String MULT_N_UPPER = "N_UPPER"; // INT

    /**
     * These keys are declared apart from the other MISC keys but are registered by addMISC.
     * MISC_EVAC_TIME_ITERATIONS and MISC_EVAC_PRESSURE_ITERATIONS hold "TIME_ITERATIONS" and
     * "PRESSURE_ITERATIONS", without the EVAC in their constant names.
     */
    public static final String MISC_EVAC_SURF_DEFAULT = "EVAC_SURF_DEFAULT";
    public static final String MISC_EVACUATION_MC_MODE = "EVACUATION_MC_MODE";
    public static final String MISC_EVAC_TIME_ITERATIONS = "TIME_ITERATIONS";
    public static final String MISC_EVAC_PRESSURE_ITERATIONS = "PRESSURE_ITERATIONS";

    /**
     * OBST fields cover geometry (XB), surfaces (SURF_ID, SURF_IDS, SURF_ID6), boundary-file
     * flags, appearance and control links.
     */
    public static final String OBST = "OBST";
    public static final String OBST_ALLOW_VENT = "ALLOW_VENT"; // LOGICAL
    /**
     * Stored as seven booleans, one per index from -3 to 3. addOBST sets an index offset of -3 on
     * this field so the slots line up with that range.
     */
    public static final String OBST_BNDF_FACE = "BNDF_FACE"; // LOGICAL[7] (-3 ... 3)
    public static final String OBST_BNDF_OBST = "BNDF_OBST"; // LOGICAL
    public static final String OBST_BULK_DENSITY = "BULK_DENSITY"; // REAL
    public static final String OBST_COLOR = "COLOR"; // CHAR
    public static final String OBST_CTRL_ID = "CTRL_ID"; // CHAR
    public static final String OBST_DEVC_ID = "DEVC_ID"; // CHAR
    public static final String OBST_FYI = "FYI"; // CHAR
    public static final String OBST_MULT_ID = "MULT_ID"; // CHAR
    public static final String OBST_OUTLINE = "OUTLINE"; // LOGICAL
    public static final String OBST_PERMIT_HOLE = "PERMIT_HOLE"; // LOGICAL
    public static final String OBST_REMOVABLE = "REMOVABLE"; // LOGICAL
    /**
     * Despite the INT note, getColorField registers this key as a three-element RGB array.
     */
    public static final String OBST_RGB = "RGB"; // INT
    public static final String OBST_SAWTOOTH = "SAWTOOTH"; // LOGICAL
    public static final String OBST_SURF_ID = "SURF_ID"; // CHAR
    /**
     * SURF_IDS is a three-element string array and SURF_ID6 a six-element one, both with null
     * element defaults.
     */
    public static final String OBST_SURF_IDS = "SURF_IDS"; // CHAR[3]
    public static final String OBST_SURF_ID6 = "SURF_ID6"; // CHAR[6]
    public static final String OBST_THICKEN = "THICKEN"; // LOGICAL
    public static final String OBST_TEXTURE_ORIGIN = "TEXTURE_ORIGIN"; // REAL[3]
    public static final String OBST_TRANSPARENCY = "TRANSPARENCY"; // REAL
    public static final String OBST_XB = "XB"; // REAL[6]

    /**
     * OBST_EVACUATION and OBST_MESH_ID are registered last in addOBST, after XB. EVACUATION
     * defaults to false and MESH_ID to null.
     */
    public static final String OBST_EVACUATION = "EVACUATION";
    public static final String OBST_MESH_ID = "MESH_ID";

    /**
     * addPART attaches range checkers to AGE, DENSITY, DIAMETER, DROPLETS_PER_SECOND, DT_INSERT,
     * MASS_PER_VOLUME and NUMBER_INITIAL_DROPLETS, and leaves the other PART keys unchecked.
     */
    public static final String PART = "PART";
    public static final String PART_AGE = "AGE"; // REAL
    public static final String PART_COLOR = "COLOR"; // CHAR
    public static final String PART_CTRL_ID = "CTRL_ID"; // CHAR
    public static final String PART_DENSITY = "DENSITY"; // REAL
    public static final String PART_DEVC_ID = "DEVC_ID"; // CHAR
    /**
     * Registered in micrometres, not metres: a default of 500.0 is 0.5 mm.
     */
    public static final String PART_DIAMETER = "DIAMETER"; // REAL
    public static final String PART_DROPLETS_PER_SECOND = "DROPLETS_PER_SECOND"; // INT
    public static final String PART_DT_INSERT = "DT_INSERT"; // REAL
    public static final String PART_EVAPORATE = "EVAPORATE"; // LOGICAL
    public static final String PART_FUEL = "FUEL"; // LOGICAL
    public static final String PART_FYI = "FYI"; // CHAR
    public static final String PART_GAMMA_D = "GAMMA_D"; // REAL
    public static final String PART_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION"; // REAL
    public static final String PART_HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION"; // REAL
    public static final String PART_HORIZONTAL_VELOCITY = "HORIZONTAL_VELOCITY"; // REAL
    public static final String PART_ID = "ID"; // CHAR
    public static final String PART_INITIAL_TEMPERATURE = "INITIAL_TEMPERATURE"; // REAL
    public static final String PART_MASSLESS = "MASSLESS"; // LOGICAL
    public static final String PART_MASS_PER_VOLUME = "MASS_PER_VOLUME"; // REAL
    public static final String PART_MELTING_TEMPERATURE = "MELTING_TEMPERATURE"; // REAL
    public static final String PART_MAXIMUM_DIAMETER = "MAXIMUM_DIAMETER"; // REAL
    public static final String PART_MINIMUM_DIAMETER = "MINIMUM_DIAMETER"; // REAL
    public static final String PART_MONODISPERSE = "MONODISPERSE"; // LOGICAL
    public static final String PART_NUMBER_INITIAL_DROPLETS = "NUMBER_INITIAL_DROPLETS"; // INT
    public static final String PART_QUANTITIES = "QUANTITIES"; // CHAR[]
    public static final String PART_RGB = "RGB"; // INT[3]
    public static final String PART_SAMPLING_FACTOR = "SAMPLING_FACTOR"; // INT
    public static final String PART_SIGMA_D = "SIGMA_D"; // REAL
    public static final String PART_SPEC_ID = "SPEC_ID"; // CHAR
    public static final String PART_SPECIFIC_HEAT = "SPECIFIC_HEAT"; // REAL
    public static final String PART_STATIC = "STATIC"; // LOGICAL
    public static final String PART_VAPORIZATION_TEMPERATURE = "VAPORIZATION_TEMPERATURE"; // REAL
    public static final String PART_VERTICAL_VELOCITY = "VERTICAL_VELOCITY"; // REAL
    public static final String PART_XB = "XB"; // REAL(m)
    public static final String PART_WATER = "WATER"; // LOGICAL

    /**
     * The PERS keys come in six-key groups for the detection, pre-evacuation, diameter, velocity
     * and TAU distributions: a DIST integer, MEAN, PARA, PARA2, LOW and HIGH. addPERS registers
     * each group as DIST, MEAN, LOW, HIGH, PARA, PARA2.
     */
    public static final String PERS = "PERS";
    public static final String PERS_ID = "ID"; // CHAR
    public static final String PERS_FYI = "FYI"; // CHAR
    public static final String PERS_DEFAULT_PROPERTIES = "DEFAULT_PROPERTIES"; // CHAR
    public static final String PERS_DET_EVAC_DIST = "DET_EVAC_DIST"; // INT
    public static final String PERS_DET_MEAN = "DET_MEAN"; // REAL(sec)
    public static final String PERS_DET_PARA = "DET_PARA"; // REAL
    public static final String PERS_DET_PARA2 = "DET_PARA2"; // REAL
    public static final String PERS_DET_LOW = "DET_LOW"; // REAL(sec)
    public static final String PERS_DET_HIGH = "DET_HIGH"; // REAL(sec)
    public static final String PERS_PRE_EVAC_DIST = "PRE_EVAC_DIST"; // INT
    public static final String PERS_PRE_MEAN = "PRE_MEAN"; // REAL(sec)
    public static final String PERS_PRE_PARA = "PRE_PARA"; // REAL
    public static final String PERS_PRE_PARA2 = "PRE_PARA2"; // REAL
    public static final String PERS_PRE_LOW = "PRE_LOW"; // REAL(sec)
    public static final String PERS_PRE_HIGH = "PRE_HIGH"; // REAL(sec)
    public static final String PERS_DIAMETER_DIST = "DIAMETER_DIST"; // INT
    public static final String PERS_DIA_MEAN = "DIA_MEAN"; // REAL(m)
    public static final String PERS_DIA_PARA = "DIA_PARA"; // REAL
    public static final String PERS_DIA_PARA2 = "DIA_PARA2"; // REAL
    public static final String PERS_DIA_LOW = "DIA_LOW"; // REAL(m)
    public static final String PERS_DIA_HIGH = "DIA_HIGH"; // REAL(m)
    public static final String PERS_VELOCITY_DIST = "VELOCITY_DIST"; // INT
    public static final String PERS_VEL_MEAN = "VEL_MEAN"; // REAL (m/s)
    public static final String PERS_VEL_PARA = "VEL_PARA"; // REAL
    public static final String PERS_VEL_PARA2 = "VEL_PARA2"; // REAL
    public static final String PERS_VEL_LOW = "VEL_LOW"; // REAL (m/s)
    public static final String PERS_VEL_HIGH = "VEL_HIGH"; // REAL (m/s)
    public static final String PERS_TAU_EVAC_DIST = "TAU_EVAC_DIST"; // INT
    public static final String PERS_TAU_MEAN = "TAU_MEAN"; // REAL(sec)
    public static final String PERS_TAU_PARA = "TAU_PARA"; // REAL
    public static final String PERS_TAU_PARA2 = "TAU_PARA2"; // REAL
    public static final String PERS_TAU_LOW = "TAU_LOW"; // REAL(sec)
    public static final String PERS_TAU_HIGH = "TAU_HIGH"; // REAL(sec)
    public static final String PERS_FCONST_A = "FCONST_A"; // REAL (N = kg * m/s^2)
    public static final String PERS_FCONST_B = "FCONST_B"; // REAL(m)
    /**
     * Noted in metres, but addPERS registers it as a bare double with no unit.
     */
    public static final String PERS_L_NON_SP = "L_NON_SP"; // REAL (m)
    public static final String PERS_C_YOUNG = "C_YOUNG"; // REAL (N)
    public static final String PERS_KAPPA = "KAPPA"; // REAL (N)
    public static final String PERS_D_TORSO_MEAN = "D_TORSO_MEAN"; // REAL (m)
    public static final String PERS_D_SHOULDER_MEAN = "D_SHOULDER_MEAN"; // REAL (m)
    public static final String PERS_TAU_ROT = "TAU_ROT"; // REAL (sec)
    public static final String PERS_M_INERTIA = "M_INERTIA"; // REAL (kg*m^2)
    public static final String PERS_FAC_A_WALL = "FAC_A_WALL"; // REAL
    public static final String PERS_FAC_B_WALL = "FAC_B_WALL"; // REAL
    public static final String PERS_LAMBDA_WALL = "LAMBDA_WALL"; // REAL
    public static final String PERS_FC_DAMPING = "FC_DAMPING"; // REAL (kg/s)
    public static final String PERS_V_ANGULAR = "V_ANGULAR"; // REAL (m/s)
    /**
     * NOISEME, NOISETH and NOISECM are bare doubles in addPERS, so the dB notes carry no unit in
     * the spec.
     */
    public static final String PERS_NOISEME = "NOISEME"; // REAL (dB)
    public static final String PERS_NOISETH = "NOISETH"; // REAL (dB)
    public static final String PERS_NOISECM = "NOISECM"; // REAL
    public static final String PERS_HUMAN_SMOKE_HEIGHT = "HUMAN_SMOKE_HEIGHT"; // REAL (m)
    public static final String PERS_TDET_SMOKE_DENS = "TDET_SMOKE_DENS"; // REAL
    public static final String PERS_FED_DOOR_CRIT = "FED_DOOR_CRIT"; // REAL
    public static final String PERS_SMOKE_MIN_SPEED = "SMOKE_MIN_SPEED"; // REAL
    public static final String PERS_DENS_INIT = "DENS_INIT"; // REAL
    public static final String PERS_EVAC_DT_MAX = "EVAC_DT_MAX"; // REAL
    public static final String PERS_EVAC_DT_MIN = "EVAC_DT_MIN"; // REAL
    public static final String PERS_NOT_RANDOM = "NOT_RANDOM"; // LOGICAL
    public static final String PERS_COLOR_METHOD = "COLOR_METHOD"; // INT
    /**
     * The avatar and dead-agent colours each have a name key and an RGB key. addPERS gives both
     * dead-agent keys defaults but gives only the avatar name one.
     */
    public static final String PERS_AVATAR_COLOR = "AVATAR_COLOR"; // CHAR
    public static final String PERS_AVATAR_RGB = "AVATAR_RGB"; // INT[3]
    public static final String PERS_DEAD_COLOR = "DEAD_COLOR"; // CHAR
    public static final String PERS_DEAD_RGB = "DEAD_RGB"; // INT[3]
    public static final String PERS_OUTPUT_SPEED = "OUTPUT_SPEED"; // LOGICAL
    public static final String PERS_OUTPUT_FED = "OUTPUT_FED"; // LOGICAL
    public static final String PERS_OUTPUT_CONTACT_FORCE = "OUTPUT_CONTACT_FORCE"; // LOGICAL
    public static final String PERS_OUTPUT_TOTAL_FORCE = "OUTPUT_TOTAL_FORCE"; // LOGICAL

    /**
     * PROF holds FYI, IOR, ID, QUANTITY and an XYZ point.
     */
    public static final String PROF = "PROF";
    public static final String PROF_FYI = "FYI"; // CHAR
    /**
     * addPROF registers IOR as a plain IntFld with a null default and no range checker, unlike the
     * getIORField fields.
     */
    public static final String PROF_IOR = "IOR"; // INT
    public static final String PROF_ID = "ID"; // CHAR
    public static final String PROF_QUANTITY = "QUANTITY"; // CHAR
    public static final String PROF_XYZ = "XYZ"; // REAL[3](m)

    /**
     * PROP collects sprinkler, detector, thermocouple and cable parameters on one record type.
     * Most have numeric defaults, and the cable dimensions have above-zero checkers.
     */
    public static final String PROP = "PROP";
    public static final String PROP_ACTIVATION_TEMPERATURE = "ACTIVATION_TEMPERATURE"; // REAL
    public static final String PROP_ACTIVATION_OBSCURATION = "ACTIVATION_OBSCURATION"; // REAL
    public static final String PROP_ALPHA_C = "ALPHA_C"; // REAL
    public static final String PROP_ALPHA_E = "ALPHA_E"; // REAL
    public static final String PROP_BETA_C = "BETA_C"; // REAL
    public static final String PROP_BETA_E = "BETA_E"; // REAL
    public static final String PROP_BEAD_DENSITY = "BEAD_DENSITY"; // REAL
    public static final String PROP_BEAD_DIAMETER = "BEAD_DIAMETER"; // REAL
    public static final String PROP_BEAD_EMISSIVITY = "BEAD_EMISSIVITY"; // REAL
    public static final String PROP_BEAD_SPECIFIC_HEAT = "BEAD_SPECIFIC_HEAT"; // REAL
    public static final String PROP_C_FACTOR = "C_FACTOR"; // REAL
    public static final String PROP_CABLE_DIAMETER = "CABLE_DIAMETER"; // REAL
    public static final String PROP_CABLE_FAILURE_TEMPERATURE = "CABLE_FAILURE_TEMPERATURE"; // REAL
    public static final String PROP_CABLE_JACKET_THICKNESS = "CABLE_JACKET_THICKNESS"; // REAL
    public static final String PROP_CABLE_MASS_PER_LENGTH = "CABLE_MASS_PER_LENGTH"; // REAL
    public static final String PROP_CHARACTERISTIC_VELOCITY = "CHARACTERISTIC_VELOCITY"; // REAL
    public static final String PROP_DROPLET_VELOCITY = "DROPLET_VELOCITY"; // REAL
    public static final String PROP_DT_INSERT = "DT_INSERT"; // REAL
    public static final String PROP_ORIFICE_DIAMETER = "ORIFICE_DIAMETER"; // REAL
    public static final String PROP_FLOW_RATE = "FLOW_RATE"; // REAL
    public static final String PROP_FLOW_RAMP = "FLOW_RAMP"; // CHAR
    public static final String PROP_FLOW_TAU = "FLOW_TAU"; // REAL
    public static final String PROP_GAUGE_TEMPERATURE = "GAUGE_TEMPERATURE"; // REAL
    public static final String PROP_ID = "ID"; // CHAR
    public static final String PROP_INITIAL_TEMPERATURE = "INITIAL_TEMPERATURE"; // REAL
    public static final String PROP_K_FACTOR = "K_FACTOR"; // REAL
    public static final String PROP_LENGTH = "LENGTH"; // REAL
    public static final String PROP_OFFSET = "OFFSET"; // REAL
    public static final String PROP_OPERATING_PRESSURE = "OPERATING_PRESSURE"; // REAL
    public static final String PROP_PART_ID = "PART_ID"; // CHAR
    public static final String PROP_PRESSURE_RAMP = "PRESSURE_RAMP"; // CHAR
    public static final String PROP_QUANTITY = "QUANTITY"; // CHAR
    public static final String PROP_RTI = "RTI"; // REAL
    public static final String PROP_SPEC_ID = "SPEC_ID"; // CHAR
    /**
     * Two values, registered with the default pair 60 and 75 degrees, so the array length comes
     * from that default.
     */
    public static final String PROP_SPRAY_ANGLE = "SPRAY_ANGLE"; // REAL[2]
    public static final String PROP_SPRAY_PATTERN_TABLE = "SPRAY_PATTERN_TABLE"; // CHAR
    public static final String PROP_SMOKEVIEW_ID = "SMOKEVIEW_ID"; // CHAR
    public static final String PROP_DROPLETS_PER_SECOND = "DROPLETS_PER_SECOND"; // INT

    /**
     * RADI has angle and time-step integers with lower bounds, absorption and path-length values,
     * a radiative fraction limited to 0 to 1, and two model flags.
     */
    public static final String RADI = "RADI";
    public static final String RADI_ANGLE_INCREMENT = "ANGLE_INCREMENT"; // INT
    public static final String RADI_CH4_BANDS = "CH4_BANDS"; // LOGICAL
    public static final String RADI_KAPPA0 = "KAPPA0"; // REAL
    public static final String RADI_NMIEANG = "NMIEANG"; // INT
    public static final String RADI_NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES"; // INT
    public static final String RADI_PATH_LENGTH = "PATH_LENGTH"; // REAL
    public static final String RADI_RADIATIVE_FRACTION = "RADIATIVE_FRACTION"; // REAL
    public static final String RADI_RADTMP = "RADTMP"; // REAL
    public static final String RADI_TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT"; // INT
    public static final String RADI_WIDE_BAND_MODEL = "WIDE_BAND_MODEL"; // LOGICAL

    /**
     * RAMP registers T, F and X as scalar doubles with null defaults. A single RAMP record
     * therefore carries one value of each, alongside ID, FYI and DEVC_ID.
     */
    public static final String RAMP = "RAMP";
    public static final String RAMP_DEVC_ID = "DEVC_ID"; // CHAR
    public static final String RAMP_F = "F"; // REAL
    public static final String RAMP_FYI = "FYI"; // CHAR
    public static final String RAMP_ID = "ID"; // CHAR
    public static final String RAMP_T = "T"; // REAL
    public static final String RAMP_X = "X"; // REAL

    /**
     * addREAC shares one countVR checker among C, H, N, O and OTHER, and one fractionVR checker
     * among the yield and mass-fraction keys.
     */
    public static final String REAC = "REAC";
    public static final String REAC_BOF = "BOF"; // Real ( (cm)^3 / (mole*s ) )
    public static final String REAC_C = "C"; // REAL ( > 0 )
    /**
     * The 0.05 to 2 note is not enforced. addREAC adds C_EDC as a plain double that defaults to
     * 0.1.
     */
    public static final String REAC_C_EDC = "C_EDC"; // REAL ( 0.05 <= x <= 2 )
    public static final String REAC_CO_YIELD = "CO_YIELD"; // REAL (0 <= x <= 1)
    public static final String REAC_CRITICAL_FLAME_TEMPERATURE = "CRITICAL_FLAME_TEMPERATURE"; // REAL
    public static final String REAC_E = "E";
    public static final String REAC_EDDY_DISSIPATION = "EDDY_DISSIPATION"; // Logical
    /**
     * Defaults to 13100.0 kJ/kg in addREAC.
     */
    public static final String REAC_EPUMO2 = "EPUMO2"; // REAL (kJ / kg) Heat per unit Mass of Oxygen
    public static final String REAC_FUEL = "FUEL";
    public static final String REAC_FYI = "FYI";
    public static final String REAC_H = "H"; // REAL ( > 0 )
    public static final String REAC_H2_YIELD = "H2_YIELD"; // Real  (0 to 1 ) : mass yield of H2
    public static final String REAC_HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION"; // REAL( kJ / kg )
    public static final String REAC_HRRPUA_SHEET = "HRRPUA_SHEET"; // Real ( kW / m^2 ) : heat release rate per unit
                                                                   // area sheet
    public static final String REAC_HRRPUV_AVERAGE = "HRRPUV_AVERAGE"; // REAL (kW / m^3 )
    public static final String REAC_ID = "ID";
    public static final String REAC_IDEAL = "IDEAL"; // Logical
    public static final String REAC_MASS_EXTINCTION_COEFFICIENT = "MASS_EXTINCTION_COEFFICIENT"; // REAL > 0
    public static final String REAC_MAXIMUM_VISIBILITY = "MAXIMUM_VISIBILITY"; // REAL ( > 0 )
    public static final String REAC_MW_OTHER = "MW_OTHER"; // REAL ( > 0 )
    public static final String REAC_N = "N"; // REAL ( > 0 )
    public static final String REAC_N_S = "N_S"; // REAL[]
    public static final String REAC_NU = "NU"; // REAL[]
    public static final String REAC_O = "O"; // REAL ( > 0 )
    public static final String REAC_OTHER = "OTHER"; // REAL ( > 0 )
    public static final String REAC_OXIDIZER = "OXIDIZER";
    public static final String REAC_SOOT_YIELD = "SOOT_YIELD"; // REAL (0 <= x <= 1)
    public static final String REAC_SOOT_H_FRACTION = "SOOT_H_FRACTION"; // REAL (0 <= x <= 1)
    public static final String REAC_VISIBILITY_FACTOR = "VISIBILITY_FACTOR"; // REAL ( > 0 )
    public static final String REAC_X_O2_LL = "X_O2_LL"; // REAL ( > 0 )
    public static final String REAC_Y_F_INLET = "Y_F_INLET"; // Real( 0 <= Y_F_INLET <= 1 )
    public static final String REAC_Y_O2_INFTY = "Y_O2_INFTY"; // Real( 0 <= Y_O2_INFTY <= 1 )

    /**
     * SLCF places a slice either on one plane (PBX, PBY, PBZ) or over an XB box, and can be
     * limited to one mesh by MESH_NUMBER.
     */
    public static final String SLCF = "SLCF";
    public static final String SLCF_FYI = "FYI"; // CHAR
    public static final String SLCF_MESH_NUMBER = "MESH_NUMBER"; // INT
    public static final String SLCF_PART_ID = "PART_ID"; // CHAR
    public static final String SLCF_PBX = "PBX"; // REAL(m)
    public static final String SLCF_PBY = "PBY"; // REAL(m)
    public static final String SLCF_PBZ = "PBZ"; // REAL(m)
    public static final String SLCF_QUANTITY = "QUANTITY"; // CHAR
    public static final String SLCF_SPEC_ID = "SPEC_ID"; // CHAR
    public static final String SLCF_VECTOR = "VECTOR"; // LOGICAL
    public static final String SLCF_XB = "XB"; // REAL[6](m)

    /**
     * SPEC holds species properties. Most have units; MASS_FRACTION_0 is a bare double.
     */
    public static final String SPEC = "SPEC";
    public static final String SPEC_ABSORBING = "ABSORBING"; // LOGICAL
    public static final String SPEC_CONDUCTIVITY = "CONDUCTIVITY"; // REAL (W / (m deg C))
    public static final String SPEC_DIFFUSIVITY = "DIFFUSIVITY"; // REAL (m^2 / s)
    public static final String SPEC_EPSILONKLJ = "EPSILONKLJ"; // REAL (K)
    public static final String SPEC_FYI = "FYI"; // CHAR
    public static final String SPEC_ID = "ID"; // CHAR
    public static final String SPEC_MASS_FRACTION_0 = "MASS_FRACTION_0"; // REAL
    public static final String SPEC_MASS_EXTINCTION_COEFFICIENT = "MASS_EXTINCTION_COEFFICIENT"; // REAL (m^2 / kg)
    public static final String SPEC_MW = "MW"; // REAL (g/mole)
    /**
     * Registered in NonSI.ANGSTROM with a default of 0.0.
     */
    public static final String SPEC_SIGMALJ = "SIGMALJ"; // REAL (Angstroms)
    public static final String SPEC_VISCOSITY = "VISCOSITY"; // REAL ( kg / (m s) )

    /**
     * addSURF registers every one of these keys on the single SURF spec. MATL_ID and
     * MATL_MASS_FRACTION are two-dimensional, and THICKNESS, VEL_T, DUCT_PATH and LEAK_PATH are
     * fixed-length arrays.
     */
    public static final String SURF = "SURF";
    public static final String SURF_ADIABATIC = "ADIABATIC"; // LOGICAL
    public static final String SURF_BACKING = "BACKING"; // CHAR
    public static final String SURF_BURN_AWAY = "BURN_AWAY"; // LOGICAL
    public static final String SURF_CELL_SIZE_FACTOR = "CELL_SIZE_FACTOR"; // REAL
    public static final String SURF_COLOR = "COLOR"; // CHAR
    public static final String SURF_CONVECTIVE_HEAT_FLUX = "CONVECTIVE_HEAT_FLUX"; // REAL (h = kW / m^2)
    public static final String SURF_DT_INSERT = "DT_INSERT"; // REAL
    public static final String SURF_DUCT_PATH = "DUCT_PATH";
    public static final String SURF_E_COEFFICIENT = "E_COEFFICIENT"; // REAL ( kg / s )
    public static final String SURF_EMISSIVITY = "EMISSIVITY"; // REAL (0 <= x <= 1)
    public static final String SURF_EMISSIVITY_BACK = "EMISSIVITY_BACK"; // REAL (0 <= x <= 1)
    public static final String SURF_EXTERNAL_FLUX = "EXTERNAL_FLUX"; // REAL (kW / m^2)
    public static final String SURF_FREE_SLIP = "FREE_SLIP"; // LOGICAL
    public static final String SURF_FYI = "FYI"; // CHAR
    public static final String SURF_GEOMETRY = "GEOMETRY"; // CHAR
    public static final String SURF_H_FIXED = "H_FIXED"; // REAL (W / m^2 / degC)
    public static final String SURF_HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION"; // REAL (kJ / kg)
    public static final String SURF_HRRPUA = "HRRPUA"; // REAL (kW / m^2)
    public static final String SURF_ID = "ID"; // CHAR
    public static final String SURF_IGNITION_TEMPERATURE = "IGNITION_TEMPERATURE"; // REAL
    public static final String SURF_LAYER_DIVIDE = "LAYER_DIVIDE"; // REAL
    public static final String SURF_LEAK_PATH = "LEAK_PATH"; // INT[2]
    public static final String SURF_MASS_FLUX = "MASS_FLUX"; // REAL
    public static final String SURF_MASS_FLUX_TOTAL = "MASS_FLUX_TOTAL"; // REAL
    public static final String SURF_MASS_FRACTION = "MASS_FRACTION"; // REAL
    /**
     * Despite the CHAR() note, addSURF makes this a 20 × 20 string array shaped by
     * SURF_LAYER_DIMENSIONS.
     */
    public static final String SURF_MATL_ID = "MATL_ID"; // CHAR()
    public static final String SURF_MATL_MASS_FRACTION = "MATL_MASS_FRACTION"; // REAL
    public static final String SURF_MAX_PRESSURE = "MAX_PRESSURE"; // REAL (Pa)
    public static final String SURF_MLRPUA = "MLRPUA"; // REAL ( kg / m^2 / s )
    public static final String SURF_NET_HEAT_FLUX = "NET_HEAT_FLUX"; // REAL (kW / m^2)
    public static final String SURF_NO_SLIP = "NO_SLIP"; // LOGICAL
    public static final String SURF_NPPC = "NPPC"; // INT
    public static final String SURF_PARTICLE_MASS_FLUX = "PARTICLE_MASS_FLUX"; // REAL ( kg / m^2 / s )
    public static final String SURF_PART_ID = "PART_ID"; // CHAR
    public static final String SURF_POROUS = "POROUS"; // LOGICAL
    public static final String SURF_PLE = "PLE"; // REAL
    public static final String SURF_PROFILE = "PROFILE"; // CHAR
    public static final String SURF_RAMP_EF = "RAMP_EF"; // CHAR
    /**
     * SURF_RAMP_MF, SURF_TAU_MF, SURF_MASS_FLUX and SURF_MASS_FRACTION become list fields that
     * addSURF builds ahead of time, in order to set each one's index offset to 0.
     */
    public static final String SURF_RAMP_MF = "RAMP_MF"; // CHAR []
    public static final String SURF_RAMP_PART = "RAMP_PART"; // CHAR
    public static final String SURF_RAMP_Q = "RAMP_Q"; // CHAR
    public static final String SURF_RAMP_T = "RAMP_T"; // CHAR
    public static final String SURF_RAMP_V = "RAMP_V"; // CHAR
    /**
     * Given the default (255, 204, 102) through getColorField, the same components as
     * DEF_SURF_COLOR.
     */
    public static final String SURF_RGB = "RGB"; // INT[3] ( 0 <= x <= 255 )
    public static final String SURF_ROUGHNESS = "ROUGHNESS"; // REAL
    public static final String SURF_SPREAD_RATE = "SPREAD_RATE"; // REAL
    public static final String SURF_STRETCH_FACTOR = "STRETCH_FACTOR"; // REAL
    public static final String SURF_SURFACE_DENSITY = "SURFACE_DENSITY"; // REAL
    public static final String SURF_TAU_EF = "TAU_EF"; // REAL
    public static final String SURF_TAU_MF = "TAU_MF"; // REAL []
    public static final String SURF_TAU_PART = "TAU_PART"; // REAL
    public static final String SURF_TAU_Q = "TAU_Q"; // REAL
    public static final String SURF_TAU_T = "TAU_T"; // REAL
    public static final String SURF_TAU_V = "TAU_V"; // REAL
    public static final String SURF_TEXTURE_HEIGHT = "TEXTURE_HEIGHT"; // REAL
    public static final String SURF_TEXTURE_MAP = "TEXTURE_MAP"; // CHAR
    public static final String SURF_TEXTURE_WIDTH = "TEXTURE_WIDTH"; // REAL
    public static final String SURF_THICKNESS = "THICKNESS"; // REAL[]
    public static final String SURF_TMP_BACK = "TMP_BACK"; // REAL
    public static final String SURF_TMP_FRONT = "TMP_FRONT"; // REAL
    public static final String SURF_TMP_INNER = "TMP_INNER"; // REAL
    public static final String SURF_TRANSPARENCY = "TRANSPARENCY"; // REAL
    public static final String SURF_VEL = "VEL"; // REAL
    public static final String SURF_VEL_T = "VEL_T"; // REAL (m / s) []
    public static final String SURF_VOLUME_FLUX = "VOLUME_FLUX"; // REAL
    public static final String SURF_XYZ = "XYZ"; // REAL[3]
    public static final String SURF_Z0 = "Z0"; // REAL

    // Surface types...
    public static final String INERT = "INERT";
    /**
     * INERT, OPEN, MIRROR and SURF_HVAC are surface ids. VENT_SURF_ID defaults to INERT, and
     * MISC_SURF_DEFAULT and MISC_EVAC_SURF_DEFAULT get the same text "INERT" from
     * PredefSurf.INERT.name(), because an enum constant's name() is its identifier. SURF_HVAC
     * holds "HVAC", the same text as the HVAC record-type constant.
     */
    public static final String OPEN = "OPEN";
    public static final String MIRROR = "MIRROR";
    public static final String SURF_HVAC = "HVAC";

    // Backing template...
    public static final String AIR_GAP = "VOID";
    /**
     * AIR_GAP, EXPOSED and INSULATED are values for SURF_BACKING. AIR_GAP's stored text is "VOID",
     * and it is the default addSURF gives to BACKING.
     */
    public static final String EXPOSED = "EXPOSED";
    public static final String INSULATED = "INSULATED";

    // Geometry template...
    public static final String TOP_HAT = null;
    /**
     * TOP_HAT is the null reference, the same value as the null defaults addSURF gives GEOMETRY
     * and PROFILE. Compare against it with == or Objects.equals, because calling equals on TOP_HAT
     * throws NullPointerException.
     */
    public static final String PARABOLIC = "PARABOLIC";

    // Profile template...
    public static final String ATMOSPHERIC = "ATMOSPHERIC";

    // default colour...
    public static final Color DEF_SURF_COLOR = new Color(255, 204, 102);

    /**
     * SURFGEOM_CYL and SURFGEOM_SPH are further SURF_GEOMETRY texts. addSURF attaches no list of
     * allowed geometries to that field.
     */
    public static final String SURFGEOM_CYL = "CYLINDRICAL";
    public static final String SURFGEOM_SPH = "SPHERICAL";

    // TABL...

    public static final String TABL = "TABL";
    /**
     * TABL has an ID, FYI and one flat TABLE_DATA list of doubles with no fixed length.
     */
    public static final String TABL_FYI = "FYI"; // CHAR
    public static final String TABL_ID = "ID"; // CHAR
    public static final String TABL_TABLE_DATA = "TABLE_DATA"; // REAL[]

    // TIME...

    public static final String TIME = "TIME";
    /**
     * TIME fields give the start and end times, an optional fixed DT, and the time-step flags plus
     * the evacuation step sizes that are declared last.
     */
    public static final String TIME_DT = "DT"; // REAL(s)
    public static final String TIME_FYI = "FYI"; // CHAR
    public static final String TIME_LOCK_TIME_STEP = "LOCK_TIME_STEP"; // Logical
    public static final String TIME_RESTRICT_TIME_STEP = "RESTRICT_TIME_STEP"; // Logical
    public static final String TIME_SYNCHRONIZE = "SYNCHRONIZE"; // LOGICAL
    public static final String TIME_T_BEGIN = "T_BEGIN"; // REAL(s)
    public static final String TIME_T_END = "T_END"; // REAL(s)
    public static final String TIME_TWFIN = "TWFIN"; // REAL
    /**
     * The (1) in the note is not the default. addTIME gives WALL_INCREMENT a default of 2 and the
     * checker IntVR.above(1, true).
     */
    public static final String TIME_WALL_INCREMENT = "WALL_INCREMENT"; // INT(1)
    public static final String TIME_EVAC_DT_STEADY_STATE = "EVAC_DT_STEADY_STATE"; // REAL
    public static final String TIME_EVAC_DT_FLOWFIELD = "EVAC_DT_FLOWFIELD"; // REAL

    // TRN...

    public static final String TRNX = "TRNX";
    /**
     * TRNX, TRNY and TRNZ are three record types that share the TRN_ keys below. addTRN builds one
     * spec per type through addTRNSpec, so their fields are identical in shape but separate
     * objects.
     */
    public static final String TRNY = "TRNY";
    public static final String TRNZ = "TRNZ";

    /**
     * CC and PC are metre values. IDERIV and MESH_NUMBER are integers with different lower bounds:
     * 0 for IDERIV and 1 for MESH_NUMBER.
     */
    public static final String TRN_CC = "CC"; // REAL(m)
    public static final String TRN_FYI = "FYI"; // CHAR
    public static final String TRN_IDERIV = "IDERIV"; // INT (> 0)
    public static final String TRN_MESH_NUMBER = "MESH_NUMBER"; // INT ( > 0 )
    public static final String TRN_PC = "PC"; // REAL(m)

    // VENT...

    public static final String VENT = "VENT";
    /**
     * VENT is placed either by an XB box or by one of PBX, PBY, PBZ or MB. addVENT registers all
     * of these side by side and does not enforce a choice among them.
     */
    public static final String VENT_ID = "ID"; // CHAR
    public static final String VENT_CTRL_ID = "CTRL_ID"; // CHAR
    public static final String VENT_COLOR = "COLOR"; // CHAR
    public static final String VENT_DEVC_ID = "DEVC_ID"; // CHAR
    public static final String VENT_DYNAMIC_PRESSURE = "DYNAMIC_PRESSURE"; // REAL
    public static final String VENT_FYI = "FYI"; // CHAR
    public static final String VENT_IOR = "IOR"; // INT (-3 ... 3 )
    public static final String VENT_MASS_FRACTION = "MASS_FRACTION"; // REAL[]
    /**
     * Holds one of the texts carried by VentMB's fdsName fields. addVENT registers it as a plain
     * string with a null default.
     */
    public static final String VENT_MB = "MB"; // CHAR
    public static final String VENT_OUTLINE = "OUTLINE"; // LOGICAL
    public static final String VENT_PBX = "PBX"; // REAL(m)
    public static final String VENT_PBY = "PBY"; // REAL(m)
    public static final String VENT_PBZ = "PBZ"; // REAL(m)
    public static final String VENT_PRESSURE_RAMP = "PRESSURE_RAMP"; // CHAR
    public static final String VENT_RGB = "RGB"; // INT[3]
    public static final String VENT_SPREAD_RATE = "SPREAD_RATE"; // REAL
    public static final String VENT_SURF_ID = "SURF_ID"; // CHAR
    public static final String VENT_TEXTURE_ORIGIN = "TEXTURE_ORIGIN"; // REAL[3]
    public static final String VENT_TMP_EXTERIOR = "TMP_EXTERIOR"; // REAL
    public static final String VENT_TRANSPARENCY = "TRANSPARENCY"; // REAL
    public static final String VENT_XB = "XB"; // REAL[6]
    public static final String VENT_XYZ = "XYZ"; // REAL[3]

    /**
     * VENT_EVACUATION and VENT_MESH_ID are registered last by addVENT, the same pair OBST and HOLE
     * carry.
     */
    public static final String VENT_EVACUATION = "EVACUATION";
    public static final String VENT_MESH_ID = "MESH_ID";

    // ZONE...

    public static final String ZONE = "ZONE";

    /**
     * ZONE holds an ID, an XB box and a LEAK_AREA list. That list is built through newZoneListFld
     * so that its index offset is 0.
     */
    public static final String ZONE_ID = "ID"; // CHAR
    public static final String ZONE_LEAK_AREA = "LEAK_AREA"; // REAL[]
    public static final String ZONE_XB = "XB"; // REAL[6]

    /**
     * A record type with no fields. addTAIL registers an empty spec under it as the last step of
     * the static block.
     */
    public static final String TAIL = "TAIL";

    // Members...

    public static enum VentMB {
        /**
         * Each constant's fdsName equals its own identifier, held in a final field so the
         * input-file text is available without calling name(). These six are the choices for
         * VENT_MB, which addVENT stores as a plain string rather than as this enum.
         */
        XMIN("XMIN"), XMAX("XMAX"), YMIN("YMIN"), YMAX("YMAX"), ZMIN("ZMIN"), ZMAX("ZMAX");
        public final String fdsName;

        VentMB(String fdsName) {
            this.fdsName = fdsName;
        }
    };

    /**
     * Keyed by each spec's rectype, which is the type string the spec is built with. The map is
     * created before the static block runs because Java initializes static members in text order.
     * If this declaration moved below the block, addSpec would write into null.
     */
    private static final Map<String, FDSRecordSpec> s_recordSpecs = new HashMap<String, FDSRecordSpec>();
    static {
        // Every add method registers under its own distinct rectype, so call order only affects
        // the order of puts, which a HashMap does not keep. A second spec with an existing rectype
        // would replace the first, because HashMap.put overwrites.
        addBNDF();
        addCORR();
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
        addMULT();
        addOBST();
        addPART();
        addPERS();
        addPROF();
        addPROP();
        addRADI();
        addRAMP();
        addREAC();
        addSLCF();
        addSPEC();
        addSURF();
        addTABL();
        addTIME();
        // One call that registers three specs, TRNX, TRNY and TRNZ.
        addTRN();
        addVENT();
        addZONE();
        addHVAC();
        addTAIL();
    }

    // Methods...

    public static Map<String, FDSRecordSpec> getRecordSpecs() {
        // Returns the live map, not a copy, so entries added or replaced through it or through
        // addSpec are the ones newRenderRecord looks up.
        return s_recordSpecs;
    }

    /**
     * Looks up the spec for a record-type string such as "OBST" and wraps it in a new
     * FDSRenderRecord, passing false as the constructor's second argument.
     */
    public static FDSRenderRecord newRenderRecord(String type) {
        FDSRecordSpec spec = s_recordSpecs.get(type);
        // The assert only runs when the JVM has assertions enabled. Without them, an unknown type
        // reaches the FDSRenderRecord constructor as a null spec.
        assert spec != null;
        return new FDSRenderRecord(spec, false);
    }

    /**
     * Public, so callers can register specs after class initialization. The key is spec.rectype,
     * so adding a spec whose type is already present replaces the earlier one, and the map never
     * holds two specs for one type.
     */
    public static void addSpec(FDSRecordSpec spec) {
        s_recordSpecs.put(spec.rectype, spec);
    }

    // -- helper methods --

    public static FDSRecordSpec.Field getXBField(String key) {
        // Builds a six-element array whose elements are UnitDoubleFld fields in SI.METER with a
        // 0.0 default and a null key, since only the outer field is addressed by key. Every
        // XB-style box in this class uses it, including MULT_DXB. Each call creates new field
        // objects, so no two records share one.
        return new FDSRecordSpec.ArrayFld<UnitDouble>(key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 6);
    }

    /**
     * The three-element counterpart of getXBField: metre elements defaulting to 0.0. It is used
     * for XYZ points and for the OBST and VENT TEXTURE_ORIGIN fields.
     */
    public static FDSRecordSpec.Field getLocField(String key) {
        return new FDSRecordSpec.ArrayFld<UnitDouble>(key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 3);
    }

    /**
     * Three RgbFld elements and no default array, so the colour stays unset unless a record
     * supplies one.
     */
    public static FDSRecordSpec.Field getColorField(String key) {
        return new FDSRecordSpec.ArrayFld<>(key, new FDSRecordSpec.RgbFld(), 3);
    }

    /**
     * The variant with a default colour. It reads only defClr[0] to defClr[2], so passing fewer
     * than three values throws ArrayIndexOutOfBoundsException, and any values past the third are
     * ignored. For example, getColorField(SURF_RGB, 255.0, 204.0, 102.0) yields the default (255,
     * 204, 102).
     */
    public static FDSRecordSpec.Field getColorField(String key, Double... defClr) {
        return new FDSRecordSpec.ArrayFld<>(key, new FDSArray(defClr[0], defClr[1], defClr[2]),
                new FDSRecordSpec.RgbFld());
    }

    /**
     * A double field defaulting to 1.0 with DoubleVR.between(0.0, 1.0, true, true) as its checker.
     * HOLE, MESH, OBST, SURF and VENT all use it, so changing the default here changes it for all
     * five.
     */
    public static FDSRecordSpec.Field getTransparencyFld(String key) {
        return new FDSRecordSpec.DoubleFld(key, 1.0, DoubleVR.between(0.0, 1.0, true, true));
    }

    /**
     * An integer with a null default and IntVR.between(-3, +3, true, true) as its checker, so a
     * missing IOR stays unset instead of becoming 0. Only DEVC and VENT use it.
     */
    private static FDSRecordSpec.Field getIORField(String key) {
        return new FDSRecordSpec.IntFld(key, null, IntVR.between(-3, +3, true, true));
    }

    /**
     * Builds a one-dimensional FDSArray of length vals.length and stores vals[i] at index i as a
     * UnitDouble in the given unit. For example, asUDArray(SI.METER, 0, 1, 0, 1, 0, 1) yields six
     * metre values at indices 0 to 5, the MESH XB default. Called with no values, it returns a
     * zero-length array.
     */
    public static FDSArray<UnitDouble> asUDArray(Unit unit, double... vals) {
        // The int[] passed in is the list of dimensions. One entry means one dimension of
        // vals.length slots.
        FDSArray<UnitDouble> arr = new FDSArray<UnitDouble>(new int[] { vals.length });
        for (int i = 0; i < vals.length; i++) {
            // Each slot is addressed by an int[] with one index, because the array was created
            // with one dimension.
            arr.set(new UnitDouble(vals[i], unit), new int[] { i });
        }
        return arr;
    }

    /**
     * Registers a string field whose default is the empty string, not null as for the other string
     * keys in this class. Every add method that has an FYI key calls this helper instead of
     * creating the field directly.
     */
    public static void addFYI(FDSRecordSpec spec, String fyiKey) {
        spec.addField(new FDSRecordSpec.StringFld(fyiKey, ""));
    }

    // BNDF...
    private static void addBNDF() {
        // The BNDF spec is FYI plus four string selectors, each defaulting to null.
        FDSRecordSpec spec = new FDSRecordSpec("BNDF");
        addFYI(spec, BNDF_FYI); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(BNDF_PART_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(BNDF_PROP_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(BNDF_QUANTITY, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(BNDF_SPEC_ID, null)); // CHAR
        addSpec(spec);
    }

    // CORR...
    private static void addCORR() {
        // CORR registers ID, FYI, a max-occupancy integer, TO_NODE, three boxes, a speed factor
        // and an effective length in metres.
        FDSRecordSpec spec = new FDSRecordSpec("CORR");
        spec.addField(new FDSRecordSpec.StringFld(CORR_ID, null)); // CHAR
        addFYI(spec, CORR_FYI);
        spec.addField(new FDSRecordSpec.IntFld(CORR_MAX_HUMANS_INSIDE, 0)); // INT
        spec.addField(new FDSRecordSpec.StringFld(CORR_TO_NODE, null)); // CHAR
        spec.addField(getXBField(CORR_XB));
        spec.addField(getXBField(CORR_XB1));
        spec.addField(getXBField(CORR_XB2));
        spec.addField(new FDSRecordSpec.DoubleFld(CORR_FAC_SPEED, 1.0)); // REAL (0 - 1)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(CORR_EFF_LENGTH, 0.0, SI.METER)); // REAL (m)
        addSpec(spec);
    }

    // CTRL...
    private static void addCTRL() {
        // CTRL fields are added in alphabetical key order. Only DELAY, INITIAL_STATE, LATCH, N and
        // ON_BOUND have non-null defaults.
        FDSRecordSpec spec = new FDSRecordSpec("CTRL");
        spec.addField(new FDSRecordSpec.UnitDoubleFld(CTRL_DELAY, 0.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(CTRL_FUNCTION_TYPE, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(CTRL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(CTRL_INITIAL_STATE, false)); // LOGICAL
        // A variable-length list with no default list. The element StringFld has a null key and
        // null default because it only describes each item.
        spec.addField(new FDSRecordSpec.ListFld<String>(CTRL_INPUT_ID, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        // LATCH defaults to true, whereas INITIAL_STATE above defaults to false. DEVC uses the
        // same pair of defaults.
        spec.addField(new FDSRecordSpec.BooleanFld(CTRL_LATCH, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.IntFld(CTRL_N, 1)); // INT
        spec.addField(new FDSRecordSpec.StringFld(CTRL_ON_BOUND, "LOWER")); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(CTRL_RAMP_ID, null)); // CHAR
        // Fixed at two elements, each a double with no default. The length is given explicitly
        // rather than taken from a default array.
        spec.addField(new FDSRecordSpec.ArrayFld<Double>(CTRL_SETPOINT, new FDSRecordSpec.DoubleFld(null, null), 2)); // REAL
        addSpec(spec);
    }

    // DEVC...
    private static void addDEVC() {
        // DEVC mixes unit fields (seconds, metres, kg/s, degrees), plain strings for the many id
        // links, and getXBField and getLocField for its box and point.
        FDSRecordSpec spec = new FDSRecordSpec("DEVC");
        addFYI(spec, DEVC_FYI); // CHAR
        // BYPASS_FLOWRATE and FLOWRATE below are both built as SI.KILOGRAM.divide(SI.SECOND), so
        // both are kilograms per second with a 0.0 default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DEVC_BYPASS_FLOWRATE, 0.0, SI.KILOGRAM.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(DEVC_CTRL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DEVC_DELAY, 0.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DEVC_DEPTH, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(DEVC_DEVC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DEVC_DUCT_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DEVC_FLOWRATE, 0.0, SI.KILOGRAM.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(DEVC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(DEVC_INITIAL_STATE, false)); // LOGICAL
        // The getIORField result: null by default and checked against -3 ... 3.
        spec.addField(getIORField(DEVC_IOR));
        spec.addField(new FDSRecordSpec.BooleanFld(DEVC_LATCH, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(DEVC_MATL_ID, null)); // CHAR
        // NODE_ID is a variable-length list of strings with a null default, the same shape as CTRL
        // INPUT_ID.
        spec.addField(new FDSRecordSpec.ListFld<String>(DEVC_NODE_ID, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        // This array form takes a default array instead of a length, so the field has three
        // elements because FDSArray(0.0, 0.0, -1.0) has three. Each element defaults to 0.0 if it
        // is set individually.
        spec.addField(new FDSRecordSpec.ArrayFld<Double>(DEVC_ORIENTATION, new FDSArray(0.0, 0.0, -1.0),
                new FDSRecordSpec.DoubleFld(null, 0.0))); // REAL[3]
        spec.addField(new FDSRecordSpec.StringFld(DEVC_PART_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DEVC_PROP_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DEVC_QUANTITY, null)); // CHAR
        // Registered in degrees through NonSI.DEGREE_ANGLE with a 0.0 default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DEVC_ROTATION, 0.0, NonSI.DEGREE_ANGLE)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(DEVC_SETPOINT, null)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(DEVC_SPEC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DEVC_STATISTICS, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DEVC_SURF_ID, null)); // CHAR
        // Registered as an IntFld with a default of 1 and no range checker.
        spec.addField(new FDSRecordSpec.IntFld(DEVC_TRIP_DIRECTION, 1)); // INT
        spec.addField(getXBField(DEVC_XB));
        spec.addField(getLocField(DEVC_XYZ));
        addSpec(spec);
    }

    // DUMP...
    private static void addDUMP() {
        // DUMP registers output intervals, file flags, frame and droplet limits, and the PLOT3D
        // arrays. All PLOT3D arrays hold MAX_NUM_PL3D slots.
        FDSRecordSpec spec = new FDSRecordSpec("DUMP");
        // A single checker object reused by all ten DT_ fields, so changing its bound changes
        // every one of them.
        DoubleVR dtvr = DoubleVR.above(0.0, true);
        spec.addField(new FDSRecordSpec.BooleanFld(DUMP_COLUMN_DUMP_LIMIT, true)); // LOGICAL
        // Every DT_ interval except DT_RESTART defaults to null, so an interval is set only when
        // the record gives one.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_BNDF, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_DEVC, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_HRR, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_ISOF, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_MASS, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_PART, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_PL3D, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_PROF, null, dtvr, SI.SECOND)); // REAL
        // The only DT_ field with a value default: 1e6 seconds, about 11.6 days (1,000,000 /
        // 86,400).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_RESTART, 1e6, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DUMP_DT_SLCF, null, dtvr, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(DUMP_FLUSH_FILE_BUFFERS, true)); // LOGICAL
        // NFRAMES defaults to 1000, checked with IntVR.above(0, false).
        spec.addField(new FDSRecordSpec.IntFld(DUMP_NFRAMES, 1000, IntVR.above(0, false))); // INT
        // Built from the five names in DEF_PLOT3D_QUANTITIES. The element order follows that set's
        // iteration order.
        FDSArray<String> defPlot3d = new FDSArray<String>(DEF_PLOT3D_QUANTITIES);
        // PLOT3D_PART_ID, PLOT3D_SPEC_ID and PLOT3D_VELO_INDEX each get MAX_NUM_PL3D (5) slots
        // with null element defaults.
        spec.addField(new FDSRecordSpec.ArrayFld<String>(DUMP_PLOT3D_PART_ID, new FDSRecordSpec.StringFld(null, null),
                MAX_NUM_PL3D)); // CHAR
        // The default-array form: the QUANTITY field's length comes from defPlot3d, which is also
        // 5.
        spec.addField(new FDSRecordSpec.ArrayFld<String>(DUMP_PLOT3D_QUANTITY, defPlot3d, new FDSRecordSpec.StringFld(
                null, null))); // CHAR []
        spec.addField(new FDSRecordSpec.ArrayFld<String>(DUMP_PLOT3D_SPEC_ID, new FDSRecordSpec.StringFld(null, null),
                MAX_NUM_PL3D)); // CHAR []
        spec.addField(new FDSRecordSpec.ArrayFld<Integer>(DUMP_PLOT3D_VELO_INDEX, new FDSRecordSpec.IntFld(null, null),
                MAX_NUM_PL3D)); // INT []
        spec.addField(new FDSRecordSpec.StringFld(DUMP_RENDER_FILE, null)); // CHAR
        // SMOKE3D defaults to true, whereas MASS_FILE and WRITE_XYZ default to false.
        spec.addField(new FDSRecordSpec.BooleanFld(DUMP_SMOKE3D, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(DUMP_SMOKE3D_QUANTITY, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DUMP_SMOKE3D_SPEC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(DUMP_MASS_FILE, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(DUMP_WRITE_XYZ, false)); // LOGICAL
        // MAXIMUM_DROPLETS defaults to 500000, checked with IntVR.above(0, false) like NFRAMES.
        spec.addField(new FDSRecordSpec.IntFld(DUMP_MAXIMUM_DROPLETS, 500000, IntVR.above(0, false))); // INT
        addSpec(spec);
    }

    // DOOR...
    private static void addDOOR() {
        // DOOR fields are added in the order of the constants above: identity, geometry,
        // orientation, links, flags, colour and times.
        FDSRecordSpec spec = new FDSRecordSpec("DOOR");
        spec.addField(new FDSRecordSpec.StringFld(DOOR_ID, null)); // CHAR
        addFYI(spec, DOOR_FYI);
        spec.addField(getXBField(DOOR_XB));
        spec.addField(getLocField(DOOR_XYZ));
        spec.addField(new FDSRecordSpec.StringFld(DOOR_MESH_ID, null)); // CHAR
        // IOR here is a plain IntFld with a default of 0 and no range checker. DEVC and VENT use
        // getIORField instead.
        spec.addField(new FDSRecordSpec.IntFld(DOOR_IOR, 0)); // INT (-3 ... 3 )
        spec.addField(new FDSRecordSpec.StringFld(DOOR_TO_NODE, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(DOOR_EXIT_SIGN, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(DOOR_KEEP_XY, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(DOOR_VENT_FFIELD, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DOOR_FLOW_FIELD_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(DOOR_COLOR, null)); // CHAR
        // A three-element RgbFld array with no default colour.
        spec.addField(getColorField(DOOR_RGB)); // INT[3](1 - 3)
        // TIME_OPEN and TIME_CLOSE are seconds fields with null defaults.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DOOR_TIME_OPEN, null, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(DOOR_TIME_CLOSE, null, SI.SECOND)); // REAL
        addSpec(spec);
    }

    // ENTR...
    private static void addENTR() {
        // ENTR adds flow and timing limits to the identity, box, orientation and person links it
        // shares with EVAC.
        FDSRecordSpec spec = new FDSRecordSpec("ENTR");
        spec.addField(new FDSRecordSpec.StringFld(ENTR_ID, null)); // CHAR
        addFYI(spec, ENTR_FYI);
        spec.addField(getXBField(ENTR_XB));
        spec.addField(new FDSRecordSpec.StringFld(ENTR_MESH_ID, null)); // CHAR
        // A plain IntFld with a default of 0, like DOOR_IOR.
        spec.addField(new FDSRecordSpec.IntFld(ENTR_IOR, 0)); // INT (-3 ... 3 )
        // Unit.ONE.alternate("pers") makes a dimensionless unit labelled "pers". Dividing by
        // SI.SECOND gives persons per second for MAX_FLOW.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(ENTR_MAX_FLOW, null, Unit.ONE.alternate("pers")
                .divide(SI.SECOND))); // REAL
        // MAX_HUMANS has a null default, unlike EVAC's NUMBER_INITIAL_PERSONS, which starts at 0.
        spec.addField(new FDSRecordSpec.IntFld(ENTR_MAX_HUMANS, null)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(ENTR_TIME_START, null, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(ENTR_TIME_STOP, null, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(ENTR_PERS_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(ENTR_AVATAR_COLOR, null)); // CHAR
        spec.addField(getColorField(ENTR_AVATAR_RGB)); // INT[3](0 - 255)
        spec.addField(new FDSRecordSpec.StringFld(ENTR_FLOW_FIELD_ID, null)); // CHAR
        // The two known-door lists are independent ListFld fields. Names hold strings and
        // probabilities hold doubles with a 0.0 element default.
        spec.addField(new FDSRecordSpec.ListFld<String>(ENTR_KNOWN_DOOR_NAMES, null,
                new FDSRecordSpec.StringFld(null, null))); // CHAR []
        spec.addField(new FDSRecordSpec.ListFld<Double>(ENTR_KNOWN_DOOR_PROBS, null, new FDSRecordSpec.DoubleFld(null, 0.0))); // REAL
                                                                                                                               // []
        addSpec(spec);
    }

    // EVAC...
    private static void addEVAC() {
        // EVAC registers identity, box, mesh, an initial person count, a person type, an angle, an
        // avatar colour and the known-door lists.
        FDSRecordSpec spec = new FDSRecordSpec("EVAC");
        spec.addField(new FDSRecordSpec.StringFld(EVAC_ID, null)); // CHAR
        addFYI(spec, EVAC_FYI);
        spec.addField(getXBField(EVAC_XB));
        spec.addField(new FDSRecordSpec.StringFld(EVAC_MESH_ID, null)); // CHAR
        // Defaults to 0 and has no range checker.
        spec.addField(new FDSRecordSpec.IntFld(EVAC_NUMBER_INITIAL_PERSONS, 0)); // INT
        spec.addField(new FDSRecordSpec.StringFld(EVAC_PERS_ID, null)); // CHAR
        // In degrees with a null default, so no angle is set unless it is given.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EVAC_ANGLE, null, NonSI.DEGREE_ANGLE)); // REAL(deg)
        spec.addField(new FDSRecordSpec.StringFld(EVAC_AVATAR_COLOR, null)); // CHAR
        spec.addField(getColorField(EVAC_AVATAR_RGB)); // INT[3]
        spec.addField(new FDSRecordSpec.StringFld(EVAC_FLOW_FIELD_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.ListFld<String>(EVAC_KNOWN_DOOR_NAMES, null,
                new FDSRecordSpec.StringFld(null, null))); // CHAR []
        spec.addField(new FDSRecordSpec.ListFld<Double>(EVAC_KNOWN_DOOR_PROBS, null, new FDSRecordSpec.DoubleFld(null, 0.0))); // REAL
                                                                                                                               // []
        addSpec(spec);
    }

    // EVHO...
    private static void addEVHO() {
        // EVHO holds only ID, FYI, box, mesh and two link strings.
        FDSRecordSpec spec = new FDSRecordSpec("EVHO");
        spec.addField(new FDSRecordSpec.StringFld(EVHO_ID, null)); // CHAR
        addFYI(spec, EVHO_FYI);
        spec.addField(getXBField(EVHO_XB));
        spec.addField(new FDSRecordSpec.StringFld(EVHO_MESH_ID, null)); // CHAR
        // The PERS and EVAC requirements in the notes are not checked here. Both are plain strings
        // with null defaults.
        spec.addField(new FDSRecordSpec.StringFld(EVHO_PERS_ID, null)); // CHAR (must exist in PERS)
        spec.addField(new FDSRecordSpec.StringFld(EVHO_EVAC_ID, null)); // CHAR (if exists in EVAC; existing evac must
                                                                        // be done)
        addSpec(spec);
    }

    // EVSS...
    private static void addEVSS() {
        // EVSS registers heights in metres, three speed factors defaulting to 1.0 and an escalator
        // speed in m/s.
        FDSRecordSpec spec = new FDSRecordSpec("EVSS");
        spec.addField(new FDSRecordSpec.StringFld(EVSS_ID, null)); // CHAR
        addFYI(spec, EVSS_FYI);
        spec.addField(getXBField(EVSS_XB));
        // A plain IntFld with a default of 0 and no range checker.
        spec.addField(new FDSRecordSpec.IntFld(EVSS_IOR, 0)); // INT (-3 - 3)
        spec.addField(new FDSRecordSpec.StringFld(EVSS_MESH_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EVSS_HEIGHT, 0.0, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EVSS_HEIGHT0, 0.0, SI.METER)); // REAL(m)
        // FAC_V0_UP, FAC_V0_DOWN and FAC_V0_HORI all default to 1.0 with no range checker.
        spec.addField(new FDSRecordSpec.DoubleFld(EVSS_FAC_V0_UP, 1.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(EVSS_FAC_V0_DOWN, 1.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(EVSS_FAC_V0_HORI, 1.0)); // REAL
        // Built as SI.METER.divide(SI.SECOND) with a 0.0 default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EVSS_ESC_SPEED, 0.0, SI.METER.divide(SI.SECOND))); // REAL (m/s)
        addSpec(spec);
    }

    // EXIT...
    private static void addEXIT() {
        // EXIT follows DOOR's layout, with COUNT_ONLY in place of DOOR's node and sign flags.
        FDSRecordSpec spec = new FDSRecordSpec("EXIT");
        spec.addField(new FDSRecordSpec.StringFld(EXIT_ID, null)); // CHAR
        addFYI(spec, EXIT_FYI);
        spec.addField(getXBField(EXIT_XB));
        spec.addField(new FDSRecordSpec.StringFld(EXIT_MESH_ID, null)); // CHAR
        spec.addField(getLocField(EXIT_XYZ));
        spec.addField(new FDSRecordSpec.IntFld(EXIT_IOR, 0)); // INT, -3 - 3
        // COUNT_ONLY defaults to false.
        spec.addField(new FDSRecordSpec.BooleanFld(EXIT_COUNT_ONLY, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(EXIT_VENT_FFIELD, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(EXIT_FLOW_FIELD_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(EXIT_COLOR, null)); // CHAR
        spec.addField(getColorField(EXIT_RGB)); // INT[3], (1-3)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EXIT_TIME_OPEN, null, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(EXIT_TIME_CLOSE, null, SI.SECOND)); // REAL
        addSpec(spec);
    }

    // HEAD...
    private static void addHEAD() {
        // FYI is added first, then CHID and TITLE.
        FDSRecordSpec spec = new FDSRecordSpec("HEAD");
        addFYI(spec, HEAD_FYI);
        // required...
        spec.addField(new FDSRecordSpec.StringFld(HEAD_CHID, null)); // CHAR
        // TITLE defaults to the empty string, not null, like the FYI fields built by addFYI.
        spec.addField(new FDSRecordSpec.StringFld(HEAD_TITLE, "")); // CHAR
        addSpec(spec);
    }

    // HOLE...
    private static void addHOLE() {
        // HOLE shares appearance and link fields with OBST and ends with the same EVACUATION and
        // MESH_ID pair.
        FDSRecordSpec spec = new FDSRecordSpec("HOLE");
        addFYI(spec, HOLE_FYI);
        spec.addField(new FDSRecordSpec.StringFld(HOLE_COLOR, null));
        spec.addField(new FDSRecordSpec.StringFld(HOLE_CTRL_ID, null));
        spec.addField(new FDSRecordSpec.StringFld(HOLE_DEVC_ID, null));
        spec.addField(getColorField(HOLE_RGB));
        spec.addField(getXBField(HOLE_XB));
        // Uses the shared transparency builder: default 1.0, range 0 to 1.
        spec.addField(getTransparencyFld(HOLE_TRANSPARENCY));

        spec.addField(new FDSRecordSpec.BooleanFld(HOLE_EVACUATION, false));
        spec.addField(new FDSRecordSpec.StringFld(HOLE_MESH_ID, null));

        addSpec(spec);

    }

    // HVAC...
    private static void addHVAC() {
        // The HVAC fields are added mostly in alphabetical key order. Most have null defaults. The
        // exceptions are the boolean flags, TAU_VF and TAU_FAN at 1.0 s, and VOLUME_FLOW at 0.0.
        FDSRecordSpec spec = new FDSRecordSpec("HVAC");
        spec.addField(new FDSRecordSpec.StringFld(HVAC_AIRCOIL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(HVAC_AMBIENT, false)); // LOGICAL
        // In square metres, via SI.METER.pow(2).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_AREA, null, SI.METER.pow(2))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_CLEAN_LOSS, null, Unit.ONE)); // REAL
        // COOLANT_CP is in joules per kilogram-kelvin, built as SI.JOULE over SI.KILOGRAM times
        // SI.KELVIN.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_COOLANT_CP, null, SI.JOULE
                .divide(SI.KILOGRAM.multiply(SI.KELVIN)))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_COOLANT_MDOT, null, SI.KILOGRAM.divide(SI.SECOND))); // REAL
        // The coolant temperature is registered in SI.KELVIN. Most other temperatures in this
        // class use SI.CELSIUS.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_COOLANT_TEMPERATURE, null, SI.KELVIN)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(HVAC_CTRL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(HVAC_DAMPER, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(HVAC_DEVC_ID, null)); // CHAR
        // DUCT_ID, NODE_ID and SPEC_ID are all variable-length string lists with null defaults.
        spec.addField(new FDSRecordSpec.ListFld<String>(HVAC_DUCT_ID, null, new FDSRecordSpec.StringFld(null, null)));
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_DIAMETER, null, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_EFFICIENCY, null, Unit.ONE)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(HVAC_FAN_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(HVAC_FILTER_ID, null)); // CHAR
        // FIXED_Q is in joules per second, that is, watts.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_FIXED_Q, null, SI.JOULE.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(HVAC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_LENGTH, null, SI.METER)); // REAL
        // LOADING holds kilogram values, and LOADING_MULTIPLIER below holds dimensionless ones.
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(HVAC_LOADING, null, new FDSRecordSpec.UnitDoubleFld(null,
                null, SI.KILOGRAM))); // REAL[]
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(HVAC_LOADING_MULTIPLIER, null, new FDSRecordSpec.UnitDoubleFld(
                null, null, Unit.ONE))); // REAL[]
        // Shaped by HVAC_LOSS_DIMENSIONS (20 × 20). setRenderPacked(true) is chained, so its
        // return value is what addField receives.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(HVAC_LOSS, new FDSRecordSpec.UnitDoubleFld(null, null,
                Unit.ONE), HVAC_LOSS_DIMENSIONS).setRenderPacked(true)); // REAL[]
        // MAX_FLOW and VOLUME_FLOW are both cubic metres per second, built as
        // SI.METER.pow(3).divide(SI.SECOND).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_MAX_FLOW, null,
                SI.METER.pow(3).divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_MAX_PRESSURE, null, SI.PASCAL)); // REAL
        spec.addField(new FDSRecordSpec.ListFld<String>(HVAC_NODE_ID, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        spec.addField(new FDSRecordSpec.StringFld(HVAC_RAMP_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(HVAC_REVERSE, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_ROUGHNESS, null, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.ListFld<String>(HVAC_SPEC_ID, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        // TAU_VF and TAU_FAN both default to 1.0 second.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_TAU_VF, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_TAU_FAN, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(HVAC_TYPE_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(HVAC_VENT_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(HVAC_VOLUME_FLOW, 0.0, SI.METER.pow(3).divide(SI.SECOND))); // REAL
        // XYZ is a three-element metre point from getLocField.
        spec.addField(getLocField(HVAC_XYZ));
        addSpec(spec);
    }

    // INIT...
    private static void addINIT() {
        // INIT registers density, insertion interval, mass fractions, mass rates, droplet
        // settings, temperature and an XB region.
        FDSRecordSpec spec = new FDSRecordSpec("INIT");
        // DENSITY has a null default in kg/m³ and is checked with DoubleVR.above(0.0, true).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(INIT_DENSITY, null, //
                DoubleVR.above(0.0, true), SI.KILOGRAM.divide(SI.METER.pow(3)))); // REAL( kg / m3 )
        // DT_INSERT defaults to 0.01 s, the same as the DT_INSERT fields on PART, PROP and SURF.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(INIT_DT_INSERT, 0.01, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(INIT_MASS_FRACTION, null, new FDSRecordSpec.UnitDoubleFld(
                null, null, Unit.ONE.alternate("kg/kg")))); // REAL[]
        spec.addField(new FDSRecordSpec.UnitDoubleFld(INIT_MASS_PER_TIME, null, SI.KILOGRAM.divide(SI.SECOND))); // REAL
        // MASS_PER_VOLUME defaults to 1.0 kg/m³.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(INIT_MASS_PER_VOLUME, 1.0, SI.KILOGRAM.divide(SI.METER
                .pow(3)))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(INIT_MULT_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.IntFld(INIT_NUMBER_INITIAL_DROPLETS, 0)); // INT
        spec.addField(new FDSRecordSpec.StringFld(INIT_PART_ID, null)); // CHAR
        // TEMPERATURE is in Celsius with a null default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(INIT_TEMPERATURE, null, SI.CELSIUS)); // REAL
        spec.addField(getXBField(INIT_XB)); // REAL[6](m)
        addSpec(spec);
    }

    // ISOF...
    private static void addISOF() {
        // ISOF adds QUANTITY and SPEC_ID strings, a VALUE list and VELO_INDEX after FYI.
        FDSRecordSpec spec = new FDSRecordSpec("ISOF");
        addFYI(spec, ISOF_FYI);
        // QUANTITY...
        spec.addField(new FDSRecordSpec.StringFld(ISOF_QUANTITY, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(ISOF_SPEC_ID, null));
        // VALUE holds any number of doubles, each defaulting to 0.0.
        spec.addField(new FDSRecordSpec.ListFld<Double>(ISOF_VALUE, null, new FDSRecordSpec.DoubleFld(null, 0.0))); // REAL[]
        spec.addField(new FDSRecordSpec.IntFld(ISOF_VELO_INDEX, 0));
        addSpec(spec);
    }

    // MATL...
    private static void addMATL() {
        FDSRecordSpec spec = new FDSRecordSpec("MATL");
        // One range checker shared by the NU_FUEL, NU_RESIDUE and NU_WATER lists.
        DoubleVR fracRange = DoubleVR.between(0.0, 1.0, true, true);
        addFYI(spec, MATL_FYI);
        // Each A element defaults to 1e13 per second, built as SI.SECOND.pow(-1).
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_A, null, new FDSRecordSpec.UnitDoubleFld(null, 1e13,
                SI.SECOND.pow(-1)))); // REAL[]( 1 / s )
        // Defaults to 50000.0 per metre.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_ABSORPTION_COEFFICIENT, 50000.0, SI.METER.pow(-1))); // REAL
                                                                                                                // ( 1
                                                                                                                // / m
                                                                                                                // )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_BOILING_TEMPERATURE, null, SI.CELSIUS)); // REAL (degrees
                                                                                                    // C)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_CONDUCTIVITY, 0.0, SI.WATT.divide(SI.METER.multiply(SI.KELVIN)))); // REAL(
                                                                                                                                // W
                                                                                                                                // /
                                                                                                                                // (m
                                                                                                                                // deg
                                                                                                                                // C)
                                                                                                                                // )
        spec.addField(new FDSRecordSpec.StringFld(MATL_CONDUCTIVITY_RAMP, null)); // CHAR
        // DENSITY defaults to 0.0 kg/m³, as do CONDUCTIVITY and SPECIFIC_HEAT, in their own units.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_DENSITY, 0.0, SI.KILOGRAM.divide(SI.METER.pow(3)))); // REAL(
                                                                                                                // kg
                                                                                                                // /
                                                                                                                // m3
                                                                                                                // )
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_E, null, new FDSRecordSpec.UnitDoubleFld(null, null, SI
                .KILO(SI.JOULE).divide(SI.KILO(SI.MOLE))))); // REAL[] ( kJ / kmole )
        // EMISSIVITY defaults to 0.9 and has no range checker, unlike the NU_ lists below, which
        // use fracRange.
        spec.addField(new FDSRecordSpec.DoubleFld(MATL_EMISSIVITY, 0.9)); // REAL ( >= 0 and <= 1.0 )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_HEAT_OF_COMBUSTION, null, SI.KILO(SI.JOULE).divide(
                SI.KILOGRAM))); // REAL( kJ / kg )
        // The HEATING_RATE list added after this one is in kelvin per minute. Since a kelvin and a
        // Celsius degree are the same step, its element default of 5 K/min equals the 5 °C/min its
        // note describes.
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_HEAT_OF_REACTION, null,
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)))); // REAL[]( kJ /
                                                                                                      // kg )
        // initialized in (degrees K / minute)
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_HEATING_RATE, null,
                new FDSRecordSpec.UnitDoubleFld(null, 5.0, SI.KELVIN.divide(NonSI.MINUTE)))); // REAL[]( deg C /
                                                                                              // min )
        spec.addField(new FDSRecordSpec.StringFld(MATL_ID, null)); // CHAR - mandatory
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_INITIAL_VAPOR_FLUX, 0.0005, SI.METER.pow(2)
                .divide(SI.SECOND.multiply(SI.METER.pow(2))))); // REAL ( kg / s*m^2 ) ( >=0 )
        // The element default of -273.15 °C is 0 K.
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_THRESHOLD_TEMPERATURE, null,
                new FDSRecordSpec.UnitDoubleFld(null, -273.15, SI.CELSIUS))); // REAL[] ( deg C )
        // N_REACTIONS defaults to 0 and is checked with IntVR.above(0, true).
        spec.addField(new FDSRecordSpec.IntFld(MATL_N_REACTIONS, 0, IntVR.above(0, true))); // INT
        // N_S elements default to 1.0, and N_T elements to 0.0.
        spec.addField(new FDSRecordSpec.ListFld<Double>(MATL_N_S, null, new FDSRecordSpec.DoubleFld(null, 1.0))); // REAL[]
        spec.addField(new FDSRecordSpec.ListFld<Double>(MATL_N_T, null, new FDSRecordSpec.DoubleFld(null, 0.0))); // REAL[]
        // NU_FUEL, NU_RESIDUE and NU_WATER elements default to 0.0, each checked by the shared
        // fracRange.
        spec.addField(new FDSRecordSpec.ListFld<Double>(MATL_NU_FUEL, null, new FDSRecordSpec.DoubleFld(null, 0.0, fracRange))); // REAL[]
        spec.addField(new FDSRecordSpec.ListFld<Double>(MATL_NU_RESIDUE, null, new FDSRecordSpec.DoubleFld(null, 0.0, fracRange))); // REAL[]
        spec.addField(new FDSRecordSpec.ListFld<Double>(MATL_NU_WATER, null, new FDSRecordSpec.DoubleFld(null, 0.0, fracRange))); // REAL[]
        // Each PYROLYSIS_RANGE element defaults to 80.0 °C.
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_PYROLYSIS_RANGE, null, new FDSRecordSpec.UnitDoubleFld(null, 80.0, SI.CELSIUS))); // REAL[]
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(MATL_REFERENCE_TEMPERATURE, null, new FDSRecordSpec.UnitDoubleFld(null, null, SI.CELSIUS))); // REAL[]
        // RESIDUE is a variable-length list of strings.
        spec.addField(new FDSRecordSpec.ListFld<String>(MATL_RESIDUE, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        // Stored in J/(g·K), which equals kJ/(kg·K) numerically: 1 J/g = 1000 J/kg = 1 kJ/kg. A
        // value of 1.0 therefore reads the same under either label.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MATL_SPECIFIC_HEAT, 0.0, SI.JOULE
                .divide(SI.GRAM.multiply(SI.KELVIN)))); // REAL( kJ / ( kg K )
        spec.addField(new FDSRecordSpec.StringFld(MATL_SPECIFIC_HEAT_RAMP, null)); // CHAR
        addSpec(spec);
    }

    // MESH...
    private static void addMESH() {
        // MESH registers grid counts, extent, display settings and the evacuation flags.
        FDSRecordSpec spec = new FDSRecordSpec("MESH");
        addFYI(spec, MESH_FYI);
        spec.addField(new FDSRecordSpec.StringFld(MESH_COLOR, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(MESH_CYLINDRICAL, false)); // LOGICAL
        // The IJK default is (10, 10, 10), so the array has three elements. Each element also
        // defaults to 10 and is checked with IntVR.above(1, true).
        spec.addField(new FDSRecordSpec.ArrayFld<Integer>(MESH_IJK, new FDSArray(10, 10, 10), // INT[IJK](Rectangular)
                                                                                              // / [2](Cylindrical)
                new FDSRecordSpec.IntFld(null, 10, IntVR.above(1, true)))); // INT[IJK](Rectangular) / [2](Cylindrical)
        spec.addField(new FDSRecordSpec.StringFld(MESH_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(MESH_MULT_ID, null));
        // The RGB default is (0, 0, 0), passed as three doubles to the colour builder.
        spec.addField(getColorField(MESH_RGB, 0.0, 0.0, 0.0)); // INT[3] ( 0 <= x <= 255 ) defaults to { 0, 0, 0 }
        // SYNCHRONIZE defaults to true.
        spec.addField(new FDSRecordSpec.BooleanFld(MESH_SYNCHRONIZE, true)); // LOGICAL (One unique MESH)
        spec.addField(getTransparencyFld(MESH_TRANSPARENCY)); // REAL
        // The default is asUDArray(SI.METER, 0, 1, 0, 1, 0, 1), six metre values. The elements
        // themselves have null defaults, unlike getXBField, which gives 0.0.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(MESH_XB, asUDArray(SI.METER, 0, 1, 0, 1, 0, 1) // REAL[](m)
                                                             , new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER)));

        spec.addField(new FDSRecordSpec.BooleanFld(MESH_EVACUATION, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MESH_EVAC_HUMANS, false)); // LOGICAL
        // EVAC_Z_OFFSET defaults to 1.0 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MESH_EVAC_Z_OFFSET, 1.0, SI.METER)); // REAL
        addSpec(spec);
    }

    // MISC...
    private static void addMISC() {
        // MISC registers scalars, flags, array defaults and the evacuation settings on one spec.
        FDSRecordSpec spec = new FDSRecordSpec("MISC");
        addFYI(spec, MISC_FYI);
        // scalar REAL...
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_HUMIDITY, 40.0, DoubleVR.between(0.0, 100.0, true, true))); // REAL
                                                                                                                   // (0-100)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_LAPSE_RATE, 0.0, SI.KELVIN.alternate(SI.CELSIUS.toString())
                .divide(SI.METER))); // REAL
        // P_INF defaults to 101325.0 Pa, one standard atmosphere.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_P_INF, 101325.0, DoubleVR.above(0.0, true), SI.PASCAL)); // REAL
                                                                                                                     // (Pa)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_TMPA, 20.0, SI.CELSIUS)); // REAL (degrees C)
        // U0, V0 and W0 all default to 0.0 m/s.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_U0, 0.0, SI.METER.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_V0, 0.0, SI.METER.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_W0, 0.0, SI.METER.divide(SI.SECOND)));// REAL
        // BACKGROUND_SPECIES defaults to "AIR".
        spec.addField(new FDSRecordSpec.StringFld(MISC_BACKGROUND_SPECIES, "AIR")); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_BAROCLINIC, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_H_EDDY, false)); // LOGICAL
        // CFL_MAX defaults to 1.0 and CFL_MIN to 0.8. VN_MAX and VN_MIN below get the same pair.
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_CFL_MAX, 1.0)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_CFL_MIN, 0.8)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_CO_PRODUCTION, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_CSMAG, 0.2)); // REAL ( 0 <= x <= 0.25 )
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_DNS, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_ISOTHERMAL, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_POROUS_FLOOR, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_ALLOW_UNDERSIDE_DROPLETS, false)); // LOGICAL
        // PR and SC both default to 0.5 with no range checker.
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_PR, 0.5)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_RADIATION, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_RESTART, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(MISC_RESTART_CHID, null)); // CHAR
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_SC, 0.5)); // REAL ( > 0 )
        // C_FORCED, C_HORIZONTAL and C_VERTICAL default to 0.037, 1.52 and 1.31 as plain doubles.
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_C_FORCED, 0.037)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_C_HORIZONTAL, 1.52)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_C_VERTICAL, 1.31)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_SUPPRESSION, true)); // LOGICAL
        // array stuff...
        FDSArray<UnitDouble> defgvec = asUDArray(SI.METER.divide(SI.SECOND.pow(2)), 0.0, 0.0, -9.81);
        // The GVEC default is defgvec, (0.0, 0.0, -9.81) m/s², so gravity points along negative z
        // at standard magnitude. The elements themselves default to 0.0.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(MISC_GVEC, defgvec, new FDSRecordSpec.UnitDoubleFld(null,
                0.0, SI.METER.divide(SI.SECOND.pow(2))))); // REAL[3] # (m / s^2)
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_VNMAX, 1.0)); // REAL # ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_VNMIN, 0.8)); // REAL # ( > 0 )
        // PredefSurf.INERT.name() yields "INERT", the same text as INERT and VENT's SURF_ID
        // default.
        spec.addField(new FDSRecordSpec.StringFld(MISC_SURF_DEFAULT, PredefSurf.INERT.name())); // CHAR
        // The TEXTURE_ORIGIN default is (0, 0, 0) m. It is built here instead of through
        // getLocField so the array itself has a default.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(MISC_TEXTURE_ORIGIN, asUDArray(SI.METER, 0.0, 0.0, 0.0),
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER))); // REAL[3]
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_EVACUATION_MC_MODE, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(MISC_EVAC_SURF_DEFAULT, PredefSurf.INERT.name())); // CHAR
        // PRESSURE_ITERATIONS and TIME_ITERATIONS both default to 50.
        spec.addField(new FDSRecordSpec.IntFld(MISC_EVAC_PRESSURE_ITERATIONS, 50)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MISC_EVAC_TIME_ITERATIONS, 50)); // INT
        // ASSUMED_GAS_TEMPERATURE is a bare double with a null default and no unit, unlike TMPA,
        // which is in Celsius.
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_ASSUMED_GAS_TEMPERATURE, null)); // REAL (degrees C)
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_BNDF_DEFAULT, true)); // LOGICAL
        // CONDUCTIVITY is in watts per metre-kelvin with a null default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_CONDUCTIVITY, null, //
                SI.WATT.divide(SI.METER).divide(SI.KELVIN))); // REAL( W / (m K) )
        spec.addField(new FDSRecordSpec.DoubleFld(MISC_H_FIXED, null)); // REAL ( W / (m^2 K) )
        // MW is in grams per mole with a null default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_MW, null, SI.GRAM.divide(SI.MOLE))); // REAL g / mole
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_NOISE, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(MISC_RAMP_GX, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(MISC_RAMP_GY, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(MISC_RAMP_GZ, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_SOLID_PHASE_ONLY, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(MISC_THICKEN_OBSTRUCTIONS, false)); // LOGICAL
        // Terrain
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MISC_GROUND_LEVEL, 0.0, SI.METER)); // REAL
        addSpec(spec);
    }

    // MULT...
    private static void addMULT() {
        // MULT registers a DXB box, per-axis steps and lower and upper counts.
        FDSRecordSpec spec = new FDSRecordSpec("MULT");
        // DXB reuses getXBField, so it has six metre elements like an XB box.
        spec.addField(getXBField(MULT_DXB)); // REAL[6]
        // DX, DY, DZ and the DX0, DY0, DZ0 offsets are metre values defaulting to 0.0.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DX, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DY, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DZ, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DX0, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DY0, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(MULT_DZ0, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(MULT_ID, null)); // CHAR
        // The I, J, K and N lower and upper bounds all default to 0, with no range checker.
        spec.addField(new FDSRecordSpec.IntFld(MULT_I_LOWER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_I_UPPER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_J_LOWER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_J_UPPER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_K_LOWER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_K_UPPER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_N_LOWER, 0)); // INT
        spec.addField(new FDSRecordSpec.IntFld(MULT_N_UPPER, 0)); // INT
        addSpec(spec);
    }

    // OBST...
    private static void addOBST() {
        // OBST registers geometry, surfaces, boundary-file flags, appearance and control links,
        // then the evacuation pair.
        FDSRecordSpec spec = new FDSRecordSpec("OBST");
        addFYI(spec, OBST_FYI);
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_ALLOW_VENT, true)); // LOGICAL
        // Seven booleans, each defaulting to true.
        FDSRecordSpec.ArrayFld<Boolean> bndfFaceFld = new FDSRecordSpec.ArrayFld<Boolean>(OBST_BNDF_FACE, new FDSRecordSpec.BooleanFld(null, true), 7); // LOGICAL[7] (-3 ... 3)
        // The offset of -3 lines the seven slots up with the -3 ... 3 range noted on the array:
        // three negative faces, 0 and three positive faces.
        bndfFaceFld.setIndexOffsets(-3);
        spec.addField(bndfFaceFld);
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_BNDF_OBST, true)); // LOGICAL
        // BULK_DENSITY is in kg/m³ with a default of -1.0.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(OBST_BULK_DENSITY, -1.0, SI.KILOGRAM.divide(SI.METER.pow(3)))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(OBST_COLOR, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(OBST_CTRL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(OBST_DEVC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(OBST_MULT_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_OUTLINE, false)); // LOGICAL
        // PERMIT_HOLE, REMOVABLE, SAWTOOTH, ALLOW_VENT and BNDF_OBST default to true. OUTLINE and
        // THICKEN default to false.
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_PERMIT_HOLE, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_REMOVABLE, true)); // LOGICAL
        // Registered as a three-element RGB array despite the INT note.
        spec.addField(getColorField(OBST_RGB)); // INT
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_SAWTOOTH, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.StringFld(OBST_SURF_ID, null)); // CHAR
        // SURF_IDS has three string slots and SURF_ID6 has six. Both have null element defaults.
        spec.addField(new FDSRecordSpec.ArrayFld<String>(OBST_SURF_IDS, new FDSRecordSpec.StringFld(null, null), 3)); // CHAR[3]
        spec.addField(new FDSRecordSpec.ArrayFld<String>(OBST_SURF_ID6, new FDSRecordSpec.StringFld(null, null), 6)); // CHAR[6]
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_THICKEN, false)); // LOGICAL
        // TEXTURE_ORIGIN is a three-element metre point from getLocField, with no array default.
        spec.addField(getLocField(OBST_TEXTURE_ORIGIN)); // REAL[3]
        spec.addField(getTransparencyFld(OBST_TRANSPARENCY)); // REAL
        spec.addField(getXBField(OBST_XB));
        // evacuation stuff...
        spec.addField(new FDSRecordSpec.BooleanFld(OBST_EVACUATION, false));
        // MESH_ID defaults to null, the same as on HOLE and VENT.
        spec.addField(new FDSRecordSpec.StringFld(OBST_MESH_ID, null));
        addSpec(spec);
    }

    // PART...
    private static void addPART() {
        // PART registers lifetime, physical properties, diameters, velocities, insertion settings
        // and flags.
        FDSRecordSpec spec = new FDSRecordSpec("PART");
        addFYI(spec, PART_FYI);
        // AGE defaults to 100000.0 s, checked with DoubleVR.above(0.0, false).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_AGE, 100000.0, DoubleVR.above(0.0, false), SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PART_COLOR, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(PART_CTRL_ID, null)); // CHAR
        // DENSITY defaults to 1000.0 kg/m³.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_DENSITY, 1000.0, DoubleVR.above(0.0, false), SI.KILOGRAM
                .divide(SI.METER.pow(3)))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PART_DEVC_ID, null)); // CHAR
        // DIAMETER is in micrometres: the default of 500.0 is 0.5 mm.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_DIAMETER, 500.0, DoubleVR.above(0.0, true), SI.MICRO(SI.METER))); // REAL
                                                                                                                              // micro
                                                                                                                              // meter
        spec.addField(new FDSRecordSpec.IntFld(PART_DROPLETS_PER_SECOND, -1, IntVR.above(1, true))); // INT
        // DT_INSERT defaults to 0.01 s, checked with DoubleVR.above(0.0, false).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_DT_INSERT, 0.01, DoubleVR.above(0.0, false), SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(PART_EVAPORATE, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(PART_FUEL, false)); // LOGICAL
        // GAMMA_D defaults to 2.4, and SIGMA_D below has a null default.
        spec.addField(new FDSRecordSpec.DoubleFld(PART_GAMMA_D, 2.4)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_HEAT_OF_COMBUSTION, null, SI.KILO(SI.JOULE).divide(
                SI.KILOGRAM))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_HEAT_OF_VAPORIZATION, null, SI.KILO(SI.JOULE).divide(
                SI.KILOGRAM))); // REAL
        // The default horizontal velocity is 0.2 m/s. VERTICAL_VELOCITY, added later, defaults to
        // 0.5 m/s.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_HORIZONTAL_VELOCITY, 0.2, SI.METER.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PART_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_INITIAL_TEMPERATURE, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(PART_MASSLESS, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_MASS_PER_VOLUME, 1.0, DoubleVR.above(0.0, true), SI.KILOGRAM
                .divide(SI.METER.pow(3)))); // REAL
        // MAXIMUM_DIAMETER defaults to Double.POSITIVE_INFINITY micrometres, so it has no finite
        // upper default. MINIMUM_DIAMETER defaults to 20.0 micrometres.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_MAXIMUM_DIAMETER, Double.POSITIVE_INFINITY, SI.MICRO(SI
                .METER))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_MINIMUM_DIAMETER, 20.0, SI.MICRO(SI.METER))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_MELTING_TEMPERATURE, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(PART_MONODISPERSE, false)); // LOGICAL
        // NUMBER_INITIAL_DROPLETS defaults to 0, checked with IntVR.above(0, true).
        spec.addField(new FDSRecordSpec.IntFld(PART_NUMBER_INITIAL_DROPLETS, 0, IntVR.above(0, true))); // INT
        // QUANTITIES is a variable-length string list.
        spec.addField(new FDSRecordSpec.ListFld<String>(PART_QUANTITIES, null, new FDSRecordSpec.StringFld(null, null))); // CHAR[]
        spec.addField(getColorField(PART_RGB)); // INT[3]
        spec.addField(new FDSRecordSpec.IntFld(PART_SAMPLING_FACTOR, -1)); // INT
        spec.addField(new FDSRecordSpec.DoubleFld(PART_SIGMA_D, null)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PART_SPEC_ID, null)); // CHAR
        // SPECIFIC_HEAT is in kJ/(kg·K). MATL's field uses J/(g·K), which is numerically the same.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_SPECIFIC_HEAT, null, SI.KILO(SI.JOULE).divide(
                SI.KILOGRAM.multiply(SI.KELVIN)))); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(PART_STATIC, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_VAPORIZATION_TEMPERATURE, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PART_VERTICAL_VELOCITY, 0.5, SI.METER.divide(SI.SECOND))); // REAL
        spec.addField(getXBField(PART_XB)); // REAL(m)
        spec.addField(new FDSRecordSpec.BooleanFld(PART_WATER, false)); // LOGICAL
        addSpec(spec);
    }

    // PERS...
    private static void addPERS() {
        // PERS registers the five distribution groups first, then the force-model, wall, noise,
        // smoke, time-step, graphics and output fields.
        FDSRecordSpec spec = new FDSRecordSpec("PERS");
        spec.addField(new FDSRecordSpec.StringFld(PERS_ID, null)); // CHAR
        addFYI(spec, PERS_FYI);

        spec.addField(new FDSRecordSpec.StringFld(PERS_DEFAULT_PROPERTIES, null)); // CHAR
        // Detection group: DIST defaults to 0, MEAN and LOW to 0.0 s, and HIGH to Double.MAX_VALUE
        // s, the largest finite double.
        spec.addField(new FDSRecordSpec.IntFld(PERS_DET_EVAC_DIST, 0)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DET_MEAN, 0.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DET_LOW, 0.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DET_HIGH, Double.MAX_VALUE, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_DET_PARA, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_DET_PARA2, 0.0)); // REAL

        // The pre-evacuation group has the same defaults as the detection group.
        spec.addField(new FDSRecordSpec.IntFld(PERS_PRE_EVAC_DIST, 0)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_PRE_MEAN, 0.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_PRE_LOW, 0.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_PRE_HIGH, Double.MAX_VALUE, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_PRE_PARA, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_PRE_PARA2, 0.0)); // REAL

        // The diameter group is in metres, with DIST defaulting to -1, MEAN to -10.0, LOW to 0.0
        // and HIGH to 999.0.
        spec.addField(new FDSRecordSpec.IntFld(PERS_DIAMETER_DIST, -1)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DIA_MEAN, -10.0, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DIA_LOW, 0.0, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DIA_HIGH, 999.0, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_DIA_PARA, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_DIA_PARA2, 0.0)); // REAL

        spec.addField(new FDSRecordSpec.IntFld(PERS_VELOCITY_DIST, -1)); // INT
        // The velocity units come from SIUS.unit(UnitSystem.VELOCITY) instead of being built from
        // SI units here. VEL_MEAN defaults to 1.25.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_VEL_MEAN, 1.25, SIUS.unit(UnitSystem.VELOCITY))); // REAL (m/s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_VEL_LOW, 0.0, SIUS.unit(UnitSystem.VELOCITY))); // REAL (m/s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_VEL_HIGH, 999.0, SIUS.unit(UnitSystem.VELOCITY))); // REAL (m/s)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_VEL_PARA, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_VEL_PARA2, 0.0)); // REAL

        // The TAU group is in seconds: MEAN defaults to 1.0, LOW to 0.0 and HIGH to 999.0.
        spec.addField(new FDSRecordSpec.IntFld(PERS_TAU_EVAC_DIST, -1)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_TAU_MEAN, 1.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_TAU_LOW, 0.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_TAU_HIGH, 999.0, SI.SECOND)); // REAL(sec)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_TAU_PARA, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_TAU_PARA2, 0.0)); // REAL

        // FCONST_A defaults to 2000.0 N, and FCONST_B to 0.08 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_FCONST_A, 2000.0, SI.NEWTON)); // REAL(N), effective force
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_FCONST_B, 0.08, SI.METER)); // REAL(m)

        // A bare double defaulting to 0.3, with no unit despite the metre note.
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_L_NON_SP, 0.3)); // REAL (m)
        // C_YOUNG defaults to 120000.0 N and KAPPA to 40000.0 N.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_C_YOUNG, 120000.0, SI.NEWTON)); // REAL (N)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_KAPPA, 40000.0, SI.NEWTON)); // REAL (N)
        // D_TORSO_MEAN defaults to 0.3 m and D_SHOULDER_MEAN to 0.19 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_D_TORSO_MEAN, 0.3, SI.METER)); // REAL (m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_D_SHOULDER_MEAN, 0.19, SI.METER)); // REAL (m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_TAU_ROT, 0.2, SI.SECOND)); // REAL (sec)
        // The unit comes from SIUS.unit(UnitSystem.MOMENT_OF_INERTIA), and the default is -0.4.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_M_INERTIA, -0.4, SIUS.unit(UnitSystem.MOMENT_OF_INERTIA))); // REAL (kg*m^2)

        // FAC_A_WALL, FAC_B_WALL and LAMBDA_WALL are bare doubles defaulting to 1.0, 0.5 and 0.2.
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_FAC_A_WALL, 1.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_FAC_B_WALL, 0.5)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_LAMBDA_WALL, 0.2)); // REAL
        // FC_DAMPING and V_ANGULAR take their units from SIUS. V_ANGULAR uses
        // ROTATIONS_PER_SECOND, whatever its m/s note says.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_FC_DAMPING, 200.0, SIUS.unit(UnitSystem.RADIAL_DAMPING_FORCE_COEFFICIENT))); // REAL (kg/s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_V_ANGULAR, 2.0, SIUS.unit(UnitSystem.ROTATIONS_PER_SECOND))); // REAL (m/s)

        // NOISEME, NOISETH and NOISECM default to 0.0, 0.01 and 3.0 as bare doubles.
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_NOISEME, 0.0)); // REAL (dB)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_NOISETH, 0.01)); // REAL (dB)
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_NOISECM, 3.0)); // REAL

        // HUMAN_SMOKE_HEIGHT defaults to 1.6 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_HUMAN_SMOKE_HEIGHT, 1.6, SI.METER)); // REAL (m)
        // The unit comes from SIUS.unit(UnitSystem.SOOT_DENSITY), and the default is -999.9.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_TDET_SMOKE_DENS, -999.9, SIUS.unit(UnitSystem.SOOT_DENSITY))); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PERS_FED_DOOR_CRIT, 1.0e-6)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_SMOKE_MIN_SPEED, 0.1, SIUS.unit(UnitSystem.VELOCITY))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_DENS_INIT, 0.0, SIUS.unit(UnitSystem.AGENT_DENSITY))); // REAL

        // The EVAC_DT_MAX default (0.01 s) is ten times the EVAC_DT_MIN default (0.001 s).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_EVAC_DT_MAX, 0.01, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PERS_EVAC_DT_MIN, 0.001, SI.SECOND)); // REAL

        // --- Graphics-related stuff ---
        spec.addField(new FDSRecordSpec.BooleanFld(PERS_NOT_RANDOM, false)); // LOGICAL

        // COLOR_METHOD is an integer defaulting to -1.
        spec.addField(new FDSRecordSpec.IntFld(PERS_COLOR_METHOD, -1)); // INT
        // The avatar gets a default colour name, "ROYAL BLUE 4", but AVATAR_RGB below has no
        // default triple.
        spec.addField(new FDSRecordSpec.StringFld(PERS_AVATAR_COLOR, "ROYAL BLUE 4")); // CHAR
        spec.addField(getColorField(PERS_AVATAR_RGB)); // INT[3]
        // The dead-agent colour has both a name default, "CYAN", and an RGB default of (0, 255,
        // 255), which are the cyan components.
        spec.addField(new FDSRecordSpec.StringFld(PERS_DEAD_COLOR, "CYAN")); // CHAR
        spec.addField(getColorField(PERS_DEAD_RGB, 0.0, 255.0, 255.0)); // INT[3]

        // All four OUTPUT_ flags default to false.
        spec.addField(new FDSRecordSpec.BooleanFld(PERS_OUTPUT_SPEED, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(PERS_OUTPUT_FED, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(PERS_OUTPUT_CONTACT_FORCE, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(PERS_OUTPUT_TOTAL_FORCE, false)); // LOGICAL
        addSpec(spec);
    }

    // PROF...
    private static void addPROF() {
        // PROF holds FYI, IOR, ID, QUANTITY and an XYZ point.
        FDSRecordSpec spec = new FDSRecordSpec("PROF");
        addFYI(spec, PROF_FYI);
        // IOR here is a plain IntFld with a null default and no range checker.
        spec.addField(new FDSRecordSpec.IntFld(PROF_IOR, null)); // INT
        spec.addField(new FDSRecordSpec.StringFld(PROF_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(PROF_QUANTITY, null)); // CHAR
        spec.addField(getLocField(PROF_XYZ)); // REAL[3](m)
        addSpec(spec);
    }

    // PROP...
    private static void addPROP() {
        // PROP registers detector, sprinkler, thermocouple and cable parameters. Most have
        // non-null defaults.
        FDSRecordSpec spec = new FDSRecordSpec("PROP");
        // ACTIVATION_TEMPERATURE defaults to 74.0 °C.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_ACTIVATION_TEMPERATURE, 74.0, SI.CELSIUS)); // REAL
        // ACTIVATION_OBSCURATION defaults to 3.28 percent per metre, built as NonSI.PERCENT over
        // SI.METER.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_ACTIVATION_OBSCURATION, 3.28, NonSI.PERCENT.divide(SI
                .METER))); // REAL( % / m )
        spec.addField(new FDSRecordSpec.DoubleFld(PROP_ALPHA_C, 1.8)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PROP_ALPHA_E, 0.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PROP_BETA_C, 1.0)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PROP_BETA_E, 1.0)); // REAL
        // The bead density default is 8908.0 kg/m³ and the bead diameter default is 0.001 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_BEAD_DENSITY, 8908.0, SI.KILOGRAM.divide(SI.METER.pow(3)))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_BEAD_DIAMETER, 0.001, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(PROP_BEAD_EMISSIVITY, 0.85)); // REAL
        // BEAD_SPECIFIC_HEAT defaults to 0.44 kJ/(kg·K).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_BEAD_SPECIFIC_HEAT, 0.44, SI.KILO(SI.JOULE).divide(
                SI.KILOGRAM).divide(SI.KELVIN))); // REAL
        // The unit is the square root of metres per second, via root(2).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_C_FACTOR, 0.0, SI.METER.divide(SI.SECOND).root(2))); // REAL
        // CABLE_DIAMETER, CABLE_JACKET_THICKNESS and CABLE_MASS_PER_LENGTH are the PROP fields
        // that carry DoubleVR.above(0.0, true).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_CABLE_DIAMETER, 0.02, DoubleVR.above(0.0, true), SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_CABLE_FAILURE_TEMPERATURE, 400.0, SI.CELSIUS)); // REAL
                                                                                                           // (degrees
                                                                                                           // C)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_CABLE_JACKET_THICKNESS, 0.002, DoubleVR.above(0.0, true), SI
                .METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_CABLE_MASS_PER_LENGTH, 0.5, DoubleVR.above(0.0, true), SI.KILOGRAM
                .divide(SI.METER))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_CHARACTERISTIC_VELOCITY, 1.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_DROPLET_VELOCITY, 0.0, SI.METER.divide(SI.SECOND))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_DT_INSERT, 0.01, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_ORIFICE_DIAMETER, 0.0, SI.METER)); // REAL
        // FLOW_RATE is in litres per minute with a null default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_FLOW_RATE, null, NonSI.LITER.divide(NonSI.MINUTE))); // REAL
                                                                                                                // (L
                                                                                                                // /
                                                                                                                // min)
        spec.addField(new FDSRecordSpec.StringFld(PROP_FLOW_RAMP, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_FLOW_TAU, 0.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_GAUGE_TEMPERATURE, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PROP_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_INITIAL_TEMPERATURE, null, SI.CELSIUS)); // REAL
        // K_FACTOR is in litres per minute divided by the square root of an atmosphere, with a
        // default of 1.0.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_K_FACTOR, 1.0, NonSI.LITER
                .divide(NonSI.MINUTE)
                .divide(NonSI.ATMOSPHERE.root(2)))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_LENGTH, 1.8, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_OFFSET, 0.05, SI.METER)); // REAL
        // OPERATING_PRESSURE defaults to 1.0 atmosphere.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_OPERATING_PRESSURE, 1.0, NonSI.ATMOSPHERE)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PROP_PART_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(PROP_PRESSURE_RAMP, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(PROP_QUANTITY, null)); // CHAR
        // The unit is the square root of metre-seconds, and the default is 100.0.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(PROP_RTI, 100.0, SI.METER.multiply(SI.SECOND).root(2))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PROP_SPEC_ID, null)); // CHAR
        // The SPRAY_ANGLE default is (60, 75) degrees from asUDArray, so the array has two
        // elements. Each element also defaults to 0.0 degrees.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(PROP_SPRAY_ANGLE, asUDArray(NonSI.DEGREE_ANGLE, 60, 75), //
                new FDSRecordSpec.UnitDoubleFld(null, 0.0, NonSI.DEGREE_ANGLE))); // REAL
        spec.addField(new FDSRecordSpec.StringFld(PROP_SPRAY_PATTERN_TABLE, null)); // CHAR

        spec.addField(new FDSRecordSpec.StringFld(PROP_SMOKEVIEW_ID, null)); // CHAR
        // DROPLETS_PER_SECOND defaults to 5000, checked with IntVR.above(1, true).
        spec.addField(new FDSRecordSpec.IntFld(PROP_DROPLETS_PER_SECOND, 5000, IntVR.above(1, true))); // INT
        addSpec(spec);
    }

    // RADI...
    private static void addRADI() {
        // RADI fields have mostly non-null defaults, and the integer counts carry lower-bound
        // checkers.
        FDSRecordSpec spec = new FDSRecordSpec("RADI");
        // ANGLE_INCREMENT defaults to 5, checked with IntVR.above(1, true).
        spec.addField(new FDSRecordSpec.IntFld(RADI_ANGLE_INCREMENT, 5, IntVR.above(1, true))); // INT
        spec.addField(new FDSRecordSpec.BooleanFld(RADI_CH4_BANDS, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(RADI_KAPPA0, 0.0, SI.METER.pow(-1))); // REAL
        spec.addField(new FDSRecordSpec.IntFld(RADI_NMIEANG, 15)); // INT
        // NUMBER_RADIATION_ANGLES defaults to 100, checked with IntVR.above(0, true).
        spec.addField(new FDSRecordSpec.IntFld(RADI_NUMBER_RADIATION_ANGLES, 100, IntVR.above(0, true))); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(RADI_PATH_LENGTH, null, SI.METER));
        // RADIATIVE_FRACTION defaults to 0.35 with a 0 to 1 range checker.
        spec.addField(new FDSRecordSpec.DoubleFld(RADI_RADIATIVE_FRACTION, 0.35, DoubleVR.between(0.0, 1.0, true, true))); // REAL
        // RADTMP defaults to 900.0 °C.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(RADI_RADTMP, 900.0, DoubleVR.above(0.0, true), SI.CELSIUS)); // REAL
                                                                                                                   // (degrees
                                                                                                                   // C)
        spec.addField(new FDSRecordSpec.IntFld(RADI_TIME_STEP_INCREMENT, 3, IntVR.above(1, true))); // INT
        spec.addField(new FDSRecordSpec.BooleanFld(RADI_WIDE_BAND_MODEL, false)); // LOGICAL
        addSpec(spec);
    }

    // RAMP...
    private static void addRAMP() {
        // RAMP holds FYI, DEVC_ID, ID and one each of F, T and X.
        FDSRecordSpec spec = new FDSRecordSpec("RAMP");
        addFYI(spec, RAMP_FYI);
        spec.addField(new FDSRecordSpec.StringFld(RAMP_DEVC_ID, null)); // CHAR
        // F, T and X are bare doubles with null defaults.
        spec.addField(new FDSRecordSpec.DoubleFld(RAMP_F, null)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(RAMP_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.DoubleFld(RAMP_T, null)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(RAMP_X, null)); // REAL
        addSpec(spec);
    }

    // REAC...
    private static void addREAC() {
        // countVR and fractionVR are single checker objects shared by several REAC fields.
        DoubleVR countVR = DoubleVR.above(0.0, true);
        DoubleVR fractionVR = DoubleVR.between(0.0, 1.0, true, true);
        FDSRecordSpec spec = new FDSRecordSpec("REAC");
        addFYI(spec, REAC_FYI);
        // BOF is in cubic centimetres per mole-second, built from SI.CENTI(SI.METER).pow(3).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_BOF, null, SI.CENTI(SI.METER).pow(3).divide(
                SI.MOLE).divide(SI.SECOND))); // Real ( (cm)^3 / (mole*s ) )
        // C defaults to 3.0 and H to 8.0. O, N and OTHER default to 0.0. All five use countVR.
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_C, 3.0, countVR)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_C_EDC, 0.1)); // REAL ( 0.05 <= x <= 2 )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_CO_YIELD, 0.0, fractionVR)); // REAL (0 <= x <= 1)
        // CRITICAL_FLAME_TEMPERATURE defaults to 1427.0 °C, which is 1700.15 K.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_CRITICAL_FLAME_TEMPERATURE, 1427.0, SI.CELSIUS)); // REAL
                                                                                                              // (degrees
                                                                                                              // C)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_E, null, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)))); // REAL
        spec.addField(new FDSRecordSpec.BooleanFld(REAC_EDDY_DISSIPATION, true)); // Logical
        // EPUMO2 defaults to 13100.0 kJ/kg.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_EPUMO2, 13100.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM))); // REAL
                                                                                                                      // (kJ
                                                                                                                      // /
                                                                                                                      // kg)
                                                                                                                      // Heat
                                                                                                                      // per
                                                                                                                      // unit
                                                                                                                      // Mass
                                                                                                                      // of
                                                                                                                      // Oxygen
        spec.addField(new FDSRecordSpec.StringFld(REAC_FUEL, null)); // CHAR
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_H, 8.0, countVR)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_H2_YIELD, 0.0, fractionVR)); // Real (0 <= x <= 1) : mass yield
                                                                                    // of H2
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_HEAT_OF_COMBUSTION, null, SI.
                KILO(SI.JOULE).divide(SI.KILOGRAM))); // REAL ( kJ / kg )
        // HRRPUA_SHEET defaults to 0.0 kW/m² and HRRPUV_AVERAGE to 2500.0 kW/m³.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_HRRPUA_SHEET, 0.0, SI.KILO(SI.WATT).divide(
                SI.METER.pow(2)))); // Real ( kW / m^2 ) : heat release rate per unit area sheet
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_HRRPUV_AVERAGE, 2500.0, SI.KILO(SI.WATT).divide(
                SI.METER.pow(3)))); // REAL (kW / m^3 )
        spec.addField(new FDSRecordSpec.StringFld(REAC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(REAC_IDEAL, false)); // Logical
        // MASS_EXTINCTION_COEFFICIENT defaults to 8700.0 m²/kg, checked with DoubleVR.above(0.0,
        // false).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_MASS_EXTINCTION_COEFFICIENT, 8700.0,
                DoubleVR.above(0.0, false), SI.METER.pow(2).divide(SI.KILOGRAM))); // REAL (m^2 / kg)
        // MAXIMUM_VISIBILITY defaults to 30.0 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_MAXIMUM_VISIBILITY, 30.0, DoubleVR.above(0.0, true), SI.METER)); // REAL
                                                                                                                            // (
                                                                                                                            // m
                                                                                                                            // )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(REAC_MW_OTHER, 28.0, DoubleVR.above(0.0, false), SI.
                GRAM.divide(SI.MOLE))); // REAL g / mol
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_N, 0.0, countVR)); // REAL ( > 0 )
        // N_S and NU are variable-length lists of doubles with null element defaults.
        spec.addField(new FDSRecordSpec.ListFld<Double>(REAC_N_S, null, new FDSRecordSpec.DoubleFld(null, null))); // REAL
                                                                                                                   // []
        spec.addField(new FDSRecordSpec.ListFld<Double>(REAC_NU, null, new FDSRecordSpec.DoubleFld(null, null))); // REAL
                                                                                                                   // []
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_O, 0.0, countVR)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_OTHER, 0.0, countVR)); // REAL ( > 0 )
        spec.addField(new FDSRecordSpec.StringFld(REAC_OXIDIZER, null)); // CHAR
        // SOOT_YIELD defaults to 0.01 and SOOT_H_FRACTION to 0.1, both checked by fractionVR.
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_SOOT_YIELD, 0.01, fractionVR)); // REAL (0 <= x <= 1)
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_SOOT_H_FRACTION, 0.1, fractionVR)); // REAL (0 <= x <= 1)
        // VISIBILITY_FACTOR defaults to 3.0, checked with DoubleVR.above(0.0, true).
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_VISIBILITY_FACTOR, 3.0, DoubleVR.above(0.0, true))); // REAL (
                                                                                                              // > 0
                                                                                                              // )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_X_O2_LL, 0.15, DoubleVR.above(0.0, true))); // REAL ( > 0 )
        // Y_F_INLET defaults to 1.0 and Y_O2_INFTY to 0.23, both checked by fractionVR.
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_Y_F_INLET, 1.0, fractionVR)); // Real( 0 <= Y_F_INLET <= 1 )
        spec.addField(new FDSRecordSpec.DoubleFld(REAC_Y_O2_INFTY, 0.23, fractionVR)); // Real( 0 <= Y_O2_INFTY <= 1 )
        addSpec(spec);
    }

    // SLCF...
    private static void addSLCF() {
        // SLCF holds FYI, a mesh number, a part id, three plane positions, QUANTITY, SPEC_ID, a
        // VECTOR flag and an XB box.
        FDSRecordSpec spec = new FDSRecordSpec("SLCF");
        addFYI(spec, SLCF_FYI);
        // MESH_NUMBER has a null default and is checked with IntVR.above(0, false).
        spec.addField(new FDSRecordSpec.IntFld(SLCF_MESH_NUMBER, null, IntVR.above(0, false))); // INT ( > 0 )
        spec.addField(new FDSRecordSpec.StringFld(SLCF_PART_ID, null)); // CHAR
        // PBX, PBY and PBZ are metre values with null defaults, so none is set unless it is given.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SLCF_PBX, null, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SLCF_PBY, null, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SLCF_PBZ, null, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.StringFld(SLCF_QUANTITY, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(SLCF_SPEC_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(SLCF_VECTOR, false)); // LOGICAL
        spec.addField(getXBField(SLCF_XB)); // REAL[6](m)
        addSpec(spec);
    }

    // SPEC...
    private static void addSPEC() {
        // SPEC registers absorption, transport properties, an initial mass fraction, an extinction
        // coefficient, a molecular weight and Lennard-Jones parameters.
        FDSRecordSpec spec = new FDSRecordSpec("SPEC");
        addFYI(spec, SPEC_FYI);
        spec.addField(new FDSRecordSpec.BooleanFld(SPEC_ABSORBING, false)); // LOGICAL
        // CONDUCTIVITY is in watts per metre-kelvin with a null default.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_CONDUCTIVITY, null, SI.WATT.divide(SI.METER).divide(SI.
                KELVIN))); // REAL ( W / (m K) )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_DIFFUSIVITY, null, SI.METER.pow(2).divide(SI.SECOND))); // REAL
                                                                                                                    // (
                                                                                                                    // m
                                                                                                                    // ^
                                                                                                                    // 2
                                                                                                                    // /
                                                                                                                    // s
                                                                                                                    // )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_EPSILONKLJ, 0.0, SI.KELVIN)); // REAL ( K )
        // ID is added after EPSILONKLJ, keeping the alphabetical order.
        spec.addField(new FDSRecordSpec.StringFld(SPEC_ID, null)); // CHAR
        // MASS_FRACTION_0 defaults to 0.0 as a bare double.
        spec.addField(new FDSRecordSpec.DoubleFld(SPEC_MASS_FRACTION_0, 0.0)); // REAL
        // MASS_EXTINCTION_COEFFICIENT defaults to 0.0 m²/kg, checked with DoubleVR.above(0.0,
        // true).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_MASS_EXTINCTION_COEFFICIENT, 0.0, DoubleVR.above(0.0, true), SI.METER.pow(2).divide(
                SI.KILOGRAM))); // REAL ( m^2 / kg )
        // MW defaults to 29.0 g/mol.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_MW, 29.0, SI.GRAM.divide(SI.MOLE))); // REAL ( g/mole )
        // SIGMALJ defaults to 0.0 ångström.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_SIGMALJ, 0.0, NonSI.ANGSTROM)); // REAL (Angstroms)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SPEC_VISCOSITY, null, SI.KILOGRAM.divide(
                SI.METER).divide(SI.SECOND))); // REAL ( kg / (m
                                               // s) )
        addSpec(spec);
    }

    // SURF...
    private static void addSURF() {
        // SURF builds four list fields first, registers the rest in roughly alphabetical order,
        // and inserts the four pre-built fields at their alphabetical places.
        FDSRecordSpec spec = new FDSRecordSpec("SURF");

        // These four fields are held in local variables so setIndexOffset(0) can be applied before
        // addField registers them. The variables use the raw ListFld type.
        FDSRecordSpec.ListFld tauMFField = new FDSRecordSpec.ListFld<UnitDouble>(SURF_TAU_MF, null, new FDSRecordSpec.UnitDoubleFld(null, 1.0, SI.SECOND)); // REAL
        FDSRecordSpec.ListFld rampMFField = new FDSRecordSpec.ListFld<String>(SURF_RAMP_MF, null, new FDSRecordSpec.StringFld(null, null)); // CHAR
        FDSRecordSpec.ListFld massFluxField = new FDSRecordSpec.ListFld<UnitDouble>(SURF_MASS_FLUX, null, new FDSRecordSpec.UnitDoubleFld(
                null, null, SIUS.unit(UnitSystem.MASS_FLUX))); // REAL
        FDSRecordSpec.ListFld massFracField = new FDSRecordSpec.ListFld<Double>(SURF_MASS_FRACTION, null, new FDSRecordSpec.DoubleFld(null,
                null)); // REAL
        // Sets the index offset to 0 on all four list fields. newZoneListFld does the same for
        // ZONE.
        tauMFField.setIndexOffset(0);
        rampMFField.setIndexOffset(0);
        massFluxField.setIndexOffset(0);
        massFracField.setIndexOffset(0);

        addFYI(spec, SURF_FYI);
        spec.addField(new FDSRecordSpec.BooleanFld(SURF_ADIABATIC, false)); // LOGICAL
        // BACKING defaults to AIR_GAP, whose text is "VOID".
        spec.addField(new FDSRecordSpec.StringFld(SURF_BACKING, AIR_GAP)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(SURF_BURN_AWAY, false)); // LOGICAL
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_CELL_SIZE_FACTOR, 1.0)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(SURF_COLOR, null)); // CHAR
        // CONVECTIVE_HEAT_FLUX defaults to 0.0 kW/m².
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_CONVECTIVE_HEAT_FLUX, 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2)))); // REAL
                                                                                                                                  // (h
                                                                                                                                  // =
                                                                                                                                  // kW
                                                                                                                                  // /
                                                                                                                                  // m^2)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_DT_INSERT, 0.01, SI.SECOND)); // REAL
        // DUCT_PATH defaults to (0, 0), so the array has two elements. The elements themselves
        // have null defaults.
        spec.addField(new FDSRecordSpec.ArrayFld<Integer>(SURF_DUCT_PATH, new FDSArray(0, 0),
                new FDSRecordSpec.IntFld(null, null))); // INT []
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_E_COEFFICIENT, 0.0,
                SI.METER.pow(2).divide(SI.KILOGRAM.divide(SI.SECOND)))); // REAL ( kg / s )
        // EMISSIVITY defaults to 0.9. EMISSIVITY_BACK has a null default. Neither has a range
        // checker.
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_EMISSIVITY, 0.9)); // REAL (0 <= x <= 1)
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_EMISSIVITY_BACK, null)); // REAL (0 <= x <= 1)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_EXTERNAL_FLUX, 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2)))); // REAL
                                                                                                                            // (kW
                                                                                                                            // /
                                                                                                                            // m^2)
        spec.addField(new FDSRecordSpec.BooleanFld(SURF_FREE_SLIP, false)); // LOGICAL
        // GEOMETRY defaults to null, which is the same value as TOP_HAT.
        spec.addField(new FDSRecordSpec.StringFld(SURF_GEOMETRY, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_H_FIXED, null, SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN))); // REAL
                                                                                                                                // (
                                                                                                                                // W
                                                                                                                                // /
                                                                                                                                // m^2
                                                                                                                                // /
                                                                                                                                // degC)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_HEAT_OF_VAPORIZATION, 0.0, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));// REAL
                                                                                                                               // (kJ
                                                                                                                               // /
                                                                                                                               // kg)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_HRRPUA, 0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2)))); // REAL
                                                                                                                      // (kW
                                                                                                                      // /
                                                                                                                      // m^2)
        spec.addField(new FDSRecordSpec.StringFld(SURF_ID, null)); // CHAR
        // IGNITION_TEMPERATURE defaults to 5000.0 °C.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_IGNITION_TEMPERATURE, 5000.0, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_LAYER_DIVIDE, null)); // REAL
        // LEAK_PATH holds two integer slots with null defaults.
        spec.addField(new FDSRecordSpec.ArrayFld<Integer>(SURF_LEAK_PATH, new FDSRecordSpec.IntFld(null, null), 2)); // INT[2]
        // The pre-built MASS_FLUX list, with index offset 0.
        spec.addField(massFluxField);
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_MASS_FLUX_TOTAL, null, SIUS.unit(UnitSystem.MASS_FLUX))); // REAL
        // The pre-built MASS_FRACTION list, with index offset 0.
        spec.addField(massFracField);
        // edge case...
        spec.addField(new FDSRecordSpec.ArrayFld<String>(SURF_MATL_ID, //
                new FDSRecordSpec.StringFld(null, null), SURF_LAYER_DIMENSIONS)); // CHAR []
        // Shaped 20 × 20 by SURF_LAYER_DIMENSIONS, matching MATL_ID.
        spec.addField(new FDSRecordSpec.ArrayFld<Double>(SURF_MATL_MASS_FRACTION, //
                new FDSRecordSpec.DoubleFld(null, null), SURF_LAYER_DIMENSIONS)); // REAL []
        // MAX_PRESSURE defaults to 1.0e12 Pa.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_MAX_PRESSURE, 1.0e12, SI.PASCAL)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_MLRPUA, null, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(
                SI.SECOND))); // REAL ( kg / m^2 / s )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_NET_HEAT_FLUX, 1e12, SI.KILO(SI.WATT).divide(SI.
                METER.pow(2)))); // REAL (kW / m^2)
        spec.addField(new FDSRecordSpec.BooleanFld(SURF_NO_SLIP, false)); // LOGICAL
        // NPPC defaults to 1.
        spec.addField(new FDSRecordSpec.IntFld(SURF_NPPC, 1)); // INT
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_PARTICLE_MASS_FLUX, 0.0, SI.KILOGRAM.divide(SI.
                METER.pow(2)).divide(SI.SECOND))); // REAL ( kg / m^2 / s )
        spec.addField(new FDSRecordSpec.StringFld(SURF_PART_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(SURF_POROUS, false)); // LOGICAL
        // PLE defaults to 0.3.
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_PLE, 0.3)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(SURF_PROFILE, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(SURF_RAMP_EF, null)); // CHAR
        // The pre-built RAMP_MF list, placed among the other RAMP_ strings.
        spec.addField(rampMFField);
        spec.addField(new FDSRecordSpec.StringFld(SURF_RAMP_PART, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(SURF_RAMP_Q, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(SURF_RAMP_T, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(SURF_RAMP_V, null)); // CHAR
        // The default (255, 204, 102) matches DEF_SURF_COLOR component by component.
        spec.addField(getColorField(SURF_RGB, 255.0, 204.0, 102.0)); // INT[3] ( 0 <= x <= 255 )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_ROUGHNESS, 0.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_SPREAD_RATE, 0.0, SI.METER.divide(SI.SECOND))); // REAL
        // STRETCH_FACTOR defaults to 2.0.
        spec.addField(new FDSRecordSpec.DoubleFld(SURF_STRETCH_FACTOR, 2.0)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_SURFACE_DENSITY, -1.0, SI.KILOGRAM.divide(
                SI.METER.pow(2)))); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TAU_EF, 1.0, SI.SECOND)); // REAL
        // The pre-built TAU_MF list. Its elements default to 1.0 s, like the scalar TAU_ fields
        // around it.
        spec.addField(tauMFField);
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TAU_PART, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TAU_Q, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TAU_T, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TAU_V, 1.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TEXTURE_HEIGHT, 1.0, SI.METER)); // REAL
        spec.addField(new FDSRecordSpec.StringFld(SURF_TEXTURE_MAP, null)); // CHAR
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TEXTURE_WIDTH, 1.0, SI.METER)); // REAL
        // THICKNESS has SURF_LAYER_DIMENSIONS[0] = 20 slots, each defaulting to 0.1 m.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(SURF_THICKNESS, new FDSRecordSpec.UnitDoubleFld(null, 0.1, SI.
                METER), SURF_LAYER_DIMENSIONS[0])); // REAL[]
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TMP_BACK, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TMP_FRONT, null, SI.CELSIUS)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_TMP_INNER, null, SI.CELSIUS)); // REAL
        spec.addField(getTransparencyFld(SURF_TRANSPARENCY)); // REAL
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_VEL, 0.0,
                SI.METER.divide(SI.SECOND))); // REAL (m/s)
        // VEL_T defaults to (0, 0) m/s, so the array has two elements. The elements themselves
        // have null defaults.
        spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>(SURF_VEL_T, //
                asUDArray(SI.METER.divide(SI.SECOND), 0.0, 0.0),
                        new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER.divide(SI.SECOND)))); // REAL []
                                                                                                   // (m / s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_VOLUME_FLUX, 0.0,
                SI.METER.pow(3).divide(SI.SECOND))); // REAL
        // XYZ is a three-element metre point from getLocField.
        spec.addField(getLocField(SURF_XYZ)); // REAL[3]
        // Z0 defaults to 10.0 m.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(SURF_Z0, 10.0, SI.METER)); // REAL
        addSpec(spec);
    }

    // TABL...
    private static void addTABL() {
        // TABL holds FYI, ID and one TABLE_DATA list.
        FDSRecordSpec spec = new FDSRecordSpec("TABL");
        addFYI(spec, TABL_FYI);
        spec.addField(new FDSRecordSpec.StringFld(TABL_ID, null)); // CHAR
        // A flat list of doubles with null element defaults and no fixed length.
        spec.addField(new FDSRecordSpec.ListFld<Double>(TABL_TABLE_DATA, null,
                new FDSRecordSpec.DoubleFld(null, null))); // REAL[]
        addSpec(spec);
    }

    // TIME...
    private static void addTIME() {
        // TIME registers the optional DT, the step flags, the start and end times, WALL_INCREMENT
        // and the two evacuation step sizes.
        FDSRecordSpec spec = new FDSRecordSpec("TIME");
        addFYI(spec, TIME_FYI);
        // DT has a null default and is checked with DoubleVR.above(0.0, false).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_DT, null, DoubleVR.above(0.0, false), SI.SECOND)); // REAL(s)
        spec.addField(new FDSRecordSpec.BooleanFld(TIME_LOCK_TIME_STEP, false)); // LOGICAL
        // RESTRICT_TIME_STEP and SYNCHRONIZE default to true, and LOCK_TIME_STEP to false.
        spec.addField(new FDSRecordSpec.BooleanFld(TIME_RESTRICT_TIME_STEP, true)); // LOGICAL
        spec.addField(new FDSRecordSpec.BooleanFld(TIME_SYNCHRONIZE, true)); // LOGICAL
        // T_BEGIN, T_END and TWFIN all default to 0.0 s.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_T_BEGIN, 0.0, SI.SECOND)); // REAL(s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_T_END, 0.0, SI.SECOND)); // REAL(s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_TWFIN, 0.0, SI.SECOND)); // REAL
        spec.addField(new FDSRecordSpec.IntFld(TIME_WALL_INCREMENT, 2, IntVR.above(1, true))); // INT(1)
        // EVAC_DT_FLOWFIELD defaults to 0.01 s and EVAC_DT_STEADY_STATE to 0.05 s. Both are
        // checked with DoubleVR.above(0.0, true).
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_EVAC_DT_FLOWFIELD, 0.01, DoubleVR.above(0.0, true), SI.SECOND)); // REAL(s)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TIME_EVAC_DT_STEADY_STATE, 0.05, DoubleVR.above(0.0, true), SI.SECOND)); // REAL(s)
        addSpec(spec);
    }

    // TRN...
    private static void addTRN() {
        // Registers TRNX, TRNY and TRNZ as separate specs with identical fields, each under its
        // own rectype.
        addTRNSpec("TRNX");
        addTRNSpec("TRNY");
        addTRNSpec("TRNZ");
    }

    /**
     * Builds one TRN spec for the given record-type name and registers it. Each call creates new
     * field objects.
     */
    private static void addTRNSpec(String name) {
        FDSRecordSpec spec = new FDSRecordSpec(name);
        addFYI(spec, TRN_FYI);
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TRN_CC, null, SI.METER)); // REAL(m)
        // IDERIV is checked with IntVR.above(0, true) and MESH_NUMBER with IntVR.above(1, true).
        // Both have null defaults.
        spec.addField(new FDSRecordSpec.IntFld(TRN_IDERIV, null, IntVR.above(0, true))); // INT ( > 0 )
        spec.addField(new FDSRecordSpec.IntFld(TRN_MESH_NUMBER, null, IntVR.above(1, true))); // INT ( > 0 )
        spec.addField(new FDSRecordSpec.UnitDoubleFld(TRN_PC, null, SI.METER)); // REAL(m)
        addSpec(spec);
    }

    // VENT...
    private static void addVENT() {
        // VENT registers identity, colour, links, pressure, orientation, mass fractions, the
        // placement keys, appearance and the evacuation pair.
        FDSRecordSpec spec = new FDSRecordSpec("VENT");
        addFYI(spec, VENT_FYI);
        spec.addField(new FDSRecordSpec.StringFld(VENT_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(VENT_COLOR, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(VENT_CTRL_ID, null)); // CHAR
        spec.addField(new FDSRecordSpec.StringFld(VENT_DEVC_ID, null)); // CHAR
        // DYNAMIC_PRESSURE defaults to 0.0 Pa.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_DYNAMIC_PRESSURE, 0.0, SI.PASCAL)); // REAL
        // The getIORField result: null by default and checked against -3 ... 3.
        spec.addField(getIORField(VENT_IOR)); // INT (-3 ... 3 )
        // The default is Collections.emptyList(), an immutable empty list, not the null that other
        // list fields use. Elements default to 0.0 kg/kg.
        spec.addField(new FDSRecordSpec.ListFld<UnitDouble>(VENT_MASS_FRACTION, Collections.<UnitDouble> emptyList(),
                        new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.KILOGRAM.divide(SI.KILOGRAM)))); // REAL[]
        // MB is a plain string with a null default. VentMB's fdsName values are the texts it is
        // meant to hold.
        spec.addField(new FDSRecordSpec.StringFld(VENT_MB, null)); // CHAR
        spec.addField(new FDSRecordSpec.BooleanFld(VENT_OUTLINE, false)); // LOGICAL
        // PBX, PBY and PBZ are metre values with null defaults.
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_PBX, null, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_PBY, null, SI.METER)); // REAL(m)
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_PBZ, null, SI.METER));// REAL(m)
        spec.addField(new FDSRecordSpec.StringFld(VENT_PRESSURE_RAMP, null)); // CHAR
        spec.addField(getColorField(VENT_RGB)); // INT[3]
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_SPREAD_RATE, 0.0, SI.METER.divide(SI.SECOND))); // REAL
        // SURF_ID defaults to INERT, the text "INERT".
        spec.addField(new FDSRecordSpec.StringFld(VENT_SURF_ID, INERT)); // CHAR
        // TEXTURE_ORIGIN is a three-element metre point from getLocField.
        spec.addField(getLocField(VENT_TEXTURE_ORIGIN)); // REAL[3]
        spec.addField(new FDSRecordSpec.UnitDoubleFld(VENT_TMP_EXTERIOR, null, SI.CELSIUS)); // REAL
        spec.addField(getTransparencyFld(VENT_TRANSPARENCY)); // REAL
        spec.addField(getXBField(VENT_XB)); // REAL[6]
        spec.addField(getLocField(VENT_XYZ));
        // evacuation stuff...
        spec.addField(new FDSRecordSpec.BooleanFld(VENT_EVACUATION, false));
        // MESH_ID defaults to null.
        spec.addField(new FDSRecordSpec.StringFld(VENT_MESH_ID, null));
        addSpec(spec);
    }

    // ZONE...

    private static <T> FDSRecordSpec.ListFld<T> newZoneListFld(String key, List<T> iniVal, FDSRecordSpec.SingleField<T> elementChecker) {
        // Wraps the ListFld constructor and then sets the index offset to 0 before returning, the
        // same step addSURF applies to its four list fields by hand.
        FDSRecordSpec.ListFld<T> fld = new FDSRecordSpec.ListFld<T>(key, iniVal, elementChecker);
        fld.setIndexOffset(0);
        return fld;
    }

    /**
     * ZONE holds an ID, a LEAK_AREA list with index offset 0 and an XB box.
     */
    private static void addZONE() {
        FDSRecordSpec spec = new FDSRecordSpec("ZONE");
        spec.addField(new FDSRecordSpec.StringFld(ZONE_ID, null)); // CHAR
        // LEAK_AREA elements are in square metres and default to 0.0.
        spec.addField(newZoneListFld(ZONE_LEAK_AREA, null, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER
                .pow(2)))); // REAL[]
        spec.addField(getXBField(ZONE_XB)); // REAL[6]
        addSpec(spec);
    }

    // =========
    // TAIL
    // =========

    private static void addTAIL() {
        // The TAIL spec has no fields. It is registered under the TAIL text so newRenderRecord can
        // look it up like any other type.
        FDSRecordSpec spec = new FDSRecordSpec(TAIL);
        addSpec(spec);
    }

}
