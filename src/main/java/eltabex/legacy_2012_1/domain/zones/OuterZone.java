package eltabex.legacy_2012_1.domain.zones;

import eltabex.Intl;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;

/**
 * The (unique) "Outer Zone", a <code>Zone</code> that is implied and need
 * not be added to the zone list.
 */
public class OuterZone extends Zone {
	static final long serialVersionUID = 1L;

	/**
	 * Its box is the empty box at the origin.
	 */
	public OuterZone() {
		// Both corners at UP3D_ZERO give a box of zero size, so the outer zone takes up no space
		// of its own.
		super(Intl.intl("ZONE0 (Outer Zone)"), new UnitAABox(Geometry.UP3D_ZERO, Geometry.UP3D_ZERO));
	}

	@Override
	public boolean isOuter() {
		return true;
	}

	/**
	 * Any two OuterZone instances are equal, matching the rule that there is only one.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof OuterZone;
	}
}
