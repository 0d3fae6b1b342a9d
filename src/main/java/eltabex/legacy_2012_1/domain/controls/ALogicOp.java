/*
 * Base for controls that take a multi-connection logic input and produce one logic output;
 * subclasses supply the combining behaviour, while this class builds the two pins, copies them on
 * clone and compares controls by superclass state and input pin.
 */
package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.MultiLogicInPin;

/**
 * Abstract implementation of a control that combines zero or more logic-valued signals into a
 * single logic value.
 */
public abstract class ALogicOp extends AControl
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
//  Methods
//  -----------------------------------------------------------------------------------------------
	
	/** @see Object#clone() */
	public Object clone()
	{
		ALogicOp clone = (ALogicOp) super.clone();
		// The pins are recreated with pin.clone(clone), handing over the copy as owner so the
		// copy's pins point at the copy rather than at this control.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ALogicOp))
			return false;
		
		ALogicOp op = (ALogicOp) obj;
		// Only the input pin joins the superclass comparison; the output pin is left out here and
		// in hashCode, which keeps the two consistent.
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		return super.hashCode() + 39231 + d_inPin.hashCode();
	}
	
	/** Constructs a <tt>ALogicOp</tt>. */
	public ALogicOp()
	{
		// Integer.MAX_VALUE goes in as the pin's second argument, the same value SumOp passes for
		// its own multi-connection input.
		d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
		d_outPin = new LogicOutPin(this);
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
    
}
