package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/**
 * An abstract implementation of the Activation Event List interface
 * that holds the event type and passes domain changes on to the events.
 */
public abstract class AbstractActivationEventList
	extends ADomainObject<PyroMod>
	implements ActivationEventList,
               Serializable {
	
	static final long serialVersionUID = 1L;

	private int d_iEventType;

	/**
	 * Creates a new event list.
	 * 
	 * @param eventType the event type
	 */
	public AbstractActivationEventList(int eventType, Set<PyroMod> mediators) {
		// In the constructor the superclass addDomain is called directly, so no events are touched
		// before the subclass has set them up.
		d_iEventType = eventType;
		for (PyroMod mod: mediators) {
			super.addDomain(mod);
		}
	}

	/**
	 * Adds the specified domain to this list and to all its events.
	 * 
	 */
	public void addDomain(PyroMod domain) {
		super.addDomain(domain);
		// Each event is given the list's domain so events and their list share owners.
		for (ActivationEvent evt: getAllEvents()) {
			evt.addDomain(domain);
		}
	}

	
	/**
	 * Removes the specified domain from this list and from all its events.
	 */
	public void removeDomain(PyroMod domain) {
		super.removeDomain(domain);
		for (ActivationEvent evt: getAllEvents()) {
			evt.removeDomain(domain);
		}
	}

	/** @see ActivationEventList#getEventType() */
	public int getEventType() {
		return d_iEventType;
	}
	
	/**
	 * Creates a new activation event list for the specified 
	 * event type.
	 * 
	 * @param type an event type
	 * @return the Activation Event List for the specified type or null
	 * if none was recognized
	 */	
	public static ActivationEventList createNewList(
					int type,
					Set<PyroMod> mediators) {
		switch (type) {
			// Type 0 gives time events and 1 heat events; any other value returns null and callers
			// must check.
			case 0: // time events
				return new TimeActivationEventList(mediators);
					
			case 1: // heat events
				return new HeatActivationEventList(mediators);

			default:
				return null;
		}
	}
	
}// end AbstractActivationEventList
