package eltabex.legacy_2012_1.domain.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.AOneDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Control that reacts to a <tt>double</tt>-typed value exceeding one of several (up to infinitely
 * many) specified thresholds.
 */
public class CustomCtrl extends AControl
{
    static final long serialVersionUID = 1L;
    
//  -----------------------------------------------------------------------------------------------
//  Properties
//  -----------------------------------------------------------------------------------------------
    
    /** Input pin. */
    private IInPin d_inPin;
    
    /** Output pin. */
    private IOutPin d_outPin;
    
    /** Initial state of the control (before any values are sensed). */
    private boolean d_initState;
    
    /** Values above which the control trips. */
    private SortedSet<UnitDouble> d_tripValues;
    
//  -----------------------------------------------------------------------------------------------
//  Constructors
//  -----------------------------------------------------------------------------------------------
    
    /**
     * Constructs an initially untripped control without trip values.
     * 
     * @see #CustomCtrl(boolean,Collection)  
     */
    public CustomCtrl()
    {
        this(false, new ArrayList<UnitDouble>());
    }
    
    /**
     * Constructs a <tt>CustomCtrl</tt>.
     * 
     * @param   initState
     *          The control's initial state.
     *          
     * @param   tripValues
     *          The values at which the control trips when they are exceeded.
     */
    public CustomCtrl(boolean initState, Collection<UnitDouble> tripValues)
    {
        // Copying into a TreeSet sorts the values and drops duplicates; the caller's collection is
        // not kept.
        this(initState, new TreeSet<UnitDouble>(tripValues));
    }
    
    /**
     * Constructs a <tt>CustomCtrl</tt>.
     * 
     * @param   initState
     *          The control's initial state.
     *          
     * @param   tripValues
     *          The values at which the control trips when they are exceeded.
     */
    public CustomCtrl(boolean initState, SortedSet<UnitDouble> tripValues)
    {
        d_initState = initState;
        // This sorted set is stored as given, so later changes the caller makes to it show through
        // here until a unit change or setTripValues replaces it.
        d_tripValues = tripValues;
        d_inPin = new AOneDoubleInPin(this)
        {
            static final long serialVersionUID = 7930361730409851012L;

            public void updateInputUnit(Unit newUnit)
            {
                // A new set is built because converting every element changes the values the
                // TreeSet's ordering is based on.
                SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
                for (UnitDouble oldTrip : d_tripValues)
                    newTripValues.add(oldTrip.reinterpret(newUnit));
                d_tripValues = newTripValues;
                CustomCtrl.this.changedEvt();
            }

            protected void changeInputUnit(Unit unit)
            {
                SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
                // Keeps the bare numbers and attaches the new unit, so each trip's physical
                // meaning changes while the order stays the same.
                for (UnitDouble oldTrip : d_tripValues)
                    newTripValues.add(new UnitDouble(oldTrip.getValueNoUnit(), unit));
                d_tripValues = newTripValues;
                CustomCtrl.this.changedEvt();
            }
        };
        d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
    
    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("custom");  }
    
    /**
     * @return  <tt>true</tt> if the super class yields <tt>true</tt> or no trip values are
     *          specified; <tt>false</tt> otherwise.
     */
    public boolean isNoop()
    {
        // A control with no trip values can never trip, so it counts as a no-op whatever the super
        // class says.
        return d_tripValues.isEmpty() || super.isNoop();
    }
    
    /** @see Object#clone() */
    public Object clone()
    {
        CustomCtrl clone = (CustomCtrl) super.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        // The trip set is copied because the pin clone does not cover it; without the copy, clone
        // and original would share one mutable set.
        clone.d_tripValues = new TreeSet<UnitDouble>(d_tripValues);
        return clone;
    }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CustomCtrl))
            return false;
        
        CustomCtrl ctrl = (CustomCtrl) obj;
        // Initial state and trip values take part in equality along with the input pin.
        return super.equals(ctrl) &&
               d_inPin.equals(ctrl.d_inPin) &&
               d_initState == ctrl.d_initState &&
               d_tripValues.equals(ctrl.d_tripValues);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // Every term also appears in equals, so equal controls get the same hash.
        return super.hashCode() + 53803487 + d_inPin.hashCode() + theUtil.hashCode(d_initState) +
               d_tripValues.hashCode();
    }
    
    /** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        return Arrays.asList(new IOutPin[] {d_outPin});
    }
    
    /** @return The control's initial state (before any values have been sensed). */
    public boolean getInitialState()  { return d_initState;  }
    
    /**
     * Sets the control's initial state.
     * 
     * @param   initState
     *          The control's initial state.
     */
    public void setInitialState(boolean initState)
    {
        d_initState = initState;
        changedEvt();
    }
    
    /** @return The values at which the control trips when they are exceeded. */
    public SortedSet<UnitDouble> getTripValues()  { return Collections.unmodifiableSortedSet(d_tripValues); }
    
    /**
     * Sets the values at which the control trips when they are exceeded.
     * 
     * @param   tripValues
     *          The new trip values.
     */
    public void setTripValues(Collection<UnitDouble> tripValues)
    {
        // Sorting and dropping duplicates happens here as in the constructor; an empty collection
        // turns the control into a no-op.
        d_tripValues = new TreeSet<UnitDouble>(tripValues);
        changedEvt();
    }
    
}
