package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.AOneDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * <p>A control that reacts to a <tt>double</tt>-typed input value exceeding an upper threshold value
 * and then not descending below a lower threshold.</p>
 * 
 * <p>This control is <b>not</b> latchable.</p>
 * 
 * @see     CustomCtrl
 */
public class DeadbandCtrl extends AControl
{
    static final long serialVersionUID = 1L;
    
//  -----------------------------------------------------------------------------------------------
//  Declaration of Constants
//  -----------------------------------------------------------------------------------------------
    
    /** Tag for the trip direction lower. */
    public static final int TRIP_LOWER = 0;
    
    /** Tag for the trip direction upper. */
    public static final int TRIP_UPPER = 1;
    
//  -----------------------------------------------------------------------------------------------
//  Properties
//  -----------------------------------------------------------------------------------------------
    
    /** Input pin. */
    private IInPin d_inPin;
    
    /** Output pin. */
    private IOutPin d_outPin;
    
    /** Indicates which bound is the trip direction. */
    private int d_tripDir;
    
    /** Lower bound. */
    private UnitDouble d_lowerBound;
    
    /** Upper bound. */
    private UnitDouble d_upperBound;
    
//  -----------------------------------------------------------------------------------------------
//  Constructors
//  -----------------------------------------------------------------------------------------------
    
    /**
     * Constructs a <tt>DeadbandCtrl</tt>.
	 * 
	 * @see #DeadbandCtrl(int,UnitDouble,UnitDouble)
     */
    public DeadbandCtrl()
    {
    	// The bounds start as null; unit changes, equals and hashCode all dereference them, so
    	// they must be set before any of those is used.
    	this(TRIP_LOWER, null, null);
    }
    
    /**
     * <p>Constructs a <tt>DeadbandCtrl</tt>.</p>
     * 
     * @param   tripDir
     *          An identifier specifying the trip direction of the control.
     *          
     * @param   lowerBound
     *          The lower bound of the control deadband.
     *          
     * @param   upperBound
     *          The upper bound of the control deadband.
     */
    public DeadbandCtrl(int tripDir, UnitDouble lowerBound, UnitDouble upperBound)
    {
    	// The trip direction is stored as given, so any int is accepted, not just TRIP_LOWER or
    	// TRIP_UPPER.
    	d_tripDir = tripDir;
    	d_lowerBound = lowerBound;
    	d_upperBound = upperBound;
    	d_inPin = new AOneDoubleInPin(this)
		{
            static final long serialVersionUID = -8988340789408151109L;

            public void updateInputUnit(Unit newUnit)
    		{
    			// Both bounds are converted together so the deadband keeps its physical width, for
    			// example 10 to 20 stays the same interval in the new unit.
    			d_lowerBound = d_lowerBound.reinterpret(newUnit);
    			d_upperBound = d_upperBound.reinterpret(newUnit);
    			DeadbandCtrl.this.changedEvt();
    		}

			protected void changeInputUnit(Unit unit)
			{
				// Keeps the bare numbers and attaches the new unit, so 10 and 20 stay 10 and 20 in
				// whatever unit is now selected.
				d_lowerBound = new UnitDouble(d_lowerBound.getValueNoUnit(), unit);
				d_upperBound = new UnitDouble(d_upperBound.getValueNoUnit(), unit);
				DeadbandCtrl.this.changedEvt();
			}
    	};
    	d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
    
    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("deadband"); }
    
    /** @see Object#clone() */
	public Object clone()
	{
		// Bounds are not copied here, so clone and original share the same bound objects; the unit
		// hooks replace bounds instead of changing them in place.
		DeadbandCtrl clone = (DeadbandCtrl) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DeadbandCtrl))
			return false;
		
		DeadbandCtrl ctrl = (DeadbandCtrl) obj;
		// Equality requires both bounds to be non-null on this control.
		return super.equals(ctrl) &&
			   d_tripDir == ctrl.d_tripDir &&
			   d_lowerBound.equals(ctrl.d_lowerBound) &&
			   d_upperBound.equals(ctrl.d_upperBound) &&
			   d_inPin.equals(ctrl.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		// The trip direction is added as its raw int value; every term also appears in equals.
		return super.hashCode() + 215774 + d_inPin.hashCode() + d_tripDir + d_lowerBound.hashCode() +
			   d_upperBound.hashCode();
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
    
    /** @return The trip direction. */
    public int getTripDirection()  { return d_tripDir; }
    
    /**
     * @return  The lower bound of the control deadband.
     */
    public UnitDouble getLowerBound()  { return d_lowerBound;  }
    
    /**
     * @return  The upper bound of the control deadband.
     */
    public UnitDouble getUpperBound()  { return d_upperBound;  }
    
}
