package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Map;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.ICloneRequired;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * The activation events of one event type held by an object.
 */
public interface ActivationEventList extends IDomainObject<PyroMod>, ICloneRequired {

	/**
	 * @return 0 for a list of time events, 1 for a list of heat events
	 */
	public int getEventType();

	/**
	 * @return the events of the list
	 */
	public Collection<ActivationEvent> getAllEvents();

	/**
	 * The number of events, matching getAllEvents.
	 */
	public int size();

	/**
	 * Writes the events into input records based on baseRecord.
	 *
	 * @param baseRecord the record of the object the events belong to
	 * @param recordMap maps an event action to the record key it is written to
	 * @return the records holding the events
	 */
	public Collection getInputRecords(FDSInputRecord baseRecord, Map recordMap);

	/**
	 * Returns a task rather than changing the list at once; the event is added or removed when the
	 * task runs.
	 */
	public Task taskAddEvent(ActivationEvent evt);

	public Task taskRemoveEvent(ActivationEvent evt);
}
