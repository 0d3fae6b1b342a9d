/*
 * Keeps time-triggered activation events for a set of domains in a map sorted by each event's
 * criteria, and turns them into FDS input records. getInputRecords walks the events in key order,
 * pairs each activate with a following deactivate into ActivateSequence objects, and writes each
 * pair's times in seconds into its own record. Only the private addEvent and removeEvent put into
 * or remove from the map, and they also attach or detach the list's domains on the event; clone
 * and both task methods go through them.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class TimeActivationEventList
    extends AbstractActivationEventList
    implements ActivationEventList
{	
	static final long serialVersionUID = 1L;
	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor(s)
	//
	public TimeActivationEventList(Set<PyroMod> domains) {
		super(0, domains);
	}
	////////////////////////////////////////////////////////////////////////////
	//
	// Data Member(s)
	//
	private TreeMap<Object,ActivationEvent> d_mEvents = new TreeMap<Object,ActivationEvent>();
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Privates
	//
	private boolean addEvent(ActivationEvent evt)
	{
		// Events with equal criteria share one key, so adding one replaces the earlier event, and
		// the result is true only when such a replacement happened.
		ADomainObject.addDomains(evt,getDomains());
		return this.d_mEvents.put(evt.getCriteria(),evt) != null;
	}
	
	private boolean removeEvent(ActivationEvent evt)
	{
		// Removal is by criteria, so whatever event holds an equal key is dropped; the result is
		// false if no event had that key.
		ADomainObject.removeDomains(evt,getDomains());
		return this.d_mEvents.remove(evt.getCriteria()) != null;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Implementations
	//
	public Collection getAllEvents()
	{
		return this.d_mEvents.values();
	}

	public int size()
	{
		return this.d_mEvents.size();
	}

    /**
     * Example, with recordMap giving a key name for each action and events taken in key order:
     * activate at 10 s, deactivate at 20 s, activate at 30 s give the sequences {10, 20} and {30
     * alone}, so two records are returned.
     */
    public Collection getInputRecords(FDSInputRecord baseRecord,Map recordMap)
    {
	final Collection events = getAllEvents();
	Iterator it = events.iterator();

	TimeActivationEvent event;
	Vector<ActivateSequence> actSeqs = new Vector<ActivateSequence>();
	{
	    ActivateSequence currentSequence = new ActivateSequence();
	    int action;
	    int index = 0;
	    while (it.hasNext())
		{
		    event = (TimeActivationEvent)it.next();
		    action = event.getAction();

		    // action 0 activates, anything else deactivates
		    if (action == 0)
			currentSequence.setActivate(event);
		    else
			currentSequence.setDeactivate(event);

		    // A sequence is closed when it holds both events, when the very first event is a lone
		    // deactivate (e.g. a deactivate at 5 s yields a record with only that time), or when
		    // the last event leaves an activate pending.
		    if ((index == 0 && currentSequence.isFinished()) ||
			currentSequence.isComplete() ||
			(index == events.size() - 1 && currentSequence.isStarted()))
			{
			    actSeqs.add(currentSequence);
			    currentSequence = new ActivateSequence();
			}

		    ++index;
		}
	}

	FDSInputRecord record;
	Vector<FDSInputRecord> returnRecords = new Vector<FDSInputRecord>();
 	// With none of the ten timing keys present the base record itself is filled; otherwise a clone
 	// is filled instead, so the base keeps its values, while the clone still carries them into the
 	// first returned record.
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
 		record = baseRecord;
 	    }
 	else
 	    {
 		record = (FDSInputRecord)baseRecord.clone();
 	    }

	ActivateSequence seq;
	// After each record is added, the next one is a clone with every timing key removed, so later
	// records keep the other fields but inherit no times from earlier pairs; with no events the
	// result is empty.
	for (int i = 0; i < actSeqs.size(); ++i)
	    {
		seq = actSeqs.get(i);
		seq.fillRecord(record,recordMap);
		returnRecords.add(record);

		record = (FDSInputRecord) record.clone();
		record.removeValue("T_OPEN");
		record.removeValue("T_CLOSE");
		record.removeValue("T_ACTIVATE");
		record.removeValue("T_DEACTIVATE");
		record.removeValue("HEAT_ACTIVATE");
		record.removeValue("HEAT_DEACTIVATE");
		record.removeValue("T_CREATE");
		record.removeValue("T_REMOVE");
		record.removeValue("HEAT_CREATE");
		record.removeValue("HEAT_REMOVE");
	    }

	return returnRecords;
    }
    
   
    private class ActivateSequence
    {
	private TimeActivationEvent d_Act = null;
	private TimeActivationEvent d_Deact = null;
	private Unit seconds = SI.SECOND;

	public boolean isFinished()
	{
	    return d_Deact != null;
	}

	public boolean isStarted()
	{
	    return d_Act != null;
	}

	public boolean isComplete()
	{
	    return d_Act != null && d_Deact != null;
	}

	/**
	 * A held deactivate is kept only if the new activate is strictly earlier: a deactivate at 20 s
	 * then an activate at 10 s make a complete pair, while an activate at 20 s clears the
	 * deactivate and starts over.
	 */
	public void setActivate(TimeActivationEvent act)
	{
	    if (d_Deact != null)
		{
		    final double actTime = ((UnitDouble)act.getCriteria()).getValue(seconds);
		    final double deactTime = ((UnitDouble)d_Deact.getCriteria()).getValue(seconds);

		    if (actTime < deactTime)
			d_Act = act;
		    else
			{
			    d_Deact = null;
			    d_Act = act;
			}
		}
	    else
		{
		    d_Act = act;
		}
	}

	/**
	 * Mirrors setActivate: the deactivate joins the held activate only if strictly later;
	 * otherwise the activate is dropped.
	 */
	public void setDeactivate(TimeActivationEvent deact)
	{
	    if (d_Act != null)
		{
		    final double actTime = ((UnitDouble)d_Act.getCriteria()).getValue(seconds);
		    final double deactTime = ((UnitDouble)deact.getCriteria()).getValue(seconds);

		    if (actTime < deactTime)
			d_Deact = deact;
		    else
			{
			    d_Act = null;
			    d_Deact = deact;
			}
		}
	    else
		{
		    d_Deact = deact;
		}
	}

	/**
	 * Each event's action is looked up in recordMap to get the record key, and its time is written
	 * in seconds.
	 */
	public void fillRecord(FDSInputRecord record,Map recordMap)
	{
	    if (d_Act != null)
		{
		    record.setValue((String)recordMap.get(d_Act.getAction()),
				    ((UnitDouble)d_Act.getCriteria()).getValue(seconds));
		}
	    if (d_Deact != null)
		{
		    record.setValue((String)recordMap.get(d_Deact.getAction()),
				    ((UnitDouble)d_Deact.getCriteria()).getValue(seconds));
		}
	}
    }
    
    
	/**
	 * The copy gets a fresh map filled with a clone of each event through addEvent, which also
	 * attaches the copy's domains to those clones.
	 */
	public Object clone()
	{
		TimeActivationEventList returnList = (TimeActivationEventList)super.clone();

		returnList.d_mEvents = new TreeMap<Object,ActivationEvent>();
		final Collection c = this.getAllEvents();
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			ActivationEvent evt = (ActivationEvent)it.next();
			returnList.addEvent((ActivationEvent)evt.clone());
		}

		return returnList;
	}


	/**
	 * Equal means the same number of events that compare equal pairwise in key order; domains are
	 * not compared here.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TimeActivationEventList))
		{
			return false;
		}

		TimeActivationEventList l = (TimeActivationEventList)obj;

		if(l.d_mEvents.size() != this.d_mEvents.size())
			return false;

		Iterator it = this.d_mEvents.values().iterator();
		Iterator it2 = l.d_mEvents.values().iterator();
		while(it.hasNext())
			if(!it.next().equals(it2.next()))
				return false;

		return true;
	}


	/**
	 * The event must be a TimeActivationEvent or the cast throws ClassCastException; the task's
	 * add and remove callbacks are this list's private methods.
	 */
	public Task taskRemoveEvent(final ActivationEvent evt)
	{
		return new ARemoveTask<TimeActivationEvent>(getDomains(),new VectorFromArray<TimeActivationEvent>((TimeActivationEvent)evt))
		{
			protected boolean remove(TimeActivationEvent obj)
			{
				return removeEvent(obj);
			}

			protected boolean add(TimeActivationEvent obj)
			{
				return addEvent(obj);
			}
		};
	}

	public Task taskAddEvent(final ActivationEvent evt)
	{
		return new AAddTask<TimeActivationEvent>(getDomains(),new VectorFromArray<TimeActivationEvent>((TimeActivationEvent)evt))
		{
			protected boolean remove(TimeActivationEvent obj)
			{
				return removeEvent(obj);
			}

			protected boolean add(TimeActivationEvent obj)
			{
				return addEvent(obj);
			}
		};
	}
}
