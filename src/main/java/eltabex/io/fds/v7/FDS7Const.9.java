package eltabex.io.fds.v7;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.unitsystem.SIUS;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ValueRange;

public class FDS7Const {
    /**
     * Shape of the SPRAY_ANGLE array field in PROP: two rows of two degree values. It is public
     * and shared, so changing its contents changes the shape every PROP spec built afterwards
     * expects.
     */
    public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = {2, 2};

    private static void addPROP() {
        FDSRecordSpec spec = new FDSRecordSpec("PROP");
        ValueRange vr;
        FDSRecordSpec.Field f;
        f = new FDSRecordSpec.UnitDoubleFld("ACTIVATION_TEMPERATURE", 74.0, SI.CELSIUS);
        spec.addField(f);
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
        // A null default means the field has no value until one is set. The same holds for every
        // other field given null below.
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
        // GAUGE_EMISSIVITY lies in the range 0 to 1, with the lower bound excluded and 1 included,
        // going by how the flags are used in this class. A gauge emissivity of exactly 0 is
        // therefore outside the range.
        vr = DoubleVR.between(0.0, 1.0, false, true);
        f = new FDSRecordSpec.DoubleFld("GAUGE_EMISSIVITY", 1.0, vr);
        spec.addField(f);
        // HEAT_TRANSFER_COEFFICIENT is added a second time in PROP, with the unit written as
        // W/m²/K instead of W/(m²·K). Both describe the same unit. Which entry wins depends on how
        // addField treats a repeated name.
        f = new FDSRecordSpec.UnitDoubleFld("HEAT_TRANSFER_COEFFICIENT", null,
                SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("INITIAL_TEMPERATURE", null, SI.CELSIUS);
        spec.addField(f);
        // K_FACTOR is in L/min per sqrt(atm). For example, with K = 1.0 and 1 atm of operating
        // pressure, the flow is 1 L/min.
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
        // PARTICLES_PER_SECOND must be at least 1, so an input of zero particles per second falls
        // outside the range.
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
        // PDPA_HISTOGRAM_LIMITS holds exactly two doubles (lower and upper limit). The element
        // field has no name or default of its own; only the array field carries the name.
        f = new FDSRecordSpec.ArrayFld<>("PDPA_HISTOGRAM_LIMITS", new FDSRecordSpec.DoubleFld(null, null), 2,
                new int[0]);
        spec.addField(f);
        f = new FDSRecordSpec.IntFld("PDPA_HISTOGRAM_NMINS", 10);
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
        // RTI is in sqrt(m·s), and C_FACTOR above is in sqrt(m/s). Both are built with root(2) so
        // that unit conversion keeps the square-root dimension.
        f = new FDSRecordSpec.UnitDoubleFld("RTI", 100.0, SI.METER.multiply(SI.SECOND).root(2));
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPEC_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SMOKEVIEW_PARAMETERS", null);
        spec.addField(f);
        // SPRAY_ANGLE is a two-by-two degree array. It is rendered packed and with its dimensions
        // reversed, so the index order in the written record differs from the order of
        // PROP_SPRAY_ANGLE_DIMENSIONS. Changing either setter changes how existing values are
        // written and read.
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
        // Each add method registers its spec only after every field has been added, so
        // registration sees the complete field list.
        addSpec(spec);
    }
    
    private static void addRADI() {
        FDSRecordSpec spec = new FDSRecordSpec("RADI");
        ValueRange vr;
        FDSRecordSpec.Field f;
        // BAND_LIMITS takes up to ten wavelengths in micrometres, and the element field has no
        // name of its own. The int[0] argument matches the pattern used for PDPA_HISTOGRAM_LIMITS.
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
        // NUMBER_RADIATION_ANGLES allows 0 and above. ANGLE_INCREMENT and TIME_STEP_INCREMENT
        // start at 1, so neither increment can be zero.
        vr = IntVR.above(0, true);
        f = new FDSRecordSpec.IntFld("NUMBER_RADIATION_ANGLES", 100, vr);
        spec.addField(f);
        f = new FDSRecordSpec.UnitDoubleFld("PATH_LENGTH", 0.1, SI.METER);
        spec.addField(f);
        // Both bounds are included, so RADIATIVE_FRACTION may be exactly 0 or exactly 1.
        vr = DoubleVR.between(0.0, 1.0, true, true);
        f = new FDSRecordSpec.DoubleFld("RADIATIVE_FRACTION", 0.35, vr);
        spec.addField(f);
        // RADTMP is stated in degrees Celsius, and the range applies to that Celsius value.
        // Temperatures at or below 0 °C are outside the range even though they are physically
        // valid.
        f = new FDSRecordSpec.UnitDoubleFld("RADTMP", 900.0, DoubleVR.above(0.0, true), SI.CELSIUS);
        spec.addField(f);
        vr = IntVR.above(1, true);
        f = new FDSRecordSpec.IntFld("TIME_STEP_INCREMENT", 3, vr);
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("WIDE_BAND_MODEL", false);
        spec.addField(f);
        addSpec(spec);
    }
    
    private static void addRAMP() {
        FDSRecordSpec spec = new FDSRecordSpec("RAMP");
        FDSRecordSpec.Field f;
        
        // In RAMP, REAC and SLCF the FYI note field is added before all other fields.
        addFYI(spec, "FYI");
        f = new FDSRecordSpec.StringFld("CTRL_ID", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("DEVC_ID", null);
        spec.addField(f);
        // A RAMP gives F as a function of T, or of X/Z for spatial ramps. All four are left null
        // so that only the values actually supplied are written.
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
    
    private static void addREAC() {
        // vrCount is shared by the C, H, O and N atom counts, so they cannot be negative.
        // vrFraction limits every yield and SOOT_H_FRACTION to the range 0 to 1.
        ValueRange vrCount = DoubleVR.above(0.0, true);
        ValueRange vrFraction = DoubleVR.between(0.0, 1.0, true, true);
        FDSRecordSpec spec = new FDSRecordSpec("REAC");
        FDSRecordSpec.Field f;
        
        addFYI(spec, "FYI");
        f = new FDSRecordSpec.DoubleFld("A", null);
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("AIT_EXCLUSION_ZONE", null,
                new FDSRecordSpec.UnitDoubleFld(null, null, SI.METER));
        spec.addField(f);
        // A default of -273 °C sits at about absolute zero, so the auto-ignition threshold does
        // not restrict ignition unless it is set.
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
        // The activation energy E is in kJ/kmol. Numerically this equals J/mol.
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
        // N_S and NU are lists with no fixed length. They pair up element by element with
        // SPEC_ID_N_S and SPEC_ID_NU further down, so the lists need matching lengths.
        f = new FDSRecordSpec.ListFld<>("N_S", null, new FDSRecordSpec.DoubleFld(null, null));
        spec.addField(f);
        f = new FDSRecordSpec.ListFld<>("NU", null, new FDSRecordSpec.DoubleFld(null, null));
        spec.addField(f);
        f = new FDSRecordSpec.DoubleFld("O", 0.0, vrCount);
        spec.addField(f);
        // Unlike the RADI field of the same name, this one has no default and takes its unit from
        // the unit system entry SIUS.unit(28) rather than using a plain double.
        f = new FDSRecordSpec.UnitDoubleFld("RADIATIVE_FRACTION", null,
                DoubleVR.between(0.0, 1.0, true, true), SIUS.unit(28));
        spec.addField(f);
        // REAC_ATOM_ERROR is given a null unit, so it is handled as a unit field with no
        // conversion. Compare REAC_MASS_ERROR, which uses kg/kg.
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
        // Here the lower bound of 0 is excluded, unlike the range used in RADI, so MESH_NUMBER
        // counts from 1. A null default leaves the slice free to apply to any mesh.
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
        // XB is built by the shared getXBField helper, so its layout and units match the other
        // records that have an extent.
        f = getXBField("XB");
        spec.addField(f);
        f = new FDSRecordSpec.BooleanFld("EVACUATION", false);
        spec.addField(f);
        
        addSpec(spec);
    }
    
    private static void addSM3D() {
        FDSRecordSpec spec = new FDSRecordSpec("SM3D");
        FDSRecordSpec.Field f;
        
        f = new FDSRecordSpec.StringFld("QUANTITY", null);
        spec.addField(f);
        f = new FDSRecordSpec.StringFld("SPEC_ID", null);
        spec.addField(f);
        addSpec(spec);
    }
}
