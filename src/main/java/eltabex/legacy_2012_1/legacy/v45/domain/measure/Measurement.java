package eltabex.legacy_2012_1.legacy.v45.domain.measure;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * Legacy (immutable) Measurement.
 */
public interface Measurement extends IPyroObject {

	/* Measurement domains */
	public static final int GAS        = 0;
	/**
	 * Domain codes are plain sequential values, not flags, so they must not be OR-ed together.
	 */
	public static final int SOLID      = 1;
	public static final int INTEGRATED = 2;
	public static final int HVAC_DUCT  = 3;
	public static final int HVAC_NODE  = 4;

	/* Output kinds (bit flags in the low 16 bits) */
	public static final int DEVICE_1D    = 0x0001;
	public static final int DEVICE_2D    = 0x0002;
	public static final int DEVICE_3D    = 0x0004;
	public static final int DEVICE_BEAM  = 0x0008;
	public static final int BOUNDARY     = 0x0010;
	public static final int ISOSURFACE   = 0x0020;
	public static final int PLOT3D       = 0x0040;
	public static final int SLICE        = 0x0080;
	public static final int PROFILE      = 0x0100;
	public static final int OUTPUT_MASK  = 0x0000FFFF;

	/* Statistics (bit flags in the high 16 bits) */
	/** Min value encountered during integration (value weighted) */
	public static final int STAT_MIN           = 0x00010000;
	/** Max value encountered during integration (value weighted) */
	public static final int STAT_MAX           = 0x00020000;
	/** Mean value weighted by integration time */
	public static final int STAT_MEAN          = 0x00040000;
	/** Mean weighted by time and volume */
	public static final int STAT_VOLUME_MEAN   = 0x00080000;
	/** Mean weighted by time and mass */
	public static final int STAT_MASS_MEAN     = 0x00100000;
	/** Integral over time and volume */
	public static final int STAT_VOLUME_INTEGRAL = 0x00200000;
	/** Integral over time and area */
	public static final int STAT_AREA_INTEGRAL = 0x00400000;
	/** Integral over time and area of object */
	public static final int STAT_SURFACE_INTEGRAL = 0x00800000;
	/** Integral over time only */
	public static final int STAT_TIME_INTEGRAL = 0x01000000;
	/**
	 * As an int this constant is negative because bit 31 is set; shifting it right needs >>> to
	 * avoid sign extension.
	 */
	public static final int STAT_MASK = 0xFFFF0000;

	/* Combined output kinds */
	public static final int D1IPS = DEVICE_1D | ISOSURFACE | PLOT3D | SLICE;
	public static final int BD1 = BOUNDARY | DEVICE_1D;
	public static final int PS = PLOT3D | SLICE;

	/* Combined statistics */
	public static final int STAT_STANDARD = STAT_MIN | STAT_MAX | STAT_MEAN;
	/**
	 * STAT_GAS_1D adds the volume mean, the mass mean and the time integral to min, max and mean,
	 * giving 0x011F0000.
	 */
	public static final int STAT_GAS_1D = STAT_STANDARD | STAT_VOLUME_MEAN | STAT_MASS_MEAN | STAT_TIME_INTEGRAL;
	public static final int STAT_GAS_2D = STAT_STANDARD | STAT_VOLUME_MEAN | STAT_MASS_MEAN | STAT_AREA_INTEGRAL | STAT_TIME_INTEGRAL;
	public static final int STAT_GAS_3D = STAT_STANDARD | STAT_VOLUME_MEAN | STAT_MASS_MEAN | STAT_VOLUME_INTEGRAL | STAT_TIME_INTEGRAL;
	/**
	 * Solid 1D statistics are exactly the standard set: min, max and mean.
	 */
	public static final int STAT_SOLID_1D = STAT_STANDARD;
	public static final int STAT_SOLID_2D = STAT_STANDARD | STAT_SURFACE_INTEGRAL;
	
	/**
	 * Converts to the current quantity model; implementations may return null when no mapping
	 * exists.
	 */
	public IQuantity fromLegacy();

}
