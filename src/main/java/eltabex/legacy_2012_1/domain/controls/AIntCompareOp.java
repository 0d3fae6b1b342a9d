package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.OneIntInPin;

/**
 * Abstract implementation of a control that compares a single <tt>int</tt>-typed input value against
 * a specified <tt>int</tt>-typed value.
 */
public abstract class AIntCompareOp extends AControl
{
    static final long serialVersionUID = 1L;
    
//  -----------------------------------------------------------------------------------------------
//  Properties
//  -----------------------------------------------------------------------------------------------
    
    /** Input pin. */
    private IInPin d_inPin;
    
    /** Output pin. */
    private IOutPin d_outPin;
    
    /** Value to compare the input against. */
    private int d_n;
    
//  -----------------------------------------------------------------------------------------------
//  Constructors
//  -----------------------------------------------------------------------------------------------
    
    /**
     * Constructs a <tt>AIntCompareOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public AIntCompareOp(int n)
    {
        // The int threshold has no unit, so the input pin needs no unit hooks here, unlike the
        // double-valued comparison.
        d_n = n;
        d_inPin = new OneIntInPin(this);
        d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
	
	/** @see Object#clone() */
	public Object clone()
	{
		AIntCompareOp clone = (AIntCompareOp) super.clone();
		// Each pin is cloned against the new owner so the clone's pins report to the clone.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AIntCompareOp))
			return false;
		
		AIntCompareOp op = (AIntCompareOp) obj;
		// Equality compares the input pin and threshold but not the output pin.
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin) &&
		       d_n == op.d_n;
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		// The sum may overflow and wrap, which is harmless for a hash; equal objects still hash
		// equally.
		return super.hashCode() + 9698989 + d_inPin.hashCode() + d_n;
	}
	
	/** @return The value to compare the input against. */
	public int getN()  { return d_n; }

    /**
     * Sets the value to compare the input against.
     */
    public void setN(int n)
    {
        d_n = n;
        changedEvt();
    }

	/** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        // Each call returns a new fixed-size list that holds the single output pin.
        return Arrays.asList(new IOutPin[] {d_outPin});
    }
	
	/** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }
    
}
