package eltabex.domain.zones;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;

/**
 * Lookups of the leaks (kept among the model's bridge objects) that touch given zones.
 */
public class LeakUtil {

	private LeakUtil() {
	}

	/** Returns the model's leaks that have the given zone at either end. */
	public static Collection<Leak> getLeaks(PyroMod mod, Zone zone) {
		return getLeaks(mod.getBridges(), zone);
	}

	/** Returns the leaks in bridges that have the given zone at either end. */
	public static Collection<Leak> getLeaks(BridgeList bridges, Zone zone) {
		// Only Leak objects among the bridges are returned; other bridge types are skipped.
		return bridges.flatten(Leak.class, leak -> leak.containsZone(zone));
	}

	/**
	 * Returns the model's leak between the two zones (in either order), or null if there is none.
	 */
	public static Leak getLeak(PyroMod mod, Zone zone1, Zone zone2) {
		for (Leak leak : getLeaks(mod, zone1)) {
			// The first leak whose other end is zone2 is returned, with zones compared by
			// identity.
			if (leak.otherZone(zone1) == zone2)
				return leak;
		}
		return null;
	}
}
