package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/** ActivationEvent that is triggered by heat detectors.
*/
public class HeatActivationEvent 
	extends ADomainObject<PyroMod>
	implements ActivationEvent, Serializable
	{
	static final long serialVersionUID = 1L; 

	/** Heat detector that triggers this event.
	*/
	private HeatDetector d_hdHeatCriteria;

	/** Action to be performed for this event.
	*/
	private int d_iAction;

	/** Creates a new HeatActivationEvent objet with the given criteria and
	* action.
	*/
	public HeatActivationEvent(HeatDetector heatCriteria, int action)
		{
		d_hdHeatCriteria = heatCriteria;
		d_iAction = action;
		}

	/** Sets the criteria for this ActivationEvent. 
	* @param criteria Must be a valid heat detector object.
	*/
	public void setCriteria(Object criteria)
		{
		// Throws ClassCastException if criteria is not a HeatDetector.
		d_hdHeatCriteria = (HeatDetector)criteria;
		}

	/** Returns the criteria for this ActivationEvent.
	 * @return The heat detector for this ActivationEvent.
	*/
	public Object getCriteria()
		{
		return d_hdHeatCriteria;
		}

	/** Sets the action for this event. Legal values are defined in
	* the ActivationEvent interface.
	*/
	public void setAction(int action)
		{
		d_iAction = action;
		}

	/** Returns the action for this event. See values in the ActivationEvent
	* interface.
	*/
	public int getAction()
		{
		return d_iAction;
		}

	/** Always returns false.
	*/	
	public boolean isActivated(Object state)
		{
		// Heat events are never evaluated here; the activation is written out as an FDS record
		// instead.
		return false;
		}

	/** Returns 1, the heat event type.
	*/
	public int getEventType()
		{
		return 1;
		}

	/** Returns true if both the heat detectors and actions are equal.
	*/
	public boolean equals(Object o)
		{
		if (!(o instanceof HeatActivationEvent))
			{
			return false;
			}
		HeatActivationEvent evt = (HeatActivationEvent)o;
		// Throws NullPointerException when the other event has a null detector.
		return evt.d_hdHeatCriteria.equals(d_hdHeatCriteria) &&
			evt.d_iAction == d_iAction;
		}

	/** Returns a copy of this object.
	*/
	public Object clone()
		{
		// Shallow copy: the clone shares the same HeatDetector instance as this event.
		return (HeatActivationEvent)super.clone();
		}

	}
