package eltabex.io.fds.v7;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Sets;

public class FDS7Const {
	/**
	 * Default QUANTITY_RANGE for DEVC records. The bounds are wide enough that any realistic
	 * device value falls inside, so the default range excludes nothing.
	 */
	public static final double[] DEVC_QUANTITY_RANGE_BOUNDS = {-1E50, 1E50};
	/**
	 * Order matters here: these names seed the PLOT3D_QUANTITY default array in DUMP, so insertion
	 * order becomes array order.
	 */
	public static final Set<String> DEF_PLOT3D_QUANTITIES
			= Sets.fromArrayLHS("TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV");

	private static final Map<String, FDSRecordSpec> s_recordSpecs = new HashMap<>();
	

	/**
	 * Returns the live registry rather than a copy, so deprecated records are included and writes
	 * by callers go straight into the shared map.
	 */
	public static Map<String, FDSRecordSpec> getRecordSpecs() { return s_recordSpecs; }

	/**
	 * With includeDep true this returns the live registry itself, so callers that modify it change
	 * every later lookup. With false they get a separate map without the records isDeprecated
	 * flags.
	 */
	public static Map<String, FDSRecordSpec> getRecordSpecs(boolean includeDep) {
		if(includeDep)
			return s_recordSpecs;

		// Now need to filter out what we don't want - deprecated records
		Map<String, FDSRecordSpec> filteredSet = s_recordSpecs.entrySet().stream()
				.filter(p -> !isDeprecated(p.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1));
		return filteredSet;
	}

	/**
	 * The type must already be registered. The assert only fires when assertions are enabled;
	 * otherwise a null spec reaches the FDSRenderRecord constructor.
	 */
	public static FDSRenderRecord newRenderRecord(String type) { 
		FDSRecordSpec spec = s_recordSpecs.get(type);
		assert spec != null;
		return new FDSRenderRecord(spec, false);
	}

	/**
	 * Keyed by the record type, so adding a second spec with the same rectype replaces the first
	 * one. The map is a plain HashMap, so concurrent registration needs outside locking.
	 */
	public static void addSpec(FDSRecordSpec spec) { s_recordSpecs.put(spec.rectype, spec); }

