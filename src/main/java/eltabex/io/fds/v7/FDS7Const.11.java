package eltabex.io.fds.v7;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.SingleField;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;

public class FDS7Const {

    private static void addVENT() {
        FDSRecordSpec spec = new FDSRecordSpec("VENT");
        addFYI(spec, "FYI");

        spec.addField(new StringFld("ID", null));
        spec.addField(new StringFld("COLOR", null));

        spec.addField(new StringFld("CTRL_ID", null));
        spec.addField(new StringFld("DEVC_ID", null));
        spec.addField(new UnitDoubleFld("DYNAMIC_PRESSURE", 0.0, SI.PASCAL));
        spec.addField(getIORField("IOR"));

        spec.addField(new UnitDoubleFld("L_EDDY", 0.0, SI.METER));
        // Each element is a length in metres defaulting to 0.0; the element field has no key of
        // its own, the array supplies it.
        spec.addField(new ArrayFld<>("L_EDDY_IJ",
                new UnitDoubleFld(null, 0.0, SI.METER), VENT_STRESS_DIMENSIONS));

        spec.addField(new StringFld("MB", null));

        spec.addField(new StringFld("MULT_ID", null));
        spec.addField(new IntFld("N_EDDY", 0));
        spec.addField(new BooleanFld("OUTLINE", false));

        spec.addField(new UnitDoubleFld("PBX", null, SI.METER));
        spec.addField(new UnitDoubleFld("PBY", null, SI.METER));
        spec.addField(new UnitDoubleFld("PBZ", null, SI.METER));

        spec.addField(new StringFld("PRESSURE_RAMP", null));
        spec.addField(new UnitDoubleFld("RADIUS", null, SI.METER));
        // Elements are unitless doubles with a null default, unlike L_EDDY_IJ whose elements
        // default to 0.0.
        spec.addField(new ArrayFld<>("REYNOLDS_STRESS",
                new DoubleFld(null, null), VENT_STRESS_DIMENSIONS));
        spec.addField(getColorField("RGB"));
        spec.addField(new UnitDoubleFld("SPREAD_RATE", 0.0, SI.METER.divide(SI.SECOND)));
        // Defaults to "INERT" rather than null, so a VENT without SURF_ID still carries a surface
        // name.
        spec.addField(new StringFld("SURF_ID", "INERT"));

        spec.addField(getLocField("TEXTURE_ORIGIN"));
        spec.addField(new UnitDoubleFld("TMP_EXTERIOR", null, SI.CELSIUS));
        spec.addField(new StringFld("TMP_EXTERIOR_RAMP", null));
        spec.addField(getTransparencyFld("TRANSPARENCY"));

        // Exactly three unitless components, each defaulting to 0.0.
        spec.addField(new ArrayFld<>("UVW", new DoubleFld(null, 0.0), 3));
        spec.addField(new UnitDoubleFld("VEL_RMS", 0.0, SI.METER.divide(SI.SECOND)));

        spec.addField(getXBField("XB"));
        spec.addField(getLocField("XYZ"));

        spec.addField(new BooleanFld("WIND", false));
        spec.addField(new BooleanFld("EVACUATION", false));
        spec.addField(new StringFld("MESH_ID", null));

        addSpec(spec);
    }

    private static void addWIND() {
        FDSRecordSpec spec = new FDSRecordSpec("WIND");

        // Default of 270 degrees; the field carries degrees, not radians, through
        // NonSI.DEGREE_ANGLE.
        spec.addField(new UnitDoubleFld("DIRECTION", 270.0, NonSI.DEGREE_ANGLE));
        spec.addField(new UnitDoubleFld("DT_MEAN_FORCING", 1.0, SI.SECOND));

        spec.addField(new ArrayFld<>("FORCE_VECTOR",
                new UnitDoubleFld(null, 0.0, SI.PASCAL.divide(SI.METER)), 3));

        spec.addField(new UnitDoubleFld("GROUND_LEVEL", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("L", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("LAPSE_RATE", 0.0, SI.KELVIN.divide(SI.METER)));
        spec.addField(new BooleanFld("INITIALIZATION_ONLY", false));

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

        // Integer count defaulting to 3, not a length.
        spec.addField(new IntFld("SPONGE_CELLS", 3));
        spec.addField(new UnitDoubleFld("SPEED", 0.0, SI.METER.divide(SI.SECOND)));
        // One of the few booleans here that defaults to true; a WIND record without this key keeps
        // STRATIFICATION on.
        spec.addField(new BooleanFld("STRATIFICATION", true));
        spec.addField(new UnitDoubleFld("THETA_STAR", null, SI.KELVIN));

        spec.addField(new UnitDoubleFld("U0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("V0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("W0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("U_STAR", null, SI.METER.divide(SI.SECOND)));
        // Z_0 and Z_REF have non-zero defaults (0.03 m and 2.0 m), unlike most lengths in these
        // records.
        spec.addField(new UnitDoubleFld("Z_0", 0.03, SI.METER));
        spec.addField(new UnitDoubleFld("Z_REF", 2.0, SI.METER));

        addSpec(spec);
    }

    // ZONE lists are indexed starting at 0
    private static <T> ListFld<T> newZoneListFld(String key, List<T> iniVal,
            SingleField<T> elementChecker) {
        // Passes key, initial value and element checker through unchanged; only the index offset
        // differs from a plain ListFld.
        ListFld<T> fld = new ListFld<>(key, iniVal, elementChecker);
        // Overrides the default index offset so the first ZONE list element is addressed as index
        // 0, matching the existing note above.
        fld.setIndexOffset(0);
        return fld;
    }

    private static void addZONE() {
        FDSRecordSpec spec = new FDSRecordSpec("ZONE");

        spec.addField(new StringFld("ID", null));
        spec.addField(newZoneListFld("LEAK_AREA", null,
                new UnitDoubleFld(null, 0.0, SI.METER.pow(2))));
        spec.addField(new BooleanFld("PERIODIC", false));

        spec.addField(getXBField("XB"));
        // The 3 and 8 are passed as further size arguments to the array field; setRenderPacked is
        // chained because it returns the field.
        spec.addField(new ArrayFld<>("XYZ",
                new UnitDoubleFld(null, 0.0, SI.METER), 3, 8)
                .setRenderPacked(true));

        addSpec(spec);
    }

    private static void addTAIL() {
        // TAIL is registered with no fields, so it only ever takes its name.
        addSpec(new FDSRecordSpec("TAIL"));
    }

    /**
     * Returns true only for the eight names listed; any other name, including VENT, WIND and ZONE,
     * gives false. A null argument throws, since switch on a String dereferences it.
     */
    private static boolean isDeprecated(String nameList) {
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

    /**
     * Shared by L_EDDY_IJ and REYNOLDS_STRESS, so both VENT tensor fields take a 3 by 3 shape;
     * changing it reshapes both at once.
     */
    public static final int[] VENT_STRESS_DIMENSIONS = new int[]{3, 3};
}
