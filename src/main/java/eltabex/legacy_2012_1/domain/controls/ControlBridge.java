package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;

/**
 * A passive control that merely diverts an incoming control signal without action. This automatically
 * assumes the name of the control that drives it, effectively being an alias for that control.
 */
public class ControlBridge extends AControl implements INamed, ILatchable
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
    
    /**
     * Constructs a <tt>ControlBridge</tt>.
     * 
     * @param   name
     *          The name of the bridge.
     */
    public ControlBridge(String name)
    {
        super(name);
        // Exactly one logic signal drives the bridge; setName and latches both read this one pin.
        d_inPin = new OneLogicInPin(this);
        d_outPin = new LogicOutPin(this);
    }
    
//  -----------------------------------------------------------------------------------------------
//  Methods
//  -----------------------------------------------------------------------------------------------
	
	/** @see AControl#getDefaultName() */
    protected String getDefaultName()                        { return Intl.intl("bridge"); }
    
    /** @see Object#clone() */
	public Object clone()
	{
		ControlBridge clone = (ControlBridge) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	/** @see Object#equals(Object) */
	public boolean equals(Object obj)
	{
	    // The identity check short-circuits the full comparison when an object is compared with
	    // itself.
	    if (obj == this)
	        return true;
	    
		if (!(obj instanceof ControlBridge))
			return false;
		
		ControlBridge op = (ControlBridge) obj;
		return super.equals(op) &&
		       d_inPin.equals(op.d_inPin);
	}

	/** @see Object#hashCode() */
	public int hashCode()
	{
		// Consistent with equals, which compares only the super state and the input pin.
		return super.hashCode() + 153696506 + d_inPin.hashCode();
	}
	
	/** @see ILatchable#latches(ILogicOutPin) */
	public boolean latches(ILogicOutPin pin)
	{
	    // Whether the bridge latches depends on what feeds it, since the bridge itself passes the
	    // signal through unchanged.
	    return Util.inputLatches(d_inPin);
	}

    /** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        return Arrays.asList(new IOutPin[] {d_outPin});
    }
	
	/** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }
    
    /**
     * @return  Always yields <tt>true</tt> since the bridge is passive. Its only purpose is to
     *          serve as an alias for the upstream control with which this bridge is associated.
     */
    public boolean isNoop()
    {
        // Always true, so anything that skips no-op controls will skip a bridge.
        return true;
    }
    
    /** Sets the name of this bridge and passes it on to the driving control, if any. */
    public void setName(String name)
    {
        // Updates are paused so that renaming both this bridge and its source is reported as one
        // change rather than two partial ones.
        pauseUpdates();
        super.setName(name);
        // The first source is used, or none when the pin has no connections; a source that is not
        // a control keeps its own name.
        ISignalSource src = d_inPin.getConnections().isEmpty() ? null : d_inPin.getConnectedSources().iterator().next();
        if (src instanceof IControl)
            ((IControl)src).setName(name);
        resumeUpdates();
    }
    
}
