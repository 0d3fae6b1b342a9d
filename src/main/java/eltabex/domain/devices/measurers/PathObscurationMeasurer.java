package eltabex.domain.devices.measurers;

import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitLineSeg3D;

/**
 * Measures the obscuration in a path (a beam detector).
 */
public class PathObscurationMeasurer extends ABeamMeasurer {
	static final long serialVersionUID = 1L;

	public PathObscurationMeasurer(String name, UnitLineSeg3D beam) {
		super(name, Quantity.PATH_OBSCURATION.create(), beam);
	}

	/**
	 * Adds no fields of its own. Equal only to another PathObscurationMeasurer whose inherited
	 * state is equal.
	 */
	public boolean equals(Object obj) {
		return obj instanceof PathObscurationMeasurer && super.equals(obj);
	}
}
