package eltabex.io.fds.v7;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.unitsystem.SIUS;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ValueRange;

/**
 * All FDS 7 constants that are needed by IO tools are placed in this
 * class.
 */
public class FDS7Const {

    // ***CONSTANTS***

    /**
     * The surface layer dimensions.
     */
    public static final int[] SURF_LAYER_DIMENSIONS = new int[] {20, 20};

    
    // ***RECORD INITIALIZATION METHODS***

    private static void addSPEC() {
        // Builds the SPEC record definition: each field carries its FDS name, a default (null
        // means no default), and for dimensioned fields the unit its values are kept in.
        FDSRecordSpec s = new FDSRecordSpec("SPEC");
        // FYI is registered before the other fields, and the same holds in every record builder
        // here.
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
        s.addField(new FDSRecordSpec.UnitDoubleFld("FIC_CONCENTRATION", 0.0, Unit.ONE.alternate("ppm")));
        s.addField(new FDSRecordSpec.UnitDoubleFld("FLD_LETHAL_DOSE", 0.0, Unit.ONE.alternate("ppm").multiply(NonSI.MINUTE)));
        s.addField(new FDSRecordSpec.StringFld("FORMULA", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("HEAT_OF_VAPORIZATION", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("H_V_REFERENCE_TEMPERATURE", null, SI.CELSIUS));
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        s.addField(new FDSRecordSpec.BooleanFld("LUMPED_COMPONENT_ONLY", false));
        s.addField(new FDSRecordSpec.DoubleFld("MASS_FRACTION_0", 0.0));
        // MASS_FRACTION, SPEC_ID and VOLUME_FRACTION in SPEC are set to render as arrays; the SURF
        // lists of the same names are not.
        s.addField(new FDSRecordSpec.ListFld<Double>("MASS_FRACTION", null, new FDSRecordSpec.DoubleFld(null, null))
                .setRenderAsArray(true));
        // The range passed to above(0.0, true) is applied on top of the 0.0 default, so the
        // default must stay inside whatever bound is chosen here.
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_EXTINCTION_COEFFICIENT", 0.0,
                DoubleVR.above(0.0, true), SI.METER.pow(2).divide(SI.KILOGRAM)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MEAN_DIAMETER", 0.000001, SI.METER));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MELTING_TEMPERATURE", null, SI.CELSIUS));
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
        
        // The record is handed to addSpec only after all fields are added, so it is complete at
        // that point.
        addSpec(s);
    }
    
