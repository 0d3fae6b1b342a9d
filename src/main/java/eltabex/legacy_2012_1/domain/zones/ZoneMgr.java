package eltabex.legacy_2012_1.domain.zones;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Composite for the model's zones; the implied outer zone is always among them.
 */
public class ZoneMgr extends Composite<Zone> {
	static final long serialVersionUID = 1L;

	public ZoneMgr() {
		this(Intl.intl("Zones"));
	}

	public ZoneMgr(String name) {
		super(name, Zone.class);
	}

	public void addDefaults() {
		// zone0 is always the global region
		addDefault(new OuterZone());
	}

	/**
	 * Returns null if addDefaults was never called and no outer zone was added.
	 */
	public OuterZone getOuter() {
		// Returns the first OuterZone met; since all OuterZones are equal, any of them serves.
		for (Zone zone : flatten()) {
			if (zone instanceof OuterZone) {
				return (OuterZone) zone;
			}
		}
		return null;
	}
}
