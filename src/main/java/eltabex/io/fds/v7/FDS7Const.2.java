package eltabex.io.fds.v7;

/**
 * Holds the namelist group names and parameter keys written to and read from FDS 7 input files.
 * Many keys repeat across groups ("ID", "XB", "COLOR", "RGB", "FYI", "CTRL_ID", "DEVC_ID",
 * "MULT_ID", "SPEC_ID"), so a key is only meaningful together with its namelist name. Any lookup
 * keyed on the string alone would mix up parameters from different groups. Values must match the
 * FDS spelling exactly, since they are emitted verbatim.
 */
public class FDS7Const {

   // EXIT namelist class.
   public static final String             EXIT_FLOW_FIELD_ID     = "FLOW_FIELD_ID";
   /**
    * "COLOR" and "RGB" are both listed here and under HOLE and MESH. Each constant is a separate
    * name for the same text, so renaming one group's constant leaves the others untouched.
    */
   public static final String             EXIT_COLOR             = "COLOR";
   public static final String             EXIT_RGB               = "RGB";
   public static final String             EXIT_TIME_OPEN         = "TIME_OPEN";
   public static final String             EXIT_TIME_CLOSE        = "TIME_CLOSE";

   // GEOM namelist class.
   public static final String             GEOM                   = "GEOM";
   /**
    * The GEOM keys below are plain parameter names. Several have the same text as keys in other
    * groups (ID, XB, SURF_ID, MATL_ID, IJK, TEXTURE_ORIGIN), so a reader must branch on the
    * namelist first.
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
   /**
    * The SPHERE_*, CYLINDER_*, terrain (IS_TERRAIN, ZVALS, ZMIN, EXTRUDE) and POLY keys are
    * separate parameter sets within the same GEOM group.
    */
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
    * CHID, FYI and TITLE are the only HEAD keys defined here.
    */
   public static final String             HEAD_CHID              = "CHID";
   public static final String             HEAD_FYI               = "FYI";
   public static final String             HEAD_TITLE             = "TITLE";
   /**
    * Upper bounds, in characters, for the CHID and TITLE strings. They are independent: a
    * 55-character text fits the TITLE limit of 60 but exceeds the CHID limit of 50.
    */
   public static final int                MAX_CHID_LENGTH        = 50;
   public static final int                MAX_TITLE_LENGTH       = 60;

   // HOLE namelist class.
   public static final String             HOLE                   = "HOLE";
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
    * Most HVAC keys name parameters. The HVAC_TYPE_* constants further down are values, not keys.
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
   /**
    * Values rather than parameter names. Each has the same text as the key-name part of a related
    * key, for example "FAN" here and "FAN_ID" as a key. Comparing against the wrong one of the
    * pair will not match.
    */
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
    * Shape of the LOSS array as two extents, 20 by 20, which gives up to 400 entries. This is an
    * int[] rather than a constant, so the declaration alone does not fix the contents.
    */
   public static final int[]              HVAC_LOSS_DIMENSIONS   = new int[] { 20, 20 };
   /**
    * Shape of WAYPOINTS as two extents: 30 rows of 3 values each, which gives up to 90 numbers.
    */
   public static final int[]              HVAC_WAYPOINTS_DIMENSIONS = new int[] { 30, 3 };
   /**
    * NETWORK_ID sits after the dimension arrays but still belongs to the HVAC group.
    */
   public static final String             HVAC_NETWORK_ID        = "NETWORK_ID";

   // INIT namelist class.
   public static final String             INIT                   = "INIT";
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
   /**
    * BLOCK and CONE are values for the SHAPE key, not keys themselves.
    */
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
   public static final String             ISOF_FYI               = "FYI";
   public static final String             ISOF_QUANTITY          = "QUANTITY";
   public static final String             ISOF_REDUCE_TRIANGLES  = "REDUCE_TRIANGLES";
   public static final String             ISOF_SPEC_ID           = "SPEC_ID";
   public static final String             ISOF_VALUE             = "VALUE";
   public static final String             ISOF_VELO_INDEX        = "VELO_INDEX";

   // MATL Namelist Class
   public static final String             MATL                   = "MATL";
   /**
    * The short keys A, E, N_S, N_T and N_O2 are exact FDS parameter names and are used as they
    * stand.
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
   /**
    * MATL_ID inside the MATL group has the same text as GEOM_MATL_ID. NU_MATL, NU_SPEC and SPEC_ID
    * are keys within MATL.
    */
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
    * This declaration is placed among the MATL constants but is named for SURF layers. It gives
    * two extents of 20, that is up to 400 entries.
    */
   public static final int[]              SURF_LAYER_DIMENSIONS  = new int[] { 20, 20 };
   /**
    * Upper counts for reactions (10), species (20) and materials (20) in the MATL group. Loops or
    * arrays sized by these values depend on them staying in step with the dimensions above, where
    * 20 also appears.
    */
   public static final int                MATL_MAX_REACTIONS     = 10;
   public static final int                MATL_MAX_SPECIES       = 20;
   public static final int                MATL_MAX_MATERIALS     = 20;