	/**
	 * Six-length array of metre values with a default of 0.0, the layout used for bounding-box
	 * fields such as XB, XB1, XB2 and XBP.
	 */
	public static FDSRecordSpec.Field getXBField(String key) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 6);
	}

	/**
	 * Three-length array of metre values for a point location such as XYZ.
	 */
	public static FDSRecordSpec.Field getLocField(String key) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSRecordSpec.UnitDoubleFld(null, 0.0, SI.METER), 3);
	}

	public static FDSRecordSpec.Field getColorField(String key) {
		return new FDSRecordSpec.ArrayFld<>(key, new FDSRecordSpec.RgbFld(), 3);
	}

	/**
	 * Only the first three values are read. Passing fewer than three throws
	 * ArrayIndexOutOfBoundsException, and any extra values are ignored.
	 */
	public static FDSRecordSpec.Field getColorField(String key, Double... defClr) {
		return new FDSRecordSpec.ArrayFld<>(
				key, new FDSArray<Double>(defClr[0], defClr[1], defClr[2]),
				new FDSRecordSpec.RgbFld());
	}

	public static FDSRecordSpec.Field getTransparencyFld(String key) {
		return new FDSRecordSpec.DoubleFld(key, 1.0, DoubleVR.between(0.0, 1.0, true, true));
	}

	// Integer IOR field limited to -3..3
	private static FDSRecordSpec.Field getIORField(String key) {
		return new FDSRecordSpec.IntFld(key, null, IntVR.between(-3, 3, true, true));
	}

	/**
	 * Wraps each raw double in the given unit while keeping its position, so for example
	 * asUDArray(SI.METER, 1, 2) gives [1 m, 2 m]. An empty vals produces an empty array.
	 */
	public static FDSArray<UnitDouble> asUDArray(Unit u, double... vals) {
		FDSArray<UnitDouble> arr = new FDSArray<>(vals.length);
		for(int m = 0; m < vals.length; ++m) {
			arr.set(new UnitDouble(vals[m], u), m);
		}
		return arr;
	}

	/**
	 * The FYI field is a free-text string that defaults to empty rather than null.
	 */
	public static void addFYI(FDSRecordSpec spec, String fyiKey) {
		spec.addField(new FDSRecordSpec.StringFld(fyiKey, ""));
	}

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

	private static void addCLIP() {
		FDSRecordSpec spec = new FDSRecordSpec("CLIP");

		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAXIMUM_DENSITY", null, SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_DENSITY", null, SI.KILOGRAM.divide(SI.METER.pow(3))));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MAXIMUM_TEMPERATURE", null, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_TEMPERATURE", null, SI.CELSIUS));

		addSpec(spec);
	}

	private static void addCOMB() {
		FDSRecordSpec spec = new FDSRecordSpec("COMB");

		spec.addField(new FDSRecordSpec.ListFld<UnitDouble>("AIT_EXCLUSION_ZONE", null,
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER)));
		// A default of -273.0 C is close to absolute zero, so by default no temperature falls
		// below the auto-ignition limit.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("AUTO_IGNITION_TEMPERATURE", -273.0, SI.CELSIUS));
		spec.addField(new FDSRecordSpec.BooleanFld("CHECK_REALIZABILITY", false));
		spec.addField(new FDSRecordSpec.StringFld("EXTINCTION_MODEL", "EXTINCTION 2"));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FIXED_MIX_TIME", null, DoubleVR.above(0.0, true), SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FREE_BURN_TEMPERATURE", 600.0, SI.CELSIUS));
		// The default of 2/3 is about 0.667 mol/mol. Both fraction fields are bounded to 0..1
		// inclusive.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FUEL_C_TO_CO_FRACTION", 2.0 / 3.0,
				DoubleVR.between(0.0, 1.0, true, true), Unit.ONE.alternate("mol/mol")));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("FUEL_H_TO_H2_FRACTION", 0.0,
				DoubleVR.between(0.0, 1.0, true, true), Unit.ONE.alternate("mol/mol")));
		spec.addField(new FDSRecordSpec.DoubleFld("INITIAL_UNMIXED_FRACTION", 1.0,
				DoubleVR.between(0.0, 1.0, true, true)));
		spec.addField(new FDSRecordSpec.IntFld("MAX_CHEMISTRY_SUBSTEPS", 20));
		// A default of -1 is kept as a distinct value from any real substep count, so it marks the
		// count as not set.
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

	private static void addCORR() {
		FDSRecordSpec spec = new FDSRecordSpec("CORR");

		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		addFYI(spec, "FYI");
		spec.addField(new FDSRecordSpec.IntFld("MAX_HUMANS_INSIDE", 0));
		spec.addField(new FDSRecordSpec.StringFld("TO_NODE", null));
		spec.addField(getXBField("XB"));
		spec.addField(getXBField("XB1"));
		spec.addField(getXBField("XB2"));
		spec.addField(new FDSRecordSpec.DoubleFld("FAC_SPEED", 1.0));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("EFF_LENGTH", 0.0, SI.METER));

		addSpec(spec);
	}

	private static void addCTRL() {
		FDSRecordSpec spec = new FDSRecordSpec("CTRL");

		spec.addField(new FDSRecordSpec.DoubleFld("CONSTANT", null));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DELAY", 0.0, SI.SECOND));
		spec.addField(new FDSRecordSpec.DoubleFld("DIFFERENTIAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.BooleanFld("EVACUATION", false));
		spec.addField(new FDSRecordSpec.StringFld("FUNCTION_TYPE", null));
		spec.addField(new FDSRecordSpec.StringFld("ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("INITIAL_STATE", false));
		spec.addField(new FDSRecordSpec.ListFld<String>("INPUT_ID", null, new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.DoubleFld("INTEGRAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.BooleanFld("LATCH", true));
		spec.addField(new FDSRecordSpec.IntFld("N", 1));
		spec.addField(new FDSRecordSpec.StringFld("ON_BOUND", "LOWER"));
		spec.addField(new FDSRecordSpec.DoubleFld("PERCENTILE", null));
		spec.addField(new FDSRecordSpec.DoubleFld("PROPORTIONAL_GAIN", 0.0));
		spec.addField(new FDSRecordSpec.StringFld("RAMP_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<Double>("SETPOINT", null, new FDSRecordSpec.DoubleFld(null, null)));
		spec.addField(new FDSRecordSpec.DoubleFld("TARGET_VALUE", 0.0));
		spec.addField(new FDSRecordSpec.IntFld("TRIP_DIRECTION", 1));

		addSpec(spec);
	}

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
		spec.addField(getIORField("IOR"));
		spec.addField(new FDSRecordSpec.BooleanFld("LATCH", true));
		spec.addField(new FDSRecordSpec.StringFld("MATL_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("NO_UPDATE_CTRL_ID", null));
		spec.addField(new FDSRecordSpec.StringFld("NO_UPDATE_DEVC_ID", null));
		spec.addField(new FDSRecordSpec.ListFld<String>(
				"NODE_ID", null, new FDSRecordSpec.StringFld(null, null)));
		// The default orientation (0, 0, -1) is a unit vector pointing in the negative z
		// direction.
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
		// Unlike most boolean fields, this one defaults to null, so an unset value is kept
		// distinct from an explicit false.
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
		spec.addField(new FDSRecordSpec.StringFld("X_ID", "ID-x"));
		spec.addField(new FDSRecordSpec.StringFld("Y_ID", "ID-y"));
		spec.addField(new FDSRecordSpec.StringFld("Z_ID", "ID-z"));

		addSpec(spec);
	}

	private static void addDUMP() {
		FDSRecordSpec spec = new FDSRecordSpec("DUMP");
		// The same range object is shared by every DT_ field, so all output intervals must be zero
		// or positive.
		DoubleVR dtvr = DoubleVR.above(0.0, true);

		spec.addField(new FDSRecordSpec.BooleanFld("CLIP_RESTART_FILES", true));
		spec.addField(new FDSRecordSpec.BooleanFld("COLUMN_DUMP_LIMIT", false));
		// Both column limits default to 254.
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
		// DT_RESTART defaults to 1E6 s, while every other DT_ field defaults to null.
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_RESTART", 1E6, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_SL3D", null, dtvr, SI.SECOND));
		spec.addField(new FDSRecordSpec.UnitDoubleFld("DT_SLCF", null, dtvr, SI.SECOND));

		spec.addField(new FDSRecordSpec.BooleanFld("EB_PART_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("FLUSH_FILE_BUFFERS", true));
		// The range is exclusive, so NFRAMES must be at least 1. The same rule applies to
		// MAXIMUM_PARTICLES.
		spec.addField(new FDSRecordSpec.IntFld("NFRAMES", 1000, IntVR.above(0, false)));
		
		// The default array takes its size and order from DEF_PLOT3D_QUANTITIES, which currently
		// gives five entries to match the other PLOT3D arrays.
		FDSArray<String> defPlot3d = new FDSArray<String>(DEF_PLOT3D_QUANTITIES);
		// Plot3D part, species and velocity index fields are arrays of 5 values
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_PART_ID", 
				new FDSRecordSpec.StringFld(null, null), 5));
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_QUANTITY", 
				defPlot3d, new FDSRecordSpec.StringFld(null, null)));
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_SPEC_ID", 
				new FDSRecordSpec.StringFld(null, null), 5));
		spec.addField(new FDSRecordSpec.ArrayFld<>("PLOT3D_VELO_INDEX", 
				new FDSRecordSpec.IntFld(null, null), 5));

		spec.addField(new FDSRecordSpec.StringFld("RENDER_FILE", null));
		spec.addField(new FDSRecordSpec.IntFld("SIG_FIGS", 8));
		spec.addField(new FDSRecordSpec.IntFld("SIG_FIGS_EXP", 3));
		spec.addField(new FDSRecordSpec.BooleanFld("SMOKE3D", true));
		spec.addField(new FDSRecordSpec.StringFld("SMOKE3D_QUANTITY", null));
		spec.addField(new FDSRecordSpec.StringFld("SMOKE3D_SPEC_ID", null));
		spec.addField(new FDSRecordSpec.BooleanFld("STATUS_FILES", false));
		spec.addField(new FDSRecordSpec.BooleanFld("SUPPRESS_DIAGNOSTICS", false));
		spec.addField(new FDSRecordSpec.BooleanFld("TIMING", false));
		// UVW_TIMER is a fixed array of ten time values, each with a null default.
		spec.addField(new FDSRecordSpec.ArrayFld<UnitDouble>("UVW_TIMER", 
				new FDSRecordSpec.UnitDoubleFld(null, null, SI.SECOND), 10));
		spec.addField(new FDSRecordSpec.BooleanFld("VELOCITY_ERROR_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("MASS_FILE", false));
		spec.addField(new FDSRecordSpec.BooleanFld("WRITE_XYZ", false));
		spec.addField(new FDSRecordSpec.IntFld("MAXIMUM_PARTICLES", 500000, IntVR.above(0, false)));
		spec.addField(new FDSRecordSpec.BooleanFld("HRR_GAS_ONLY", false));

		addSpec(spec);
	}

}
