package eltabex.io.fds.v7;

import java.util.ArrayList;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ValueRange;

// Builds the FDS v7 record specifications.
public class FDS7Const {
	
	/**
	 * Shape of the HVAC LOSS array: 20 rows by 20 columns, so up to 400 dimensionless entries.
	 * Changing it changes the shape of every HVAC spec built from this class.
	 */
	public static final int[] HVAC_LOSS_DIMENSIONS = new int[]{20, 20};
	
	/**
	 * Shape of the HVAC WAYPOINTS array: 30 rows by 3 columns, which holds 90 values, for example
	 * three coordinates each for 30 points.
	 */
	public static final int[] HVAC_WAYPOINTS_DIMENSIONS = new int[]{30, 3};	

	/**
	 * Builds the DOOR record spec and registers it through addSpec. TIME_OPEN and TIME_CLOSE are
	 * in seconds with null defaults.
	 */
	private static void addDOOR(){
		FDSRecordSpec spec = new FDSRecordSpec("DOOR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(FDS7Const.getLocField("XYZ"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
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
	 * Builds the ENTR record spec, which has the same placement fields as EVAC plus flow limits
	 * and start and stop times.
	 */
	private static void addENTR(){
		FDSRecordSpec spec = new FDSRecordSpec("ENTR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("IOR", 0));
		// Persons per second: a dimensionless count labelled "pers" divided by seconds.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAX_FLOW", null, 
				Unit.ONE.alternate("pers").divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.IntFld("MAX_HUMANS", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_START", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TIME_STOP", null, SI.SECOND));
		spec.addField(new FDSRecordSpec.StringFld("PERS_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("AVATAR_COLOR", null));
		spec.addField(FDS7Const.getColorField("AVATAR_RGB"));
		spec.addField(new FDSRecordSpec.StringFld("FLOW_FIELD_ID", null));
		// KNOWN_DOOR_NAMES and KNOWN_DOOR_PROBS are separate lists with null defaults. Nothing
		// here ties their lengths together.
		spec.addField(new FDSRecordSpec.ListFld<String>("KNOWN_DOOR_NAMES", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.ListFld<Double>("KNOWN_DOOR_PROBS", null, 
				new FDSRecordSpec.DoubleFld(null, 0.0)));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EVAC record spec. NUMBER_INITIAL_PERSONS defaults to 0, and ANGLE is in degrees.
	 */
	private static void addEVAC(){
		FDSRecordSpec spec = new FDSRecordSpec("EVAC");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		spec.addField(new FDSRecordSpec.IntFld("NUMBER_INITIAL_PERSONS", 0));
		spec.addField(new FDSRecordSpec.StringFld("PERS_ID", null));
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
	 * Builds the EVHO record spec, which holds only identifiers and an XB box.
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
	 * Builds the EVSS record spec.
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
		// The three FAC_V0 factors default to 1.0. HEIGHT, HEIGHT0 and ESC_SPEED default to 0.0.
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_UP", 1.0));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_DOWN", 1.0));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_V0_HORI", 1.0));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("ESC_SPEED", 0.0, SI.METER.divide(SI.SECOND)));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the EXIT record spec. It matches DOOR except that COUNT_ONLY replaces TO_NODE,
	 * EXIT_SIGN and KEEP_XY.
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
	 * Builds the GEOM record spec. Most list fields start as empty lists rather than null.
	 */
	private static void addGEOM(){
		FDSRecordSpec spec = new FDSRecordSpec("GEOM");

		spec.addField(new FDSRecordSpec.StringFld("BINARY_FILE", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CYLINDER_LENGTH", null, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CYLINDER_RADIUS", null, SI.METER));
		spec.addField(FDS7Const.getLocField("CYLINDER_ORIGIN"));
		// CYLINDER_AXIS starts as the three-element vector (0, 0, 0) held in an FDSArray.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("CYLINDER_AXIS", 
				new FDSArray(new Double[]{0.0, 0.0, 0.0}), new FDSRecordSpec.DoubleFld(null, 0.0)));
		spec.addField(new FDSRecordSpec.IntFld("CYLINDER_NSEG_AXIS", null));
		spec.addField(new FDSRecordSpec.IntFld("CYLINDER_NSEG_THETA", null));
		spec.addField(new FDSRecordSpec.BooleanFld("EXTEND_TERRAIN", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("EXTRUDE", null, SI.METER));
		// FACES elements default to -1, while POLY and VOLUS elements default to 0. The list
		// itself starts empty rather than null.
		spec.addField(new FDSRecordSpec.ListFld<Integer>("FACES", 
				new ArrayList<Integer>(0), new FDSRecordSpec.IntFld(null, -1)));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.StringFld("MOVE_ID", null));
		// IJK defaults to a 2 by 2 by 2 array. Each element is checked with IntVR.above(0, true),
		// and the cast to ValueRange selects the IntFld constructor that takes a range.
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
		// Each VERTS element defaults to NaN rather than 0.0, so a missing coordinate cannot pass
		// for a real zero.
		spec.addField(new FDSRecordSpec.ListFld<Double>("VERTS", 
				new ArrayList<Double>(0), new FDSRecordSpec.DoubleFld(null, Double.NaN)));
		spec.addField(new FDSRecordSpec.ListFld<Integer>("VOLUS", 
				new ArrayList<Integer>(0), new FDSRecordSpec.IntFld(null, 0)));
		spec.addField(FDS7Const.getXBField("XB"));
		// ZVALS elements carry metres, unlike VERTS, which is a plain double list.
		spec.addField(new FDSRecordSpec.ListFld<Double>("ZVALS", 
				new ArrayList<Double>(0), 
				new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER)));
		spec.addField(new FDSRecordSpec.DoubleFld("ZVAL_HORIZON", null));
		spec.addField(new FDSRecordSpec.BooleanFld("COMPONENT_ONLY", false));
		spec.addField(new FDSRecordSpec.ListFld<String>("GEOM_IDS",
				new ArrayList<String>(0), new FDSRecordSpec.StringFld(null, null)));
		// SURF_IDS is a fixed-length array of 3 strings, and SURF_ID6 below is a fixed length of
		// 6. Other GEOM string collections are variable-length lists.
		spec.addField(new FDSRecordSpec.ArrayFld<String>("SURF_IDS",
				new FDSRecordSpec.StringFld(null, null), 3));
		spec.addField(new FDSRecordSpec.ArrayFld<String>("SURF_ID6",
				new FDSRecordSpec.StringFld(null, null), 6));
		spec.addField(new FDSRecordSpec.DoubleFld("ZMIN", null));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HEAD record spec. It has no ID field.
	 */
	private static void addHEAD(){
		FDSRecordSpec spec = new FDSRecordSpec("HEAD");

		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.StringFld("CHID", null));
		// TITLE defaults to an empty string, while CHID defaults to null.
		spec.addField(new FDSRecordSpec.StringFld("TITLE", ""));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HOLE record spec. EVACUATION defaults to false.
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
		// Transparency uses the shared field from getTransparencyFld, as colour, XB and XYZ fields
		// use their shared builders.
		spec.addField(FDS7Const.getTransparencyFld("TRANSPARENCY"));
		spec.addField(new FDSRecordSpec.BooleanFld("EVACUATION", false));
		spec.addField(new FDSRecordSpec.StringFld("MESH_ID", null));
		
		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the HVAC record spec. Dimensionless quantities use Unit.ONE so they still carry a
	 * unit.
	 */
	private static void addHVAC(){
		FDSRecordSpec spec = new FDSRecordSpec("HVAC");

		spec.addField(new FDSRecordSpec.StringFld("AIRCOIL_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("AMBIENT", false));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("AREA", null, SI.METER.pow(2)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("CLEAN_LOSS", null, Unit.ONE));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_MASS_FLOW", null,
				SI.KILOGRAM.divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_SPECIFIC_HEAT", null, 
				SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN))));
		// Temperatures in these records use Celsius, not kelvin.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("COOLANT_TEMPERATURE", null, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("DAMPER", false));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		// DUCT_ID, NODE_ID, SPEC_ID and the numeric HVAC lists all default to null, not to an
		// empty list as in GEOM.
		spec.addField(new FDSRecordSpec.ListFld<String>("DUCT_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DIAMETER", null, SI.METER));
		spec.addField(new FDSRecordSpec.ListFld<Double>("EFFICIENCY", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE)));
		spec.addField(new FDSRecordSpec.StringFld("FAN_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("FILTER_ID", null));
		// kJ/s, which is the same dimension as kW.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FIXED_Q", null, 
				SI.KILO(SI.JOULE).divide(SI.SECOND)));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("LEAK_ENTHALPY", false));
		// LENGTH defaults to 1.0 m, and the three TAU time constants below default to 1.0 s.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("LENGTH", 1.0, SI.METER));
		spec.addField(new FDSRecordSpec.ListFld<Double>("LOADING", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.KILOGRAM)));
		spec.addField(new FDSRecordSpec.ListFld<Double>("LOADING_MULTIPLIER", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE)));
		// LOSS is a two-dimensional table whose shape comes from HVAC_LOSS_DIMENSIONS (20 by 20).
		// Packed rendering is turned on for this array and for WAYPOINTS, unlike the other array
		// fields here.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("LOSS", 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE),
				HVAC_LOSS_DIMENSIONS).setRenderPacked(true));
		// SI.KILO(SI.GRAM) per second is the same unit as the kilogram per second used for
		// COOLANT_MASS_FLOW.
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
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_VF", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_FAN", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TAU_AC", 1.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.StringFld("TYPE_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("VENT_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("VENT2_ID", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("VOLUME_FLOW", 0.0, 
				SI.METER.pow(3).divide(SI.SECOND)));
		spec.addField(FDS7Const.getLocField("XYZ"));
		// Elements default to null, so unset cells carry no value. Units are not attached here,
		// unlike the loss table.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("WAYPOINTS", 
				new FDSRecordSpec.DoubleFld(null, null),
				HVAC_WAYPOINTS_DIMENSIONS).setRenderPacked(true));
		spec.addField(new FDSRecordSpec.StringFld("NETWORK_ID", null));

		FDS7Const.addSpec(spec);
	}

	/**
	 * Builds the INIT record spec.
	 */
	private static void addINIT(){
		FDSRecordSpec spec = new FDSRecordSpec("INIT");

		spec.addField(new FDSRecordSpec.BooleanFld("CELL_CENTERED", false));
		spec.addField(new FDSRecordSpec.StringFld("CTRL_ID", null));
		// DENSITY is the only INIT field with a value range, DoubleVR.above(0.0, true). Its
		// default is null, so it stays unset unless given.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DENSITY", null, DoubleVR.above(0.0, true), 
				SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.StringFld("DEVC_ID", null));
		// In INIT, DIAMETER is in micrometres. The HVAC DIAMETER is in metres, so the two records
		// do not share a unit.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DIAMETER", null, SI.MICRO(SI.METER)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_INSERT", 0.01, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DX", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DY", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DZ", 0.0, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HEIGHT", null, SI.METER));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("HRRPUV", null, 
				SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		// Both fraction lists are dimensionless. Unit.ONE.alternate gives them the labels kg/kg
		// and mol/mol so mass and volume fractions stay distinct.
		spec.addField(new FDSRecordSpec.ListFld<Double>("MASS_FRACTION", null, 
				new FDSRecordSpec.UnitDoubleFld(null, null, Unit.ONE.alternate("kg/kg"))));
		spec.addField(new FDSRecordSpec.ListFld<Double>("VOLUME_FRACTION", null, 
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
		// SHAPE is the only INIT string field with a non-null default, "BLOCK".
		spec.addField(new FDSRecordSpec.StringFld("SHAPE", "BLOCK"));
		spec.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, 
				new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("TEMPERATURE", null, SI.CELSIUS));
		// UVW is a fixed array of 3 doubles, each defaulting to 0.0.
		spec.addField(new FDSRecordSpec.ArrayFld<Double>("UVW", 
				new FDSRecordSpec.DoubleFld(null, 0.0), 3));
		spec.addField(FDS7Const.getXBField("XB"));
		spec.addField(FDS7Const.getLocField("XYZ"));

		FDS7Const.addSpec(spec);
	}

}
