package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/** Domain model that manages a list of heat activation events. 
*/
public class HeatActivationEventList 
	extends AbstractActivationEventList 
	implements ActivationEventList
	{
	static final long serialVersionUID = 1L; 

	/** List of individual activation events.
	*/
	private LinkedList<ActivationEvent> d_lEvents;

	/** True if any of the other activation events can trigger these
	* events.
	*/
	private boolean d_bCanBeActivatedByAny;

	/** True if any of the other activation events can de-trigger these
	* events.
	*/
	private boolean d_bCanBeDeactivatedByAny;

	/** Create a new HeatActivationEventList with the given domains.
	*/
	public HeatActivationEventList(Set<PyroMod> domains)
		{
		super(1, domains);
		d_lEvents = new LinkedList<ActivationEvent>();
		d_bCanBeActivatedByAny = false;
		d_bCanBeDeactivatedByAny = false;
		}

	/** Do not call this. Used to add events.
	* @param evt Event to add.
	* @return True if evt was added to the list.
	*/
	private boolean addEvent(ActivationEvent evt)
		{
		// Duplicates by equals are rejected, so the list never holds two equal events.
		if (d_lEvents.contains(evt))
			{
			return false;
			}
		// The event joins this list's domains only when it is actually added.
		ADomainObject.addDomains(evt, getDomains());
		return d_lEvents.add(evt);
		}

	/** Do not call this. Used to remove events.
	* @param evt Event to remove.
	* @return True if evt was in the list.
	*/
	private boolean removeEvent(ActivationEvent evt)
		{
		// Domains are detached even when evt is not in the list.
		ADomainObject.removeDomains(evt, getDomains());
		return d_lEvents.remove(evt);
		}

	/** Returns the Collection of all events in the list.
	*/
	public Collection getAllEvents()
		{
		// Returns the live internal list; changes made through it bypass addEvent and removeEvent.
		return d_lEvents;
		}

	/** Returns the number of events in the list.
	* @see getAllEvents
	*/
	public int size()
		{
		return d_lEvents.size();
		}

	/** Returns the FDSInputRecords for this HeatActivationEventList. Note that
	* each activation event requires a separate input record. Basically, 
	* this just can be recreated from the activation event lists, assuming
	* the devices have referencable labels. There is some complicated
	* code for resuing the baseRecord in an attempt to preserve input
	* options that are not understood by this class.
	* @param baseRecord Record to build on. Irrelevant input records are
	* perserved. (The same instance may be returned).
	* @param recordMap Map with keys of Integers for each of the actions
	* corresponding to the record type they should
	* use.
	* @return Vector of FDSInputRecords.
	*/
	public Collection getInputRecords(FDSInputRecord baseRecord, Map recordMap)
		{
		Vector<FDSInputRecord> returnRecords = new Vector<FDSInputRecord>();
		FDSInputRecord record;
		// Note: this is all needed to smartly preserve some extra
		// unknown fields. Basically, the baseRecord
		// may work, or it may not. If it doesn't, make a clean copy.
		if (baseRecord.getValue("T_OPEN") == null &&
			baseRecord.getValue("T_CLOSE") == null && 
			baseRecord.getValue("T_ACTIVATE") == null && 
			baseRecord.getValue("T_DEACTIVATE") == null &&
			baseRecord.getValue("HEAT_ACTIVATE") == null &&
			baseRecord.getValue("HEAT_DEACTIVATE") == null &&
			baseRecord.getValue("T_CREATE") == null &&
			baseRecord.getValue("T_REMOVE") == null &&
			baseRecord.getValue("HEAT_CREATE") == null &&
			baseRecord.getValue("HEAT_REMOVE") == null)
			{
			// The baseRecord works, use it
			record = baseRecord;
			}
		else
			{
			// The baseRecord is not wise to use
			record = (FDSInputRecord)baseRecord.clone();
			}

		// Note: if l_Events is empty, no record will be output.
		for (int m = 0; m < d_lEvents.size(); m++)
			{
			// record order doesn't matter, so just blast out all the
			// props and start afresh
			record.removeValue("T_OPEN");
			// Every activation key is cleared on each pass, so each output record carries only one
			// event's key.
			record.removeValue("T_CLOSE");
			record.removeValue("T_ACTIVATE");
			record.removeValue("T_DEACTIVATE");
			record.removeValue("HEAT_ACTIVATE");
			record.removeValue("HEAT_DEACTIVATE");
			record.removeValue("T_CREATE");
			record.removeValue("T_REMOVE");
			record.removeValue("HEAT_CREATE");
			record.removeValue("HEAT_REMOVE");

			boolean recordChanged = false;
			HeatActivationEvent evt = (HeatActivationEvent)
				d_lEvents.get(m);
			// The map turns the action code into the record key; an action missing from the map
			// gives a null key.
			String action = (String)recordMap.get(
				Integer.valueOf(evt.getAction()));
			// Only add it if this ID is used
			if (evt.getAction() == 0)
				{
				// When any event can trigger the list, no per-detector key is written and the
				// event gives no record.
				if (!d_bCanBeActivatedByAny)
					{
					// Just activate and deactivate directly
					record.setValue(action, 
						((HeatDetector)evt.getCriteria()).getLabel());
					recordChanged = true;
					}
				}
			else
				{
				if (!d_bCanBeDeactivatedByAny)
					{
					record.setValue(action, 
						((HeatDetector)evt.getCriteria()).getLabel());
					recordChanged = true;
					}
				}

			// The added record is then cloned, so the next iteration's edits do not change records
			// already returned.
			if (recordChanged)
				{
				// Add the new record
				returnRecords.add(record);

				// Don't modify existing records
				record = (FDSInputRecord)record.clone();
				}
			}

		return returnRecords;
		}

	/** Returns a deep copy of this object.
	*/
	public Object clone()
		{
		HeatActivationEventList returnList = 
			(HeatActivationEventList)super.clone();
		// A fresh list is needed because super.clone would share the original's list; each event
		// is cloned and added through addEvent so it gets the clone's domains.
		returnList.d_lEvents = new LinkedList<ActivationEvent>();
		Collection c = getAllEvents();
		Iterator it = c.iterator();
		while (it.hasNext())
			{
			ActivationEvent evt = (ActivationEvent)it.next();
			returnList.addEvent((ActivationEvent)evt.clone());
			}
		return returnList;
		}

	/** Returns true if obj if of type HeatActivationEventList and is equal
	* to this one.
	*/
	public boolean equals(Object obj)
		{
		if (!(obj instanceof HeatActivationEventList))
			{
			return false;
			}
		HeatActivationEventList l = (HeatActivationEventList)obj;
		if (l.d_lEvents.size() != d_lEvents.size())
			{
			return false;
			}
		// Events much match in the same order
		for (int m = 0; m < d_lEvents.size(); m++)
			{
			// Order matters: the same events in a different order are not equal.
			if (!d_lEvents.get(m).equals(l.d_lEvents.get(m)))
				{
				return false;
				}
			}
		return true;
		}

	/** Sets whether any activation event can trigger these events for
	* the given action (0 for activation, otherwise deactivation).
	*/
	public void setCanBeTriggeredByAny(boolean canBeTriggeredByAny, 
		int action)
		{
		if (action == 0)
			{
			d_bCanBeActivatedByAny = canBeTriggeredByAny;
			}
		else
			{
			d_bCanBeDeactivatedByAny = canBeTriggeredByAny;
			}
		}

	/** Returns whether these events can be triggered by any activation
	* event.
	* @param action The action to check for: 0 for activation, otherwise
	* deactivation.
	* @return True if this list can be triggered this way.
	*/
	public boolean getCanBeTriggeredByAny(int action)
		{
		if (action == 0)
			{
			return d_bCanBeActivatedByAny;
			}
		else
			{
			return d_bCanBeDeactivatedByAny;
			}
		}

	/** Returns a task to remove evt from this component.
	*/
	public Task taskRemoveEvent(ActivationEvent evt)
		{
		// Both tasks pair the private add and remove so the change can be undone and redone.
		return new ARemoveTask<HeatActivationEvent>(getDomains(),
			new VectorFromArray<HeatActivationEvent>(
			(HeatActivationEvent)evt))
			{
			protected boolean remove(HeatActivationEvent obj)
				{
				return HeatActivationEventList.this.removeEvent(obj);
				}

			protected boolean add(HeatActivationEvent obj)
				{
				return HeatActivationEventList.this.addEvent(obj);
				}
			};
		}

	/** Returns a task to add evt to this component.
	*/
	public Task taskAddEvent(ActivationEvent evt)
		{
		return new AAddTask<HeatActivationEvent>(getDomains(), 
			new VectorFromArray<HeatActivationEvent>(
			(HeatActivationEvent)evt))
			{
			protected boolean remove(HeatActivationEvent obj)
				{
				return HeatActivationEventList.this.removeEvent(obj);
				}

			protected boolean add(HeatActivationEvent obj)
				{
				return HeatActivationEventList.this.addEvent(obj);
				}
			};
		}

	/** Returns null.
	*/
	public String getTypeDescription()
		{
		return null;
		}

	}
