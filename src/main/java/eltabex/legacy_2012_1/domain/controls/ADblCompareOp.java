package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.signals.AOneDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Abstract implementation of a control that compares a single <tt>double</tt>-typed input value
 * against a specified <tt>double</tt>-typed value.
 */
public abstract class ADblCompareOp extends AControl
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
    private UnitDouble d_n;
    
//  -----------------------------------------------------------------------------------------------
//  Constructors
//  -----------------------------------------------------------------------------------------------
    
    /**
     * Constructs a <tt>ADblCompareOp</tt>.
     * 
     * @param   n
     *          The value to compare the input value against.
     */
    public ADblCompareOp(UnitDouble n)
    {
        // The value keeps the unit it was given; the input pin's unit hooks below swap it for a
        // new instance rather than changing it in place.
        d_n = n;
        d_inPin = new AOneDoubleInPin(this)
        {
            static final long serialVersionUID = 8732835046670516414L;
            
            // Keeps the physical quantity and expresses it in the new unit, so the comparison
            // threshold means the same thing after the unit switch.
            @Override
            public void updateInputUnit(Unit newUnit)
            {
                setN(d_n.reinterpret(newUnit));
            }

            // Keeps the bare number and relabels it with the new unit, so the stored threshold
            // changes meaning. Both hooks go through setN so listeners hear of it.
            @Override
            protected void changeInputUnit(Unit unit)
            {
                setN(new UnitDouble(d_n.getValueNoUnit(), unit));
            }
            
        };
        d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
	
	/** @see Object#clone() */
	public Object clone()
	{
		// Pins are rebuilt against the clone so that it never shares pins with, or reports changes
		// to, this control.
		ADblCompareOp clone = (ADblCompareOp) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ADblCompareOp))
			return false;
		
		ADblCompareOp op = (ADblCompareOp) obj;
		// The output pin takes no part in equality, only the input pin and the comparison value.
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin) &&
		       d_n.equals(op.d_n);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		// Summing keeps equal objects at equal hashes because every term is also one that equals
		// compares; the fields may be null only if equals is never used.
		return super.hashCode() + 36999151 + d_inPin.hashCode() + d_n.hashCode();
	}
	
	/** @return The value to compare the input against. */
	public UnitDouble getN()  { return d_n; }

    /**
     * Sets the value to compare the input against.
     */
    public void setN(UnitDouble n)
    {
        d_n = n;
        changedEvt();
    }
    
    /** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        // A fresh one-element list on every call; it is fixed-size, so callers cannot add pins.
        return Arrays.asList(new IOutPin[] {d_outPin});
    }
	
	/** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }
    
}
