/*
 * Packs two flag families into one long so that a single value can say where a quantity may be
 * written and which statistics it allows: output kinds use the low 16 bits and statistic kinds the
 * bits above. OUTPUT_MASK and STAT_MASK split such a value into its two halves. The composite
 * constants OR single flags into ready-made sets, and a flag is in a set when ANDing them gives a
 * nonzero result.
 */
package eltabex.domain.quantity;

public class QuantityOutput
{
    /**
     * Each output flag is one distinct bit. Bit 10 is the highest used here, and all output flags
     * must stay below bit 16 so they do not collide with the statistic flags.
     */
    public static final long DEVICE_1D = 1l << 0;
    public static final long DEVICE_2D = 1l << 1;
    public static final long DEVICE_3D = 1l << 2;
    public static final long DEVICE_BEAM = 1l << 3;
    public static final long BOUNDARY = 1l << 4;
    public static final long ISOSURFACE = 1l << 5;
    public static final long PLOT3D = 1l << 6;
    public static final long SLICE = 1l << 7;
    public static final long PROFILE = 1l << 8;
    public static final long HVAC_DUCT = 1l << 9;
    public static final long HVAC_NODE = 1l << 10;
    /**
     * 0xFFFF keeps bits 0 to 15. For example, (SLICE | STAT_MIN) & OUTPUT_MASK gives 1 << 7 = 128,
     * which drops the statistic bit.
     */
    public static final long OUTPUT_MASK = 0xFFFFl;

    /**
     * Statistic flags start at bit 16, just above OUTPUT_MASK.
     */
    public static final long STAT_MIN = 1l << 16;
    public static final long STAT_MAX = 1l << 17;
    public static final long STAT_MEAN = 1l << 18;
    public static final long STAT_VOLUME_MEAN = 1l << 19;
    public static final long STAT_MASS_MEAN = 1l << 20;
    public static final long STAT_VOLUME_INTEGRAL = 1l << 21;
    public static final long STAT_AREA_INTEGRAL = 1l << 22;
    public static final long STAT_SURFACE_INTEGRAL = 1l << 23;
    public static final long STAT_TIME_INTEGRAL = 1l << 24;
    public static final long STAT_STEADY_STATE = 1l << 25;
    public static final long STAT_MASS_INTEGRAL = 1l << 26;
    public static final long STAT_RMS = 1l << 27;
    public static final long STAT_COVARIANCE = 1l << 28;
    public static final long STAT_CORR_COEFFICIENT = 1l << 29;

    public static final long STAT_RMS_ARRAY = 1l << 30;
    public static final long STAT_TIME_AVERAGE = 1l << 31;
    /**
     * The long literal 1l matters from here on. With an int, Java uses only the low 5 bits of the
     * shift count, so 1 << 32 would equal 1 and clash with DEVICE_1D.
     */
    public static final long STAT_RUNNING_AVERAGE = 1l << 32;
    public static final long STAT_INSTANT_VALUE = 1l << 33;
    public static final long STAT_TEMPORAL_MIN = 1l << 34;
    public static final long STAT_TEMPORAL_MAX = 1l << 35;

    public static final long STAT_MINLOC_X = 1l << 36;
    public static final long STAT_MINLOC_Y = 1l << 37;
    public static final long STAT_MINLOC_Z = 1l << 38;
    public static final long STAT_MAXLOC_X = 1l << 39;
    public static final long STAT_MAXLOC_Y = 1l << 40;
    public static final long STAT_MAXLOC_Z = 1l << 41;

    public static final long STAT_TIME_AVERAGE_ARRAY = 1l << 42;
    public static final long STAT_RUNNING_AVERAGE_ARRAY = 1l << 43;
    public static final long STAT_INSTANT_VALUE_ARRAY = 1l << 44;
    public static final long STAT_TIME_INTEGRAL_ARRAY = 1l << 45;
    public static final long STAT_TEMPORAL_MIN_ARRAY = 1l << 46;
    public static final long STAT_TEMPORAL_MAX_ARRAY = 1l << 47;
    public static final long STAT_CORR_COEFFICIENT_ARRAY = 1l << 48;
    public static final long STAT_COVARIANCE_ARRAY = 1l << 49;

