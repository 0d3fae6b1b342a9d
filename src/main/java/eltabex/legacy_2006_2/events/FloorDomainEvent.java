package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.FloorManager;

/**
 * Event about floors. Added and removed floors are reported with the FloorManager holding them.
 */
public class FloorDomainEvent extends PyroDomainEvent<FloorManager, Floor> {

	/**
	 * There is no form for several floors, so each floor is reported in its own event.
	 */
	public FloorDomainEvent(final Floor floor, final int eventType) {
		super(floor, Floor.class, eventType);
	}

	public FloorDomainEvent(final FloorManager parent, final Floor floor, final int eventType) {
		super(parent, floor, Floor.class, eventType);
	}
}
