/*
 * Sets up a control with a single-connection logic input and a logic output, named from the
 * "invert" resource string, that reports it latches no output. Like its siblings it clones both
 * pins onto the copy and compares and hashes only superclass state plus the input pin.
 */
package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;

/** 
 * A logic-valued control that inverts a logic-valued signal.
 */
public class NotOp extends AControl
    implements ILatchable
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
    
    /** Constructs a <tt>NotOp</tt>. */
    public NotOp()
    {
        d_inPin = new OneLogicInPin(this);
        d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
    
    /** @see AControl#getDefaultName() */
    protected String getDefaultName()                        { return Intl.intl("invert");  }
    
    /** @see ILatchable#latches(ILogicOutPin) */
    public boolean latches(ILogicOutPin pin)  { return false;  }
	
	/** @see AControl#getOutputPins() */
	public List<? extends IOutPin> getOutputPins()
	{
		// A fresh one-element list is built on each call, fixed in size as Arrays.asList yields,
		// so callers cannot add pins to it.
		return Arrays.asList(new IOutPin[] {d_outPin});
	}

	/** @see AControl#getInputPin() */
	public IInPin getInputPin()
	{
		return d_inPin;
	}

	/** @see Object#clone() */
	public Object clone()
	{
		NotOp clone = (NotOp) super.clone();
		// Each pin is cloned with the new NotOp as argument so the copy gets its own pins tied to
		// itself.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof NotOp))
			return false;
		
		NotOp op = (NotOp) obj;
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		// The constant differs per control class, so a NotOp and a LatchCtrl with equal superclass
		// and input-pin hashes still sum to different values.
		return super.hashCode() + 5517967 + d_inPin.hashCode();
	}
	
}
