package eltabex.domain.devices.measurers;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;

/**
 * A sensor measuring the temperature within a solid at <d_depth> behind
 * the solid's surface.
 */
public class InnerTempMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	public InnerTempMeasurer(String name, AttachedPointLoc loc) {
		// Depth defaults to zero metres, which reads the temperature at the surface itself.
		this(name, new UnitDouble(0, SI.METER), loc);
	}

	/**
	 * The depth is stored as given. A null depth later makes equals throw.
	 */
	public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc) {
		// The quantity is always the inside wall temperature; only the depth varies between
		// instances.
		super(name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc);
		d_depth = depth;
	}

	public boolean equals(Object obj) {
		// The depth is compared directly, so a null depth throws here.
		return obj instanceof InnerTempMeasurer && super.equals(obj) &&
			d_depth.equals(((InnerTempMeasurer) obj).d_depth);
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
