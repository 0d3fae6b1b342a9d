package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/**
 * This is a slightly silly interface for the Activatable metamodel element designation.
 * In essence, it declares that a metamodel element can be activated in a Fire Dynamics
 * Simulator input file with either a time event or a heat event.  A heat event is one that
 * results from exceedence of a critical temperature at a thermal detector.
 *
 */
public interface Activatable {
    /**
     * Adds an event to the object, returns true if the event wasn't previously contained 
     * in the object's collection of events.
     * 
     * @param event the event to add
     * @return boolean true if added, or false if the element was already contained in the
     * list
     */
    public boolean addEvent(ActivationEvent event);
    
    /**
     * Removes a single event from the object
     *
     * @param event the event to remove
     * @return true if the event was removed
     */    
    public boolean removeEvent(ActivationEvent event);
    
    /**
     * Removes all the events associated with the object regardless of
     * event type.
     */    
    public void removeAllEvents();
    
    /**
     * Removes all the events of the given type
     * 
     * @param eventType the type of events to remove (either TIME_EVENT
     * or HEAT_EVENT)
     * @see CodeOwner#HEAT_EVENT
     * @see CodeOwner#TIME_EVENT
     */
    public void removeEvents(int eventType);

    /**
     * @return ActivationEventList all the events of the requested type
     * @param eventType the type of events to retrieve (either TIME_EVENT
     * or HEAT_EVENT)
     * @see CodeOwner#HEAT_EVENT
     * @see CodeOwner#TIME_EVENT
     */
    public ActivationEventList getEventsOfType(int eventType);
    
    /**
     * @return ActionEvent[] array of all the events of both types
     */
    public ActivationEvent[] getAllEvents();

    /**
     * @return Vector which contains lists of time events, heat events, etc.
     */
    public Vector getEventsSeparatedByType();
    
    /**
     * Resets everything that has this thermal detector in it list of activated
     * events.  I.e., no item is triggered by this, if passed a true value.
     * 
     * @param canBeTriggered
     * @param whichAlarmNumber number of the alarm to disable
     */
    public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggered, int whichAlarmNumber);

    /** 
     * @param eventType the type of event
     * 
     * @return true if it can be tiggered by any heat detector.
     */
    public boolean getCanBeTriggeredByAnyHeatDetector(int eventType);

    /**
     * Gets the collection of FDSInputRecord objects for
     * event input for this object.  This provides
     * the event code input only.
     * 
     * @param parent the parent input record
     * @return auxillary input records
     */
    public Collection getEventInputRecords(FDSInputRecord parent);

    /**
     * Gets a map of event input records used for 
     * event code input.  This provides just the
     * event portion of the code input.
     * 
     * @param eventType the type of events to return input records for.
     * @return
     */
    public Map getEventInputRecordMap(int eventType);
    
    /** 
     * This provides a hashcode string for use as a cache within
     * the ActionEvent class.  The caching takes into account all
     * the factors which contribute to uniqueness of the event input
     * record.
     * 
     * @return the property hash string
     */
    public String getPropertyHashString();
    
}// end Activatable
