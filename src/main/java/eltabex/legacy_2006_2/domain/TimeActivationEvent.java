/*
 * Activation event that triggers once a given time reaches a threshold. The threshold is stored as
 * a plain number of seconds, converted from and to UnitDouble at the constructor, setCriteria,
 * getCriteria and clone. isActivated compares an incoming time against it, and equals compares
 * event type, action and criterion.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class TimeActivationEvent
  extends ADomainObject<PyroMod> implements ActivationEvent, Serializable
{
    static final long serialVersionUID = 1L;
    
    /**
     * Always in seconds (CRITERIAUNIT), whatever unit the caller used.
     */
    private double d_dTimeCriteria;
    private final static Unit CRITERIAUNIT = SI.SECOND;
    private int d_iAction;
    
    public TimeActivationEvent( UnitDouble time, int action )
    {
        // For example, 2 minutes is stored as 120.
        d_dTimeCriteria = time.getValue( CRITERIAUNIT );
        d_iAction = action;
    }

    public void setCriteria( Object criteria )
    {
        // The criterion must be a UnitDouble; any other object fails the cast.
        d_dTimeCriteria = ((UnitDouble)criteria).getValue( CRITERIAUNIT );
    }

    public Object getCriteria()
    {
        // Returns a new object on each call, so changing it does not alter this event.
        return new UnitDouble( d_dTimeCriteria, CRITERIAUNIT );
    }

    public void setAction( int action )
    {
        d_iAction = action;
    }

    public int getAction()
    {
        return d_iAction;
    }

    public boolean isActivated( Object state )
    {
        UnitDouble udState = (UnitDouble)state;
        
        // Inclusive test: with a criterion of 10 s, a state of 10 s activates and 9.9 s does not.
        if ( udState.getValue( CRITERIAUNIT ) >= d_dTimeCriteria )
            return true;
        else
            return false;
    }
    
    public int getEventType() {
        // Constant 0 for every time event.
        return 0;
    }

    public Object clone()
    {
    	return new TimeActivationEvent( new UnitDouble( d_dTimeCriteria, CRITERIAUNIT ), d_iAction );
    }

    public boolean equals( Object obj )
    {
        if ( !(obj instanceof TimeActivationEvent) )
            return false;
        
        TimeActivationEvent other = (TimeActivationEvent)obj;
        // Compares criteria through their UnitDouble forms, both expressed in seconds.
        return
        	(other.getEventType() == getEventType()) &&
        	(other.getAction() == getAction()) && 
        	(other.getCriteria().equals( getCriteria() ));
        	
    }
}
