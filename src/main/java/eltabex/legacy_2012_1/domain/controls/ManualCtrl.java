package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.MultiLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A control entered by hand as raw FDS text. The text is written out as it is; its inputs are
 * named inside the text, so the input pin takes no connections.
 */
public class ManualCtrl extends AControl
{
    static final long serialVersionUID = 1L;

    /** FDS records of the control. */
    private String d_fdsText;

    /** Input pin; takes no connections. */
    private IInPin d_inPin;

    /** Output pin. */
    private IOutPin d_outPin;

    /**
     * Constructs a <tt>ManualCtrl</tt>.
     * 
     * @param   fdsText
     *          The FDS records of the control.
     * @param   name
     *          The ID of the control record that gives the output signal.
     */
    public ManualCtrl(String fdsText, String name)
    {
        // A null name falls back to the default name through AControl.
        super(name);
        d_fdsText = fdsText;
        // The inputs live in the FDS text, so this pin stays without connections.
        d_inPin = new MultiLogicInPin(this, 0);
        d_outPin = new LogicOutPin(this);
    }

    /** @see AControl#getDefaultName() */
    protected String getDefaultName()  { return Intl.intl("manual"); }

    /** @return The FDS records of the control. */
    public String getFDSText()  { return d_fdsText; }

    /** Sets the FDS records of the control. */
    public void setFDSText(String fdsText)
    {
        if (theUtil.equal(fdsText, d_fdsText))
            return;
        // The event fires only on a real change, as with setName.
        d_fdsText = fdsText;
        changedEvt();
    }

    /** @see AControl#getInputPin() */
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /** @see AControl#getOutputPins() */
    public List<? extends IOutPin> getOutputPins()
    {
        // Returns a new fixed-size list on each call; adding to it throws.
        return Arrays.asList(new IOutPin[] {d_outPin});
    }

    /** @see Object#clone() */
    public Object clone()
    {
        ManualCtrl clone = (ManualCtrl) super.clone();
        // The pins are cloned against the copy, so the copy does not share pins with this control.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    /** @see Object#equals(Object) */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ManualCtrl))
            return false;
        // Pins are not compared; manual controls with the same name, enabled state and text are
        // equal.
        return super.equals(obj) && theUtil.equal(d_fdsText, ((ManualCtrl) obj).d_fdsText);
    }

    /** @see Object#hashCode() */
    public int hashCode()
    {
        // The text joins the hash, so editing the text changes the hash, unlike a rename.
        return super.hashCode() + 60451327 + theUtil.hashCode(d_fdsText);
    }
}