   // MESH namelist class.
   public static final String             MESH                   = "MESH";
   public static final String             MESH_COLOR             = "COLOR";
   public static final String             MESH_CYLINDRICAL       = "CYLINDRICAL";
   public static final String             MESH_FYI               = "FYI";
   public static final String             MESH_ID                = "ID";
   public static final String             MESH_IJK               = "IJK";
   public static final String             MESH_LEVEL             = "LEVEL";
   /**
    * MPI_PROCESS and N_THREADS are MESH keys. Their text does not collide with any MISC key.
    */
   public static final String             MESH_MPI_PROCESS       = "MPI_PROCESS";
   public static final String             MESH_MULT_ID           = "MULT_ID";
   public static final String             MESH_N_THREADS         = "N_THREADS";
   public static final String             MESH_RGB               = "RGB";
   public static final String             MESH_SYNCHRONIZE       = "SYNCHRONIZE";
   /**
    * The TRNX_ID, TRNY_ID and TRNZ_ID keys are one per axis.
    */
   public static final String             MESH_TRNX_ID           = "TRNX_ID";
   public static final String             MESH_TRNY_ID           = "TRNY_ID";
   public static final String             MESH_TRNZ_ID           = "TRNZ_ID";
   public static final String             MESH_XB                = "XB";
   /**
    * The EVACUATION-related keys appear under MESH, HOLE and MISC with distinct names per group,
    * except HOLE_EVACUATION and MESH_EVACUATION, which share the text "EVACUATION".
    */
   public static final String             MESH_EVACUATION        = "EVACUATION";
   public static final String             MESH_EVAC_HUMANS       = "EVAC_HUMANS";
   public static final String             MESH_EVAC_Z_OFFSET     = "EVAC_Z_OFFSET";

   // MISC namelist class.
   public static final String             MISC                        = "MISC";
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
   /**
    * "DNS" is both this MISC key and the SIMULATION_MODE value MISC_SIMULATION_MODE_DNS. The text
    * is identical, so only the position, key or value, tells them apart.
    */
   public static final String             MISC_DNS                    = "DNS";
   public static final String             MISC_DT_HVAC                = "DT_HVAC";
   public static final String             MISC_DT_MEAN_FORCING        = "DT_MEAN_FORCING";
   public static final String             MISC_DRIFT_FLUX             = "DRIFT_FLUX";
   public static final String             MISC_FLUX_LIMITER           = "FLUX_LIMITER";
   /**
    * The FLUX_LIMITER values start here. These six strings are values of the FLUX_LIMITER key, not
    * keys.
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
    * The SIMULATION_MODE values are DNS, LES, VLES and SVLES.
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
    * Turbulence model values contain an embedded space ("CONSTANT SMAGORINSKY"). They must be
    * written quoted as a single string and must not be split or trimmed inside.
    */
   public static final String             MISC_TURBULENCE_MODEL_CSMAG = "CONSTANT SMAGORINSKY";
   public static final String             MISC_TURBULENCE_MODEL_DSMAG = "DYNAMIC SMAGORINSKY";
   /**
    * "DEARDORFF" is the model value. The coefficient key is the separate MISC_C_DEARDORFF
    * ("C_DEARDORFF").
    */
   public static final String             MISC_TURBULENCE_MODEL_DEARDORFF = "DEARDORFF";
   public static final String             MISC_TURBULENCE_MODEL_VREMAN = "VREMAN";
   public static final String             MISC_TURBULENT_DEPOSITION   = "TURBULENT_DEPOSITION";
   public static final String             MISC_TMPA                   = "TMPA";
   public static final String             MISC_U0                     = "U0";
   public static final String             MISC_V0                     = "V0";
   public static final String             MISC_W0                     = "W0";
   public static final String             MISC_VISIBILITY_FACTOR      = "VISIBILITY_FACTOR";
   /**
    * The constant names drop the underscore, but the key texts keep it ("VN_MAX", "VN_MIN").
    */
   public static final String             MISC_VNMAX                  = "VN_MAX";
   public static final String             MISC_VNMIN                  = "VN_MIN";
   public static final String             MISC_Y_CO2_INFTY            = "Y_CO2_INFTY";
   public static final String             MISC_Y_O2_INFTY             = "Y_O2_INFTY";
   /**
    * Marked deprecated, so references to it produce compiler warnings. The key text is still
    * available for input that uses it.
    */
   @Deprecated
   public static final String             MISC_ISOTHERMAL             = "ISOTHERMAL";
   /**
    * The evacuation-related MISC keys follow here.
    */
   public static final String             MISC_EVACUATION_DRILL       = "EVACUATION_DRILL";
   public static final String             MISC_EVAC_SURF_DEFAULT      = "EVAC_SURF_DEFAULT";
   public static final String             MISC_EVACUATION_MC_MODE     = "EVACUATION_MC_MODE";
   public static final String             MISC_EVAC_TIME_ITERATIONS   = "EVAC_TIME_ITERATIONS";
   public static final String             MISC_EVAC_PRESSURE_ITERATIONS = "EVAC_PRESSURE_ITERATIONS";
   public static final String             MISC_NO_EVACUATION          = "NO_EVACUATION";

   // MOVE namelist class.
   public static final String             MOVE                   = "MOVE";
   /**
    * SCALE, SCALEX, SCALEY and SCALEZ are four separate keys. DX and DY have the same text as
    * INIT_DX and INIT_DY.
    */
   public static final String             MOVE_AXIS              = "AXIS";
   public static final String             MOVE_SCALE             = "SCALE";
   public static final String             MOVE_SCALEX            = "SCALEX";
   public static final String             MOVE_SCALEY            = "SCALEY";
   public static final String             MOVE_SCALEZ            = "SCALEZ";
   public static final String             MOVE_DX                = "DX";
   public static final String             MOVE_DY                = "DY";

}
