/*
 * Keeps the composite list of zones, with an outer zone added by default, and lets callers get
 * that outer zone or every other zone.
 */
package eltabex.domain.zones;

import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.Composite;

public class ZoneMgr extends Composite<Zone> {
	static final long serialVersionUID = 1;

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
	
	public OuterZone getOuter() {
		for (Zone zone : flatten()) {
			if (zone instanceof OuterZone) {
				return (OuterZone) zone;
			}
		}
		
		// Gives null when no OuterZone is found, for example before addDefaults has run.
		return null;
	}

	public Collection<Zone> getSpecifiedZones() {
		return flatten(
				(z) -> { return !z.isOuter(); }
		);
	}
}
