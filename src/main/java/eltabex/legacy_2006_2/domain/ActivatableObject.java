/*
 * Keeps an object's activation events grouped into one list per event type, plus two flags for
 * whether any heat detector may activate or deactivate it. The event methods find a list by its
 * type with a linear scan: addEvent creates lists on demand and removeEvent drops them once they
 * are empty. Domains added to or removed from the object are passed on to every list, and clone
 * copies each list. getEventInputRecords turns the flags and the lists into FDS input records,
 * using the per-type field-name maps that getEventInputRecordMap supplies.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

public abstract class ActivatableObject extends ADomainObject<PyroMod> implements	 Activatable, Cloneable, Serializable {

	///
	///Construction
	///
	
	private static final long serialVersionUID = 8389673050790027763L;
	
	/**
	 * A new object starts with no event lists and with neither "any heat detector" flag set.
	 */
	public ActivatableObject() {
		super();
		
		
		d_vAllEvents = new Vector();
		d_bCanBeActivatedByAnyHeatDetector = false;
		d_bCanBeDeactivatedByAnyHeatDetector = false;
		
	}
	
	public Object clone() {
		// Each event list is cloned into a new vector, so edits to the clone's events leave the
		// original's lists untouched.
		ActivatableObject clone = (ActivatableObject)super.clone();
		clone.d_vAllEvents = new Vector(d_vAllEvents.size());
		for (Iterator it = d_vAllEvents.iterator(); it.hasNext();) {
			clone.d_vAllEvents.add(((ActivationEventList)it.next()).clone());
		}
		return clone;
	}
	
	/**
	 * If the object was deserialized from an earlier version, then it may not have all 
	 * the required fields.  Call this method to assign default values to fields of this class
	 * that were not deserialized
	 * 
	 */
	protected void fixSerializable() {
		// The flags are reset only when the event vector is also missing, so a stream that carried
		// the vector keeps its deserialized flags.
		if (d_vAllEvents == null) {
			d_vAllEvents = new Vector();
			d_bCanBeActivatedByAnyHeatDetector = false;
			d_bCanBeDeactivatedByAnyHeatDetector = false;
			
		}
	}

	

	///
	///Event Maintenance
	///
	
	public void addDomain(PyroMod domain) {
		// Every event list joins the same domain as this object, which keeps lists created earlier
		// in step with the object's domains.
		super.addDomain(domain);
		for (Iterator it = d_vAllEvents.iterator(); it.hasNext();) {
			((ActivationEventList)it.next()).addDomain(domain);
		}
	}
	
	public void removeDomain(PyroMod domain) {
		super.removeDomain(domain);
		for (Iterator it = d_vAllEvents.iterator(); it.hasNext();) {
			((ActivationEventList)it.next()).removeDomain(domain);
		}
	}
	
	
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Equality compares the event vectors element by element and in order, then both flags;
		// state held by the superclass is not consulted.
		if (obj instanceof ActivatableObject){
			return (((ActivatableObject)obj).d_vAllEvents.equals(d_vAllEvents))&&(((ActivatableObject)obj).d_bCanBeActivatedByAnyHeatDetector
				== d_bCanBeActivatedByAnyHeatDetector)&&(((ActivatableObject)obj).d_bCanBeDeactivatedByAnyHeatDetector
					== d_bCanBeDeactivatedByAnyHeatDetector); ///The "any heat detector" flags are compared as well as
															///the event lists.
		}
		return false;
	}
	
	public boolean addEvent(ActivationEvent evt) {
		ActivationEventList events = null;
		// At most one list exists per event type; the first list whose type matches receives the
		// event and the method returns.
		for (int i = 0; i < d_vAllEvents.size(); i++) {
			events = (ActivationEventList)d_vAllEvents.get(i);
			if (events.getEventType() == evt.getEventType()) {
				events.taskAddEvent(evt).run();
				return true;
			}
		}
		
		// With no list for this type yet, a new list is created in this object's current domains,
		// filled and appended.
		events = AbstractActivationEventList.createNewList(evt.getEventType(), getDomains());
		
		events.taskAddEvent(evt).run();
		// Only a newly created heat list gets the stored flags applied below, which is how a flag
		// set before any heat event existed reaches the list.
		d_vAllEvents.add(events);

		//event type 1 is heat; action 0 is activate, 1 is deactivate
		if (evt.getEventType() == 1) {
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeActivatedByAnyHeatDetector,
																	0);
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeDeactivatedByAnyHeatDetector,
																	1);
		}
		
		return true;
	}
	
	public boolean removeEvent(ActivationEvent evt) {
		ActivationEventList events = null;
		for (int i = 0; i < d_vAllEvents.size(); i++) {
			events = (ActivationEventList)d_vAllEvents.get(i);
			if (events.getEventType() == evt.getEventType()) {
				// An emptied list is dropped from the vector, so that type no longer shows in
				// getEventsSeparatedByType.
				events.taskRemoveEvent(evt).run();
				
				if (events.size() == 0) {
					d_vAllEvents.remove(i);
				}
				
				return true;
			}
		}
		// false means no list of the event's type was found; true does not say whether the event
		// itself was in that list.
		return false;
		
	}
	
	public void removeAllEvents() {
		// Only the lists are cleared; both heat-detector flags keep their values and are applied
		// again when a heat event is next added.
		d_vAllEvents.clear();
	}
	
	public void removeEvents(int type) {
		ActivationEventList events = null;
		for (int i = 0; i < d_vAllEvents.size(); i++) {
			events = (ActivationEventList)d_vAllEvents.get(i);
			if (events.getEventType() == type) {
				d_vAllEvents.remove(i);
			}
		}
	}
	
	public ActivationEventList getEventsOfType(int type) {
		ActivationEventList events = null;
		for (int i = 0; i < d_vAllEvents.size(); i++) {
			events = (ActivationEventList)d_vAllEvents.get(i);
			if (events.getEventType() == type) {
				return events;
			}
		}
		return AbstractActivationEventList.createNewList(type, getDomains()); //new list, not stored in this object
	}
	
	public ActivationEvent[] getAllEvents() {
		// Events come out grouped by type, in the order the lists sit in the vector.
		Vector allEvents = new Vector();
		ActivationEventList events = null;
		
		for (int i = 0; i < d_vAllEvents.size(); i++) {
			events = (ActivationEventList)d_vAllEvents.get(i);
			allEvents.addAll(events.getAllEvents());
		}

		return (ActivationEvent[])allEvents.toArray(new ActivationEvent[allEvents.size()]);
	}
	
	
	public Vector getEventsSeparatedByType() {
		// The internal vector itself is returned, so a caller that modifies it changes this
		// object's events.
		return d_vAllEvents;
	}
	
	public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggeredByAny, int action) {
		// When no heat list is stored, getEventsOfType hands back a new list that is then
		// discarded; the flag fields set below keep the choice so that addEvent can apply it
		// later. Any action other than 0 sets the deactivate flag.
		HeatActivationEventList heatEvents = (HeatActivationEventList)getEventsOfType(1);
		heatEvents.setCanBeTriggeredByAny(canBeTriggeredByAny, action);
		if (action == 0) {
			d_bCanBeActivatedByAnyHeatDetector = canBeTriggeredByAny;
		}
		else {
			d_bCanBeDeactivatedByAnyHeatDetector = canBeTriggeredByAny;
		}
	}
	
	public boolean getCanBeTriggeredByAnyHeatDetector(int action) {
		// Action 0 reads the activate flag; every other value reads the deactivate flag.
		if (action == 0) {
			return d_bCanBeActivatedByAnyHeatDetector;
		}
		else {
			return d_bCanBeDeactivatedByAnyHeatDetector;
		}
	}

	public void initEvents() {
		if (d_vAllEvents == null) {
			d_vAllEvents = new Vector();
		}
		
	}
	

	
	///
	///Inheritance
	/// 
	
	public Collection getEventInputRecords(FDSInputRecord baseRecord) {
		Vector col = new Vector();
		
		// The heat map gives the FDS field names for action 0 (activate) and action 1
		// (deactivate), looked up with boxed integer keys.
		Map heatRecordMap = getEventInputRecordMap(1);
		
		if (getCanBeTriggeredByAnyHeatDetector(0)) {
			// The base record gets ALL for activation and is added as it stands, then is replaced
			// by a clone without that field, so later records do not carry ALL.
			String activateString = (String)heatRecordMap.get(0);
			baseRecord.setValue(activateString, "ALL");
			col.add(baseRecord);
			baseRecord = (FDSInputRecord)baseRecord.clone();
			baseRecord.removeValue(activateString);
		}
		
		// If both flags are set, this yields a second record: the first has only the activate
		// field at ALL, the second only the deactivate field.
		if (getCanBeTriggeredByAnyHeatDetector(1)) {
			String deactivateString = (String)heatRecordMap.get(1);
			baseRecord.setValue(deactivateString, "ALL");
			col.add(baseRecord);
			baseRecord = (FDSInputRecord)baseRecord.clone();
			baseRecord.removeValue(deactivateString);
		}
		
		ActivationEventList events = null;
		Vector allEvents = getEventsSeparatedByType();
		for (int i = 0; i < allEvents.size(); i++) {
			events = (ActivationEventList)allEvents.get(i);
			// Each list builds its records from the base record left after the steps above and
			// from the field-name map for its own type.
			col.addAll(events.getInputRecords(baseRecord, getEventInputRecordMap(events.getEventType())));
			
		}
		return col;
	}
	
	
	
	///
	///Private Members
	///
	
	private Vector d_vAllEvents;
	/**
	 * Both flags mirror the heat list's "any detector" settings and outlive that list, being
	 * copied onto it whenever addEvent creates it.
	 */
	private boolean d_bCanBeActivatedByAnyHeatDetector;
	private boolean d_bCanBeDeactivatedByAnyHeatDetector;
	

}