    public static final long STAT_SURFACE_INTEGRAL_VOL = 1l << 50;
    public static final long STAT_AREA = 1l << 51;
    public static final long STAT_CENTROID_X = 1l << 52;
    public static final long STAT_CENTROID_Y = 1l << 53;
    public static final long STAT_CENTROID_Z = 1l << 54;
    public static final long STAT_FAVRE_AVERAGE = 1l << 55;
    public static final long STAT_FAVRE_RMS = 1l << 56;
    public static final long STAT_FAVRE_AVERAGE_ARRAY = 1l << 57;
    public static final long STAT_FAVRE_RMS_ARRAY = 1l << 58;

    /**
     * This is the exact complement of OUTPUT_MASK. Their AND is 0 and their OR is -1, so every bit
     * belongs to exactly one half.
     */
    public static final long STAT_MASK = 0xFFFFFFFFFFFF0000l;

    /**
     * Worked values: D1IPS = 1 + 32 + 64 + 128 = 225, BD1 = 16 + 1 = 17, and PS = 64 + 128 = 192.
     */
    public static final long D1IPS = (DEVICE_1D | ISOSURFACE | PLOT3D | SLICE);
    public static final long BD1 = (BOUNDARY | DEVICE_1D);
    public static final long PS = (PLOT3D | SLICE);

    /**
     * The 1D set holds single-value temporal statistics. The 2D set holds the matching _ARRAY
     * flags, and STAT_RMS pairs with STAT_RMS_ARRAY at bit 30.
     */
    public static final long STAT_TEMPORAL_1D = (STAT_TIME_AVERAGE | STAT_RUNNING_AVERAGE | STAT_INSTANT_VALUE | STAT_TIME_INTEGRAL |
            STAT_TEMPORAL_MIN | STAT_TEMPORAL_MAX | STAT_RMS | STAT_FAVRE_AVERAGE | STAT_FAVRE_RMS);
    public static final long STAT_TEMPORAL_2D = (STAT_TIME_AVERAGE_ARRAY | STAT_RUNNING_AVERAGE_ARRAY | STAT_INSTANT_VALUE_ARRAY |
            STAT_TIME_INTEGRAL_ARRAY | STAT_TEMPORAL_MIN_ARRAY | STAT_TEMPORAL_MAX_ARRAY | STAT_RMS_ARRAY |
            STAT_FAVRE_AVERAGE_ARRAY | STAT_FAVRE_RMS_ARRAY);

    /**
     * Every gas and solid set below includes this base set, and STAT_SOLID_1D is identical to it.
     */
    public static final long STAT_STANDARD = (STAT_MIN | STAT_MAX | STAT_MEAN | STAT_STEADY_STATE | STAT_TEMPORAL_1D | STAT_TEMPORAL_2D);

    /**
     * Gas sets are layered. The 2D set adds only the area integral, and the 3D set adds the volume
     * and mass integrals instead, so neither includes the other's extras.
     */
    public static final long STAT_GAS_1D = (STAT_STANDARD | STAT_VOLUME_MEAN | STAT_MASS_MEAN | STAT_CENTROID_X | STAT_CENTROID_Y | STAT_CENTROID_Z);
    public static final long STAT_GAS_2D = (STAT_GAS_1D | STAT_AREA_INTEGRAL);
    public static final long STAT_GAS_3D = (STAT_GAS_1D | STAT_VOLUME_INTEGRAL | STAT_MASS_INTEGRAL);

    public static final long STAT_SOLID_1D = STAT_STANDARD;
    /**
     * Solid sets add the surface integral in 2D, plus STAT_SURFACE_INTEGRAL_VOL in 3D. They never
     * include the gas-only means or centroids.
     */
    public static final long STAT_SOLID_2D = (STAT_STANDARD | STAT_SURFACE_INTEGRAL);
    public static final long STAT_SOLID_3D = (STAT_STANDARD | STAT_SURFACE_INTEGRAL | STAT_SURFACE_INTEGRAL_VOL);
}
