package eltabex.io.fds.v7;
import static org.jscience.physics.units.SI.CELSIUS;
import static org.jscience.physics.units.SI.JOULE;
import static org.jscience.physics.units.SI.KILO;
import static org.jscience.physics.units.SI.KILOGRAM;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.MICRO;
import static org.jscience.physics.units.SI.NEWTON;
import static org.jscience.physics.units.SI.SECOND;

import java.util.ArrayList;
import org.jscience.physics.units.Unit;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.unitsystem.SIUS;
import thunderheadeng.util.DoubleVR;

/**
 * Describes the FDS 7 namelist records and the fields each of them accepts.
 */
public class FDS7Const {

   
   
   private static void addMULT() {
      FDSRecordSpec spec = new FDSRecordSpec("MULT");
      // The block for the MULT array is read through the same XB helper as OBST, under the name
      // DXB.
      spec.addField(getXBField("DXB"));
      // DX, DY and DZ are per-copy offsets in metres; DX0, DY0 and DZ0 are the starting offsets.
      // All default to zero.
      spec.addField(new UnitDoubleFld("DX", 0.0, METER));
      spec.addField(new UnitDoubleFld("DY", 0.0, METER));
      spec.addField(new UnitDoubleFld("DZ", 0.0, METER));
      spec.addField(new UnitDoubleFld("DX0", 0.0, METER));
      spec.addField(new UnitDoubleFld("DY0", 0.0, METER));
      spec.addField(new UnitDoubleFld("DZ0", 0.0, METER));
      spec.addField(new StringFld("ID", null));
      // The index ranges I, J, K and N default to 0..0 for both bounds.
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


   private static void addOBST() {
      FDSRecordSpec spec = new FDSRecordSpec("OBST");
      addFYI(spec, "FYI");
      spec.addField(new BooleanFld("ALLOW_VENT", true));
      ArrayFld<Boolean> bndfFaceFld = new ArrayFld<Boolean>("BNDF_FACE", new BooleanFld(null, true), 7);
      // Shifts the seven BNDF_FACE slots so they are addressed as -3..3 rather than 0..6; writing
      // or reading with 0-based indices would land on the wrong face.
      bndfFaceFld.setIndexOffsets(-3);
      spec.addField(bndfFaceFld);
      spec.addField(new BooleanFld("BNDF_OBST", true));
      // BULK_DENSITY defaults to -1.0, a negative value that cannot be a real density.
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
      spec.addField(getColorField("RGB"));
      spec.addField(new StringFld("SURF_ID", null));
      // SURF_IDS takes three surface names and SURF_ID6 takes six; both are separate from the
      // single SURF_ID.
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
   

   private static void addPART() {
      FDSRecordSpec spec = new FDSRecordSpec("PART");
      addFYI(spec, "FYI");
      // AGE must be above zero; the large default keeps a particle alive for 100000 s unless the
      // input sets it.
      spec.addField(new UnitDoubleFld("AGE", 100000.0, DoubleVR.above(0.0, false), SECOND));
      spec.addField(new BooleanFld("BREAKUP", false));
      spec.addField(new StringFld("BREAKUP_CNF_RAMP_ID", null));
      spec.addField(new StringFld("BREAKUP_DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL"));
      spec.addField(new DoubleFld("BREAKUP_GAMMA_D", 2.4));
      // Default BREAKUP_RATIO is 3/7 as a double (0.42857142857142855); keep the full digits so a
      // value read back compares equal to the default.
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
      // DIAMETER has no default and must be strictly positive when given; the flag passed to
      // above() is true here but false for AGE, so the two ranges differ in how they treat their
      // bound.
      spec.addField(new UnitDoubleFld("DIAMETER", null, DoubleVR.above(0.0, true), MICRO(METER)));
      spec.addField(new StringFld("DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL"));
      // PERMEABILITY and ORIENTATION each hold exactly three dimensionless components, each
      // defaulting to 0.0.
      spec.addField(new ArrayFld<>("PERMEABILITY", new UnitDoubleFld(null, 0.0, Unit.ONE), 3));
      spec.addField(new ArrayFld<>("ORIENTATION", new UnitDoubleFld(null, 0.0, Unit.ONE), 3));
      // DRAG_COEFFICIENT starts as an empty list, not null, unlike QUANTITIES and
      // QUANTITIES_SPEC_ID, whose default is null; code that reads these fields must handle both
      // cases.
      spec.addField(new FDSRecordSpec.ListFld<Double>("DRAG_COEFFICIENT", new ArrayList<Double>(0), new DoubleFld(null, Double.NaN)));
      spec.addField(new StringFld("DRAG_LAW", "SPHERE"));
      spec.addField(new DoubleFld("FREE_AREA_FRACTION", null));
      spec.addField(new DoubleFld("GAMMA_D", 2.4));
      spec.addField(new UnitDoubleFld("HEAT_OF_COMBUSTION", null, KILO(JOULE).divide(KILOGRAM)));
      spec.addField(new UnitDoubleFld("HORIZONTAL_VELOCITY", 0.2, METER.divide(SECOND)));
      spec.addField(new StringFld("ID", null));
      spec.addField(new UnitDoubleFld("INITIAL_TEMPERATURE", null, CELSIUS));
      spec.addField(new BooleanFld("MASSLESS", false));
      // MAXIMUM_DIAMETER defaults to positive infinity in micrometres, so there is no upper cut
      // unless one is set; MINIMUM_DIAMETER defaults to 20 micrometres.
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
      // The surface tension default is stored as 72800.0 with the unit N/m.
      spec.addField(new UnitDoubleFld("SURFACE_TENSION", 72800.0, NEWTON.divide(METER)));
      spec.addField(new StringFld("SURF_ID", null));
      spec.addField(new UnitDoubleFld("VERTICAL_VELOCITY", 0.5, METER.divide(SECOND)));
      addSpec(spec);

   }

   
   private static void addPERS() {
      FDSRecordSpec pers = new FDSRecordSpec("PERS");
      // PERS registers ID before FYI, while the other records here add FYI first; keep the order
      // if the field order matters when the record is written.
      pers.addField(new StringFld("ID", null));
      addFYI(pers, "FYI");
      pers.addField(new StringFld("DEFAULT_PROPERTIES", null));
      pers.addField(new IntFld("DET_EVAC_DIST", 0));
      pers.addField(new UnitDoubleFld("DET_MEAN", 0.0, SECOND));
      pers.addField(new UnitDoubleFld("DET_LOW", 0.0, SECOND));
      // DET_HIGH and PRE_HIGH default to Double.MAX_VALUE, so the upper bound is open unless the
      // input sets it.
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
      // VEL_MEAN, VEL_LOW, VEL_HIGH and SMOKE_MIN_SPEED all use SIUS.unit(8); change them together
      // so they stay in the same unit.
      pers.addField(new UnitDoubleFld("VEL_MEAN", 1.25, SIUS.unit(8)));
      pers.addField(new UnitDoubleFld("VEL_LOW", 0.0, SIUS.unit(8)));
      pers.addField(new UnitDoubleFld("VEL_HIGH", 999.0, SIUS.unit(8)));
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
      // M_INERTIA defaults to a negative value (-0.4) in a unit taken from SIUS; like DIA_MEAN at
      // -10.0 and TDET_SMOKE_DENS at -999.9, the default lies outside any physical range.
      pers.addField(new UnitDoubleFld("M_INERTIA", -0.4, SIUS.unit(66)));
      pers.addField(new DoubleFld("FAC_A_WALL", 1.0));
      pers.addField(new DoubleFld("FAC_B_WALL", 0.5));
      pers.addField(new DoubleFld("LAMBDA_WALL", 0.2));
      pers.addField(new UnitDoubleFld("FC_DAMPING", 200.0, SIUS.unit(69)));
      pers.addField(new UnitDoubleFld("V_ANGULAR", 2.0, SIUS.unit(70)));
      pers.addField(new DoubleFld("NOISEME", 0.0));
      pers.addField(new DoubleFld("NOISETH", 0.01));
      pers.addField(new DoubleFld("NOISECM", 3.0));
      pers.addField(new UnitDoubleFld("HUMAN_SMOKE_HEIGHT", 1.6, METER));
      pers.addField(new UnitDoubleFld("TDET_SMOKE_DENS", -999.9, SIUS.unit(40)));
      pers.addField(new DoubleFld("FED_DOOR_CRIT", 1.E-6));
      pers.addField(new UnitDoubleFld("SMOKE_MIN_SPEED", 0.1, SIUS.unit(8)));
      pers.addField(new UnitDoubleFld("DENS_INIT", 0.0, SIUS.unit(71)));
      pers.addField(new UnitDoubleFld("EVAC_DT_MAX", 0.01, SECOND));
      pers.addField(new UnitDoubleFld("EVAC_DT_MIN", 0.001, SECOND));
      pers.addField(new BooleanFld("NOT_RANDOM", false));
      pers.addField(new IntFld("COLOR_METHOD", -1));
      pers.addField(new StringFld("AVATAR_COLOR", "ROYAL BLUE 4"));
      pers.addField(getColorField("AVATAR_RGB"));
      pers.addField(new StringFld("DEAD_COLOR", "CYAN"));
      // DEAD_RGB is given an explicit default of 0,255,255 to match DEAD_COLOR "CYAN"; AVATAR_RGB
      // uses the helper's default instead.
      pers.addField(getColorField("DEAD_RGB", 0.0, 255.0, 255.0));
      pers.addField(new BooleanFld("OUTPUT_SPEED", false));
      pers.addField(new BooleanFld("OUTPUT_FED", false));
      pers.addField(new BooleanFld("OUTPUT_CONTACT_FORCE", false));
      pers.addField(new BooleanFld("OUTPUT_TOTAL_FORCE", false));
      addSpec(pers);
   }
   
   
   private static void addPRES() {
      FDSRecordSpec spec = new FDSRecordSpec("PRES");
      spec.addField(new BooleanFld("BAROCLINIC", true));
      spec.addField(new BooleanFld("CHECK_POISSON", false));
      // FISHPAK_BC defaults to -1, as do SAMPLING_FACTOR in PART and the *_DIST and COLOR_METHOD
      // fields in PERS.
      spec.addField(new IntFld("FISHPAK_BC", -1));
      // ITERATION_SUSPEND_FACTOR is given the unit SECOND, with a default of 0.95.
      spec.addField(new UnitDoubleFld("ITERATION_SUSPEND_FACTOR", 0.95, SECOND));
      spec.addField(new IntFld("MAX_PRESSURE_ITERATIONS", 10));
      spec.addField(new UnitDoubleFld("PRESSURE_RELAX_TIME", 1.0, SECOND));
      // PRESSURE_TOLERANCE has no default and is measured in s^-2; VELOCITY_TOLERANCE also has no
      // default, in m/s.
      spec.addField(new UnitDoubleFld("PRESSURE_TOLERANCE", null, SECOND.pow(-2)));
      spec.addField(new DoubleFld("RELAXATION_FACTOR", 1.0));
      spec.addField(new StringFld("SOLVER", "FFT"));
      spec.addField(new BooleanFld("SUSPEND_PRESSURE_ITERATIONS", true));
      spec.addField(new UnitDoubleFld("VELOCITY_TOLERANCE", null, METER.divide(SECOND)));
      addSpec(spec);
   }


   private static void addPROF() {
      FDSRecordSpec spec = new FDSRecordSpec("PROF");
      addFYI(spec, "FYI");
      // IOR has no default; it is an IntFld set to null.
      spec.addField(new IntFld("IOR", null));
      spec.addField(new StringFld("ID", null));
      spec.addField(new StringFld("QUANTITY", null));
      // XYZ uses the same location helper as TEXTURE_ORIGIN in OBST.
      spec.addField(getLocField("XYZ"));
      addSpec(spec);

   }
}
