/*
 * Records a switch from one unit system to another. Consecutive unit changes merge into one event
 * that runs from the first old system to the last new one.
 */
package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;

public class UnitsDomainEvent extends ADomainEvent {

	private UnitSystem d_oldUnitSystem;
	private UnitSystem d_newUnitSystem;

	public UnitsDomainEvent(final UnitSystem oldUnit, final UnitSystem newUnit) {
		d_oldUnitSystem = oldUnit;
		d_newUnitSystem = newUnit;
	}

	public UnitSystem getNewUnits() {
		return d_newUnitSystem;
	}

	public UnitSystem getOldUnits() {
		return d_oldUnitSystem;
	}

	@Override
	public MergeResult merge(final IDomainEvent nextEvent) {
		if (nextEvent instanceof UnitsDomainEvent) {

		    UnitsDomainEvent ude = (UnitsDomainEvent) nextEvent;
		    // A change from A to B followed by one from B to C is replaced by a single A-to-C
		    // event, and the intermediate system is dropped.
		    return MergeResult.replaceBoth(new UnitsDomainEvent(d_oldUnitSystem, ude.getNewUnits()));
		}

		return MergeResult.keepBoth();
    }

	@Override
	public String toString() {
		// Both unit systems must be non-null here, since getSystemName is called on each.
		return "UnitsDomainEvent: unit system changed from " + d_oldUnitSystem.getSystemName() + " to " +
		d_newUnitSystem.getSystemName();
	}
}
