package eltabex.domain.devices.measurers;

import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;

/**
 * A measurer to determine the density of solid material at a depth behind a surface.
 */
public class SolidDensityMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	public SolidDensityMeasurer(String name, ObjectQuantity measurement, AttachedPointLoc loc) {
		// The depth defaults to zero metres, at the surface itself.
		this(name, measurement, new UnitDouble(0, SI.METER), loc);
	}

	/**
	 * The depth is stored as given; a null depth makes equals throw.
	 */
	public SolidDensityMeasurer(String name, ObjectQuantity measurement, UnitDouble depth, AttachedPointLoc loc) {
		super(name, measurement, loc);
		d_depth = depth;
		// The quantity must be solid material density; checked only with assertions enabled.
		assert measurement.get() == Quantity.MATL_SOLID_DENSITY;
	}

	/**
	 * Equality also requires equal depths.
	 */
	public boolean equals(Object obj) {
		return obj instanceof SolidDensityMeasurer && super.equals(obj) &&
			d_depth.equals(((SolidDensityMeasurer) obj).d_depth);
	}

	/**
	 * Hides the inherited filter so only the solid density quantity is offered for this class.
	 */
	public static Predicate<Quantity> getQuantityFilter() {
		return Filters.accept(Quantity.MATL_SOLID_DENSITY);
	}

	/** Depth behind the surface, written as DEPTH. */
	public UnitDouble getDepth() {
		return d_depth;
	}

	/**
	 * Fires a change event on every call, even when the depth is unchanged.
	 */
	public void setDepth(UnitDouble depth) {
		d_depth = depth;
		changedEvt();
	}
}
