/*
 * Converts a legacy floor, stored as bottom and top bounds plus a background image, into the
 * current Floor type, with a fixed zero-metre value as the third constructor argument.
 */
package eltabex.legacy_2012_1.legacy.v43.domain;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Legacy code.
 */
public class Floor extends NamedPyroObject {
	static final long serialVersionUID = 1L;
	
	private UnitDouble d_bottom;
	private UnitDouble d_top;
	private ModelImage d_bgImage;

	public eltabex.legacy_2012_1.domain.Floor fromLegacy() {
		// The lower bound becomes the elevation, so swapped bounds still work: bottom 5 m and top
		// 2 m give elevation 2 m and height |2 − 5| = 3 m.
		UnitDouble elevation = d_bottom.compareTo(d_top) <= 0 ? d_bottom : d_top;
		return new eltabex.legacy_2012_1.domain.Floor(
				getName(),
				elevation,
				new UnitDouble(0.0, SI.METER),
				d_top.sub(d_bottom).abs(),
				d_bgImage
			);
	}
}
