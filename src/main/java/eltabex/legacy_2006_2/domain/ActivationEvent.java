package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.ICloneRequired;

/**
 * An event that activates or deactivates an object during the simulation: at a time (event type
 * 0) or when a heat detector goes off (event type 1).
 */
public interface ActivationEvent extends IDomainObject<PyroMod>, ICloneRequired {

	/**
	 * Sets what triggers this event: a time or a heat detector, depending on the event type.
	 */
	public void setCriteria(Object criteria);

	/**
	 * Returns what setCriteria stored. Its type depends on getEventType, so check the type before
	 * casting.
	 */
	public Object getCriteria();

	/**
	 * Sets the action of this event: 0 activates the object, 1 deactivates it.
	 */
	public void setAction(int action);

	/**
	 * 0 activates the object and 1 deactivates it, as set by setAction.
	 */
	public int getAction();

	/**
	 * @param state the simulation state to test
	 * @return true if the event has fired for the given state
	 */
	public boolean isActivated(Object state);

	/**
	 * @return 0 for a time event, 1 for a heat event
	 */
	public int getEventType();
}
