package eltabex.io.fds.v6;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v7.FDS7Const;

/**
 * Record specifications and fixed values for reading and writing FDS 6 input namelists. FDS 6
 * namelists are those of {@link FDS7Const}, the deprecated ones included, plus the fields that
 * FDS 7 dropped.
 */
public class FDS6Const {

	/**
	 * These shared values are the FDS 7 ones; the FDS 6 names refer to the same objects.
	 */
	public static final double[] DEVC_QUANTITY_RANGE_BOUNDS = FDS7Const.DEVC_QUANTITY_RANGE_BOUNDS;
	public static final Set<String> DEF_PLOT3D_QUANTITIES = FDS7Const.DEF_PLOT3D_QUANTITIES;
	public static final int[] HVAC_LOSS_DIMENSIONS = FDS7Const.HVAC_LOSS_DIMENSIONS;
	public static final int[] HVAC_WAYPOINTS_DIMENSIONS = FDS7Const.HVAC_WAYPOINTS_DIMENSIONS;
	public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = FDS7Const.PROP_SPRAY_ANGLE_DIMENSIONS;
	public static final int[] SURF_LAYER_DIMENSIONS = FDS7Const.SURF_LAYER_DIMENSIONS;
	public static final String TOP_HAT = FDS7Const.TOP_HAT;

	/** Number of quantities of an HVAC quantity list. */
	private static final int HVAC_MAX_QUANTITIES = 20;

	/**
	 * The mesh boundary a vent lies on (VENT MB). Each name is the text written for it.
	 */
	public static enum VentMB {
		XMIN ("XMIN"),
		XMAX ("XMAX"),
		YMIN ("YMIN"),
		YMAX ("YMAX"),
		ZMIN ("ZMIN"),
		ZMAX ("ZMAX");

		public final String fdsName;

		VentMB(final String fdsName) {
			this.fdsName = fdsName;
		}
	}


	/**
	 * Keyed by record name and filled only by the static initializer below.
	 */
	private static final Map<String, FDSRecordSpec> s_recordSpecs = new HashMap<String, FDSRecordSpec>();

	static {
		// Each FDS 6 spec starts as a copy of the FDS 7 one, so the FDS 6 fields added below do
		// not reach the FDS 7 specs.
		for (FDSRecordSpec spec7 : FDS7Const.getRecordSpecs(true).values()) {
			FDSRecordSpec spec = new FDSRecordSpec(spec7.rectype);
			for (FDSRecordSpec.Field<?> field : spec7.fields.values())
				spec.addField(field);
			s_recordSpecs.put(spec.rectype, spec);
		}

		// Each lookup needs the FDS 7 specs to contain HVAC, MISC, DUMP, PROP and SURF; a missing
		// one makes the null spec throw and the class fails to initialize.
		FDSRecordSpec hvac = s_recordSpecs.get("HVAC");
		hvac.addField(new FDSRecordSpec.ListFld<String>("QUANTITY", null,
				new FDSRecordSpec.StringFld(null, null)));
		hvac.addField(new FDSRecordSpec.ArrayFld<String>("QUANTITY_SPEC_ID",
				new FDSRecordSpec.StringFld(null, null), HVAC_MAX_QUANTITIES));

		FDSRecordSpec misc = s_recordSpecs.get("MISC");
		misc.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_ZONE_VOLUME", 0.0, SI.METER.pow(3)));
		misc.addField(new FDSRecordSpec.BooleanFld("NO_PRESSURE_ZONES", false));
		misc.addField(new FDSRecordSpec.UnitDoubleFld("NEIGHBOR_SEPARATION_DISTANCE", 0.0, SI.METER));

		// FDS 6 writes the HVAC output interval on DUMP; FDS 7 moved it to MISC.
		FDSRecordSpec dump = s_recordSpecs.get("DUMP");
		dump.addField(new FDSRecordSpec.UnitDoubleFld("DT_HVAC", null, SI.SECOND));

		FDSRecordSpec prop = s_recordSpecs.get("PROP");
		prop.addField(new FDSRecordSpec.IntFld("FED_ACTIVITY", 2));

		FDSRecordSpec surf = s_recordSpecs.get("SURF");
		surf.addField(new FDSRecordSpec.BooleanFld("HT3D", false));
		surf.addField(new FDSRecordSpec.UnitDoubleFld("CELL_SIZE", null, SI.METER));
		surf.addField(new FDSRecordSpec.BooleanFld("NORMAL_DIRECTION_ONLY", false));
	}


	/**
	 * Returns the FDS 6 record specifications, keyed by record name.
	 */
	public static Map<String, FDSRecordSpec> getRecordSpecs() {
		// The live map, shared by every caller; it is meant to stay as the static initializer left
		// it.
		return s_recordSpecs;
	}


	/**
	 * Returns a new, empty record of the given registered type.
	 */
	public static FDSRenderRecord newRenderRecord(String type) {
		// With assertions disabled, an unknown type is not caught here and a null spec reaches the
		// record.
		FDSRecordSpec spec = s_recordSpecs.get(type);
		assert spec != null;
		return new FDSRenderRecord(spec, false);
	}
}