    /**
     * Builds the SURF record definition. The nonzero numeric defaults here are the values taken
     * when a field is absent.
     */
    private static void addSURF() {
        FDSRecordSpec s = new FDSRecordSpec("SURF");
        addFYI(s, "FYI");
        
        s.addField(new FDSRecordSpec.BooleanFld("ADIABATIC", false));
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
        // IGNITION_TEMPERATURE defaults to 5000 °C.
        s.addField(new FDSRecordSpec.UnitDoubleFld("IGNITION_TEMPERATURE", 5000.0, SI.CELSIUS));
        s.addField(new FDSRecordSpec.UnitDoubleFld("INNER_RADIUS", 0.0, SI.METER));
        s.addField(new FDSRecordSpec.ListFld<>(
                "INTERNAL_HEAT_SOURCE", null, new FDSRecordSpec.UnitDoubleFld(null, null, SI.KILO(SI.WATT).divide(SI.METER.pow(3)))));
        s.addField(new FDSRecordSpec.DoubleFld("LAYER_DIVIDE", null));
        // LEAK_PATH is a fixed-length array of two integers with an empty default, so it is
        // emitted only when set.
        s.addField(new FDSRecordSpec.ArrayFld<>("LEAK_PATH",
                new FDSRecordSpec.IntFld(null, null), 2, new int[0]));
        s.addField(new FDSRecordSpec.UnitDoubleFld("LENGTH", null, SI.METER));
        // MASS_FLUX and MASS_FLUX_TOTAL share the same SIUS unit index, so both convert through
        // one unit definition; keep them matched if either changes.
        s.addField(new FDSRecordSpec.ListFld<>(
                "MASS_FLUX", null, new FDSRecordSpec.UnitDoubleFld(null, null, SIUS.unit(45))));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_FLUX_TOTAL", null, SIUS.unit(45)));
        s.addField(new FDSRecordSpec.DoubleFld("MASS_FLUX_VAR", null));
        s.addField(new FDSRecordSpec.ListFld<Double>("MASS_FRACTION", null, new FDSRecordSpec.DoubleFld(null, null)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MASS_TRANSFER_COEFFICIENT", null, SI.METER.divide(SI.SECOND)));
        // MATL_ID is a fixed 20 by 20 grid taken from SURF_LAYER_DIMENSIONS, so the layer and
        // component counts read or written are capped there; changing that constant resizes this
        // field and MATL_MASS_FRACTION together.
        s.addField(new FDSRecordSpec.ArrayFld<>("MATL_ID", new FDSRecordSpec.StringFld(null, null), SURF_LAYER_DIMENSIONS));  // Static 2D array
        s.addField(new FDSRecordSpec.ArrayFld<>("MATL_MASS_FRACTION", new FDSRecordSpec.DoubleFld(null, null), SURF_LAYER_DIMENSIONS));  // Static 2D array
        s.addField(new FDSRecordSpec.UnitDoubleFld("MINIMUM_LAYER_THICKNESS", 0.000001, SI.METER));
        s.addField(new FDSRecordSpec.UnitDoubleFld("MLRPUA", null, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.ListFld<Integer>("N_LAYER_CELLS_MAX", null, new FDSRecordSpec.IntFld(null, null)));
        // NET_HEAT_FLUX defaults to 1E12 kW/m², not zero.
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
        // RGB defaults to 255, 204, 102 through getColorField.
        s.addField(getColorField("RGB", 255.0, 204.0, 102.0));
        s.addField(new FDSRecordSpec.UnitDoubleFld("ROUGHNESS", 0.0, SI.METER));
        s.addField(new FDSRecordSpec.ListFld<String>("SPEC_ID", null, new FDSRecordSpec.StringFld(null, null)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("SPREAD_RATE", 0.0, SI.METER.divide(SI.SECOND)));
        s.addField(new FDSRecordSpec.DoubleFld("STRETCH_FACTOR", 2.0));
        s.addField(new FDSRecordSpec.UnitDoubleFld("TAU_EF", 1.0, SI.SECOND));
        // Each TAU_MF element defaults to 1.0 s, matching the single TAU_ fields that follow.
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
        // TGA_HEATING_RATE is held in °C per minute, not per second.
        s.addField(new FDSRecordSpec.UnitDoubleFld("TGA_HEATING_RATE", 5.0, SI.CELSIUS.divide(NonSI.MINUTE)));
        // THICKNESS reuses only the first dimension of SURF_LAYER_DIMENSIONS, so it holds one
        // value per layer, up to 20, and stays in step with the layer axis of MATL_ID. Each
        // element defaults to 0.1 m.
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
        // VEL_T is built from an explicit two-element default of 0.0 m/s per component, unlike the
        // other arrays here, which start empty.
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
     * Builds the TABL record, an ID plus a flat list of doubles in TABLE_DATA.
     */
    private static void addTABL() {
        FDSRecordSpec s = new FDSRecordSpec("TABL");
        addFYI(s, "FYI");
        
        // Fields
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        // TABLE_DATA is a plain list of doubles with no default and no fixed length.
        s.addField(new FDSRecordSpec.ListFld<Double>(
                "TABLE_DATA", null, new FDSRecordSpec.DoubleFld(null, null)));
        
        addSpec(s);
    }
    
    /**
     * Builds the TIME record definition.
     */
    private static void addTIME() {
        FDSRecordSpec s = new FDSRecordSpec("TIME");
        addFYI(s, "FYI");
        
        // DT has no default and uses above(0.0, false), unlike the evacuation steps below that use
        // true, so the two ranges treat a zero step differently.
        s.addField(new FDSRecordSpec.UnitDoubleFld("DT", null, DoubleVR.above(0.0, false), SI.SECOND));
        s.addField(new FDSRecordSpec.DoubleFld("LIMITING_DT_RATIO", 0.0001));
        s.addField(new FDSRecordSpec.BooleanFld("LOCK_TIME_STEP", false));
        s.addField(new FDSRecordSpec.BooleanFld("RESTRICT_TIME_STEP", true));
        s.addField(new FDSRecordSpec.DoubleFld("SHRINK_FACTOR", 1.0));
        s.addField(new FDSRecordSpec.BooleanFld("SYNCHRONIZE", true));
        s.addField(new FDSRecordSpec.UnitDoubleFld("T_BEGIN", 0.0, SI.SECOND));
        // T_END defaults to 1.0 s and T_BEGIN to 0.0 s, so an empty TIME record spans one second.
        s.addField(new FDSRecordSpec.UnitDoubleFld("T_END", 1.0, SI.SECOND));
        // WALL_INCREMENT is bounded by above(1, true); the cast to ValueRange picks the IntFld
        // constructor that takes a range.
        s.addField(new FDSRecordSpec.IntFld("WALL_INCREMENT", 2, (ValueRange) IntVR.above(1, true)));
        
        // Evacuation time settings
        s.addField(new FDSRecordSpec.UnitDoubleFld(
                "EVAC_DT_FLOWFIELD", 0.01, DoubleVR.above(0.0, true), SI.SECOND));
        // Both evacuation time steps use the same above(0.0, true) bound and have nonzero
        // defaults.
        s.addField(new FDSRecordSpec.UnitDoubleFld(
                "EVAC_DT_STEADY_STATE", 0.05, DoubleVR.above(0.0, true), SI.SECOND));
        
        addSpec(s);
    }
    
    /**
     * One helper builds all three TRN records, so TRNX, TRNY and TRNZ always have identical field
     * lists.
     */
    private static void addTRN() {
        addTRNSpec("TRNX");
        addTRNSpec("TRNY");
        addTRNSpec("TRNZ");
    }
    
    /**
     * Builds one TRN record under the given name, registers its FYI field first, then its fields,
     * then hands it to addSpec.
     */
    private static void addTRNSpec(String name) {
        FDSRecordSpec s = new FDSRecordSpec(name);
        addFYI(s, "FYI");
        
        s.addField(new FDSRecordSpec.StringFld("ID", null));
        s.addField(new FDSRecordSpec.UnitDoubleFld("CC", null, SI.METER));
        // IDERIV and MESH_NUMBER are bounded by above(0, true) and have null defaults, so they
        // appear only when given.
        s.addField(new FDSRecordSpec.IntFld("IDERIV", null, (ValueRange) IntVR.above(0, true)));
        s.addField(new FDSRecordSpec.IntFld("MESH_NUMBER", null, (ValueRange) IntVR.above(0, true)));
        s.addField(new FDSRecordSpec.UnitDoubleFld("PC", null, SI.METER));
        
        addSpec(s);
    }
}
