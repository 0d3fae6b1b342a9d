package eltabex.io.fds.v7;
import java.util.ArrayList;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Builds one FDSRecordSpec per FDS namelist group, with each field's default value, unit and valid
 * range, and registers each spec through addSpec.
 */
public class FDS7Const {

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


    private static void addMATL() {
        FDSRecordSpec spec = new FDSRecordSpec("MATL");

        addFYI(spec, "FYI");

        // A list field takes its default per element from the inner field, so each A entry
        // defaults to 1.0E13 per second while the list itself starts as null.
        spec.addField(new ListFld<>("A", null, new UnitDoubleFld(null, 1.0E13, SI.SECOND.pow(-1))));
        spec.addField(new UnitDoubleFld("ABSORPTION_COEFFICIENT", 5.0E4, SI.METER.pow(-1)));
        spec.addField(new BooleanFld("ALLOW_SHRINKING", true));
        spec.addField(new BooleanFld("ALLOW_SWELLING", true));
        spec.addField(new UnitDoubleFld("BOILING_TEMPERATURE", null, SI.CELSIUS));
        spec.addField(new UnitDoubleFld("CONDUCTIVITY", 0.0, SI.WATT.divide(SI.METER.multiply(SI.KELVIN))));
        spec.addField(new StringFld("CONDUCTIVITY_RAMP", null));
        spec.addField(new UnitDoubleFld("DENSITY", 0.0, SI.KILOGRAM.divide(SI.METER.pow(3))));
        spec.addField(new ListFld<>("E", null, new UnitDoubleFld(null, null, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)))));
        spec.addField(new DoubleFld("EMISSIVITY", 0.9));
        spec.addField(new ListFld<>("GAS_DIFFUSION_DEPTH", null, new UnitDoubleFld(null, 1.0E-3, SI.METER)));
        spec.addField(new UnitDoubleFld("HEAT_OF_COMBUSTION", null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
        spec.addField(new ListFld<>("HEAT_OF_REACTION", null, new UnitDoubleFld(null, null, SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
        spec.addField(new ListFld<>("HEATING_RATE", null, new UnitDoubleFld(null, 5.0, SI.KELVIN.divide(NonSI.MINUTE))));
        spec.addField(new StringFld("ID", null));
        // The unit is m^2 over (s * m^2), which simplifies to per second; it is built this way
        // rather than as SI.SECOND.pow(-1).
        spec.addField(new UnitDoubleFld("INITIAL_VAPOR_FLUX", 5.0E-4, SI.METER.pow(2).divide(SI.SECOND.multiply(SI.METER.pow(2)))));
        spec.addField(new ListFld<Double>("N_O2", null, new DoubleFld(null, 0.0)));
        // The range check rejects N_REACTIONS values below zero; the boolean flag is passed as
        // true, the same flag used by the closed 0 to 100 HUMIDITY range.
        spec.addField(new IntFld("N_REACTIONS", 0, IntVR.above(0, true)));
        spec.addField(new ListFld<Double>("N_S", null, new DoubleFld(null, 1.0)));
        spec.addField(new ListFld<Double>("N_T", null, new DoubleFld(null, 0.0)));
        spec.addField(new ListFld<Boolean>("PCR", null, new BooleanFld(null, false)));
        spec.addField(new ListFld<>("PYROLYSIS_RANGE", null, new UnitDoubleFld(null, 80.0, SI.CELSIUS)));
        spec.addField(new ListFld<>("REFERENCE_RATE", null, new UnitDoubleFld(null, null, SI.SECOND.pow(-1))));
        spec.addField(new ListFld<>("REFERENCE_TEMPERATURE", null, new UnitDoubleFld(null, null, SI.CELSIUS)));
        spec.addField(new UnitDoubleFld("SPECIFIC_HEAT", 0.0, SI.JOULE.divide(SI.GRAM.multiply(SI.KELVIN))));
        spec.addField(new StringFld("SPECIFIC_HEAT_RAMP", null));
        // -273.15 C is absolute zero, so a threshold left at its default never blocks a reaction.
        spec.addField(new ListFld<>("THRESHOLD_TEMPERATURE", null, new UnitDoubleFld(null, -273.15, SI.CELSIUS)));
        spec.addField(new ListFld<Double>("THRESHOLD_SIGN", null, new DoubleFld(null, 1.0)));

        // The four reaction arrays share the same dimensions, 20 by 10, so the index pairs of
        // MATL_ID and NU_MATL line up, as do those of SPEC_ID and NU_SPEC.
        spec.addField(new ArrayFld<String>("MATL_ID", new StringFld(null, null), 20, 10));
        spec.addField(new ArrayFld<Double>("NU_MATL", new DoubleFld(null, null), 20, 10));
        spec.addField(new ArrayFld<String>("SPEC_ID", new StringFld(null, null), 20, 10));
        spec.addField(new ArrayFld<Double>("NU_SPEC", new DoubleFld(null, null), 20, 10));

        addSpec(spec);
    }


    private static void addMESH() {
        FDSRecordSpec spec = new FDSRecordSpec("MESH");

        addFYI(spec, "FYI");

        spec.addField(new StringFld("COLOR", null));
        spec.addField(new BooleanFld("CYLINDRICAL", false));
        // IJK defaults to a 10 x 10 x 10 grid, and each cell count is range-checked from 1 upward,
        // so a zero-cell axis is rejected.
        spec.addField(new ArrayFld<Integer>("IJK", new FDSArray<Integer>(10, 10, 10), new IntFld(null, 10, IntVR.above(1, true))));
        spec.addField(new StringFld("ID", null));
        spec.addField(new IntFld("LEVEL", 0));
        spec.addField(new IntFld("MPI_PROCESS", null));
        spec.addField(new StringFld("MULT_ID", null));
        spec.addField(getColorField("RGB", 0.0, 0.0, 0.0));
        spec.addField(new BooleanFld("SYNCHRONIZE", true));
        spec.addField(new StringFld("TRNX_ID", null));
        spec.addField(new StringFld("TRNY_ID", null));
        spec.addField(new StringFld("TRNZ_ID", null));
        // XB holds the bounds in the order xmin, xmax, ymin, ymax, zmin, zmax; the default is the
        // 1 m unit cube.
        spec.addField(new ArrayFld<>("XB", asUDArray(SI.METER, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0), new UnitDoubleFld(null, null, SI.METER)));


        // The evacuation fields are kept in the spec so that files using them can still be read.
        spec.addField(new BooleanFld("EVACUATION", false));
        spec.addField(new BooleanFld("EVAC_HUMANS", false));
        spec.addField(new UnitDoubleFld("EVAC_Z_OFFSET", 1.0, SI.METER));


        addSpec(spec);
    }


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

        // HUMIDITY is checked to lie in 0 to 100 percent with both ends allowed; P_INF uses a
        // lower bound of zero.
        spec.addField(new UnitDoubleFld("HUMIDITY", 40.0, DoubleVR.between(0.0, 100.0, true, true), NonSI.PERCENT));
        spec.addField(new UnitDoubleFld("P_INF", 101325.0, DoubleVR.above(0.0, true), SI.PASCAL));
        spec.addField(new UnitDoubleFld("TMPA", 20.0, SI.CELSIUS));
        spec.addField(new UnitDoubleFld("U0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("V0", 0.0, SI.METER.divide(SI.SECOND)));
        spec.addField(new UnitDoubleFld("W0", 0.0, SI.METER.divide(SI.SECOND)));
        // The mass fraction fields use SIUS.unit(18) as their unit, the same unit for both.
        spec.addField(new UnitDoubleFld("Y_CO2_INFTY", 0.000595, SIUS.unit(18)));
        spec.addField(new UnitDoubleFld("Y_O2_INFTY", 0.232378, SIUS.unit(18)));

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

        // The default gravity vector points down the z axis, (0, 0, -9.81) m/s^2. Each element
        // that is missing falls back to 0.0, not to the matching default component.
        FDSArray<UnitDouble> defgvec = asUDArray(SI.METER.divide(SI.SECOND.pow(2)), 0.0, 0.0, -9.81);
        spec.addField(new ArrayFld<>("GVEC", defgvec, new UnitDoubleFld(null, 0.0, SI.METER.divide(SI.SECOND.pow(2)))));
        spec.addField(new UnitDoubleFld("MAXIMUM_VISIBILITY", 30.0, SI.METER));
        spec.addField(new DoubleFld("VISIBILITY_FACTOR", 3.0));
        spec.addField(new IntFld("MAX_LEAK_PATHS", 200));
        spec.addField(new DoubleFld("VN_MAX", 1.0));
        spec.addField(new DoubleFld("VN_MIN", 0.8));
        spec.addField(new ArrayFld<>("TEXTURE_ORIGIN", asUDArray(SI.METER, 0.0, 0.0, 0.0), new UnitDoubleFld(null, null, SI.METER)));
        spec.addField(new BooleanFld("EVACUATION_MC_MODE", false));
        // This default follows the name of the PredefSurf.INERT constant, so renaming that
        // constant changes the text written here.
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


    private static void addMOVE() {
        FDSRecordSpec spec = new FDSRecordSpec("MOVE");

        // AXIS defaults to the unit z vector, which is the rotation axis for ROTATION_ANGLE.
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
        // T34 starts as an empty list rather than null, and its elements default to NaN, so an
        // unset entry stands apart from a real 0.0.
        spec.addField(new ListFld<Double>("T34", new ArrayList<Double>(0), new DoubleFld(null, Double.NaN)));
        spec.addField(new UnitDoubleFld("X0", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("Y0", 0.0, SI.METER));
        spec.addField(new UnitDoubleFld("Z0", 0.0, SI.METER));
        addSpec(spec);
    } // End of addMOVE() function.

}
