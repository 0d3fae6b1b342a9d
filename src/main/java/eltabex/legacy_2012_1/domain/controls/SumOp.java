/*
 * Defines a control whose input pin, a MultiLogicInPin, accepts logic signals and whose output is
 * an IntOutPin, so it turns logic inputs into an integer value. The default name comes from the
 * "sum" resource string, and clone, equals and hashCode copy and compare the pins in the same way
 * as the other controls in this package.
 */
package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.IntOutPin;
import eltabex.legacy_2012_1.domain.signals.MultiLogicInPin;

/**
 * A control that counts the number of ON signals received over its logic inputs.
 */
public class SumOp extends AControl
{
    static final long serialVersionUID = 1L;

//  -----------------------------------------------------------------------------------------------
//  Properties
//  -----------------------------------------------------------------------------------------------
    
    /** Input pin. */
    private IInPin d_inPin;
    
    /** Output pin. */
    private IOutPin d_outPin;
    
//  -----------------------------------------------------------------------------------------------
//  Constructors 
//  -----------------------------------------------------------------------------------------------
    
    /** Constructs a <tt>SumOp</tt>. */
    public SumOp()
    {
        d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
        // Unlike the logic controls here, the output pin carries an int rather than a logic value.
        d_outPin = new IntOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("sum"); }
    
    /** @see Object#clone() */
	public Object clone()
	{
		SumOp clone = (SumOp) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SumOp))
			return false;
		
		SumOp op = (SumOp) obj;
		// The instanceof test rejects null and any non-SumOp, so a SumOp is never equal to an
		// ALogicOp even with matching pins.
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		return super.hashCode() + 19412815 + d_inPin.hashCode();
	}

	/** @see AControl#getOutputPins() */
	public List<? extends IOutPin> getOutputPins()
	{
		return Arrays.asList(new IOutPin[] {d_outPin});
	}
	
	/** @see AControl#getInputPin() */
	public IInPin getInputPin()
	{
		// The same pin instance is returned on every call, so changes made through it act on this
		// control.
		return d_inPin;
	}
    
}
