/*
 * Records a leak of a given area between two zones, and reports both zones as the objects it
 * bridges. Equality ignores the order of the zones, and the hash is a sum so that it agrees with
 * that rule. taskReplaceDep builds a task that swaps one of the two final zone references for a
 * replacement zone.
 */
package eltabex.domain.zones;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class Leak extends ABridgeObj implements Serializable {
	static final long serialVersionUID = 1;
	
	public final Zone zone1;
	public final Zone zone2;
	public final UnitDouble area;
	
	public Leak(Zone zone1, Zone zone2, UnitDouble area) {
		this.zone1 = zone1;
		this.zone2 = zone2;
		this.area = area;
	}
	
	public Zone otherZone(Zone zone) {
		// Any zone that is not zone1, including one that is in neither field, gets zone1 back.
		return zone == this.zone1 ? this.zone2 : this.zone1;
	}
	
	public boolean containsZone(Zone z) {
		return (zone1 == z) || (zone2 == z);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Leak)) {
			return false;
		}
		
		Leak leak = (Leak) obj;
		// Zones are compared by identity as an unordered pair, so Leak(a,b,x) equals Leak(b,a,x).
		// The areas must also be equal.
		return
			((
				(zone1 == leak.zone1) && 
				(zone2 == leak.zone2) 
			) || (
				(zone1 == leak.zone2) && 
				(zone2 == leak.zone1)
			)) && 
			area.equals(leak.area); 
	}
	
	@Override
	public int hashCode() {
		// Addition does not depend on order, so swapped zones give the same hash, which equals
		// needs. Overflow just wraps around.
		return 232753806 + zone1.hashCode() + zone2.hashCode() + area.hashCode();
	}

	@Override
	public boolean isEquiv(Object obj) {
		return equals(obj);
	}

	@Override
	public void getBridgedObjects(Collection<IPyroObject> objs) {
		objs.add(zone1);
		objs.add(zone2);
	}

	@Override
	public String toString() {
		return String.format("Leak[zone1=\"%s\",zone2=\"%s\",area=%s]", zone1.getName(), zone2.getName(), area.toString());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// The zones are captured now, so set() chooses a field by the references as they were when
		// the task was built. If both fields held old, only zone1 is reassigned.
		final Zone oldZone1 = zone1;
		final Zone oldZone2 = zone2;

		return new AReplaceRefTask<Zone>(old, replacement) {
			@Override
			protected void set(Zone setZone) {
				if (oldZone1 == old) {
					try {
						Util.<Leak,Zone>assignFinalField(Leak.this, "zone1", setZone);
					} catch (Exception e) {
						// A failed reflective assignment is printed and swallowed, and the field
						// keeps its previous zone.
						e.printStackTrace();
					}
				} else if (oldZone2 == old) {
					try {
						Util.<Leak,Zone>assignFinalField(Leak.this, "zone2", setZone);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
}
