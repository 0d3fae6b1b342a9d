/*
 * Builds a logic-in, logic-out control that reports itself as latching every output pin and judges
 * itself a no-op when its one upstream source already holds its state. isNoop inspects the graph
 * through the input pin: with exactly one connection it looks at the connected source and returns
 * true for a Timer, a qualifying CustomCtrl or another LatchCtrl, otherwise it defers to AControl.
 * clone, equals and hashCode follow the same pattern as the other controls here, with pins cloned
 * onto the copy.
 */
package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;

/**
 * <p>A control that <b>latches</b> the state received over its single logic-valued input pin.</p>
 */
public class LatchCtrl extends AControl
    implements ILatchable
{
    static final long serialVersionUID = 1L;
    
//  -----------------------------------------------------------------------------------------------
//  Properties
//  -----------------------------------------------------------------------------------------------
    
    /** Input pin. */
    private IInPin d_inPin;
    
    /** Output pin. */
    private LogicOutPin d_outPin;

//  -----------------------------------------------------------------------------------------------
//  Constructors
//  -----------------------------------------------------------------------------------------------
    
    /** Constructs a <tt>LatchCtrl</tt>. */
    public LatchCtrl()
    {
        d_inPin = new OneLogicInPin(this);
        d_outPin = new LogicOutPin(this);
    }

//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
    
    /** @see AControl#getDefaultName() */
    protected String getDefaultName()                        { return Intl.intl("latch");   }
    
    /** @see ILatchable#latches(ILogicOutPin) */
    public boolean latches(ILogicOutPin outPin)  { return true; }
    
    /** @see AControl#isNoop() */
    public boolean isNoop()
    {
    	/*
         * If the control is driven by any of the following, it is a no-op:
         * 
         *  1. timer
         *  2. clock-driven custom control with a single trip time
         *  3. other latch control 
         */
        if (getInputPin().getConnections().size() == 1)
        {
            // With exactly one connection the first connected source is the only one; with zero or
            // several connections all three cases are skipped.
            ISignalSource src = getInputPin().getConnectedSources().iterator().next();
            if (src instanceof Timer)
                return true; // no. 1
            if (src instanceof CustomCtrl)
            {
                CustomCtrl custom = (CustomCtrl) src;
                // A CustomCtrl qualifies only with exactly one trip value and exactly one input
                // connection that is a Clock; for example two trip values, or a single connection
                // that is not a Clock, fails the test and the method falls through to the
                // superclass.
                if (custom.getTripValues().size() == 1 &&
                    custom.getInputPin().getConnections().size() == 1 &&
                    custom.getInputPin().getConnections().iterator().next() instanceof Clock)
                    return true; // no. 2
            }
            else if (src instanceof LatchCtrl)
                return true; // no. 3
        }
        // Reached when none of the three cases applies, including a CustomCtrl source that fails
        // its test, since the LatchCtrl branch is an else.
        return super.isNoop();
    }
    
    /** @see Object#clone() */
	public Object clone()
	{
		LatchCtrl clone = (LatchCtrl) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		// The output field is typed LogicOutPin, so its clone is cast to that type and
		// getOutputPins builds a LogicOutPin array.
		clone.d_outPin = (LogicOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LatchCtrl))
			return false;
		
		LatchCtrl op = (LatchCtrl) obj;
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		return super.hashCode() + 210174 + d_inPin.hashCode();
	}
	
	/** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        return Arrays.asList(new LogicOutPin[] {d_outPin});
    }
    
}
