package eltabex.legacy_2012_1.domain.zones;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Composite for the leaks between zones.
 */
public class LeakMgr extends Composite<Leak> {
	static final long serialVersionUID = 1L;

	public LeakMgr() {
		this(Intl.intl("Leaks"));
	}

	public LeakMgr(String name) {
		// Leak.class is passed as the member type of the composite.
		super(name, Leak.class);
	}
}
