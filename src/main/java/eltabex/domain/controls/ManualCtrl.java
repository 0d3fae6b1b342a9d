package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

import thunderheadeng.util.theUtil;

/**
 * A control entered by hand as raw FDS text. The text is written out as it is; its inputs are
 * named inside the text, so the input pin takes no connections.
 */
public class ManualCtrl extends AControl {

	static final long serialVersionUID = 1L;

	private String d_fdsText;

	/**
	 * Kept non-null so getInputPin always has a pin to return, though the text names its own
	 * inputs.
	 */
	private IInPin d_inPin = new MultiLogicInPin(this, 0);

	private IOutPin d_outPin = new LogicOutPin(this);

	/**
	 * Creates a manual control.
	 * 
	 * @param fdsText the FDS records of the control.
	 * @param name the ID of the control record that gives the output signal.
	 */
	public ManualCtrl(final String fdsText, final String name) {
		super(name);
		d_fdsText = fdsText;
	}

	@Override
	protected String getDefaultName() {
		return Intl.intl("manual");
	}

	/**
	 * @return the FDS records of the control.
	 */
	public String getFDSText() {
		return d_fdsText;
	}

	/**
	 * Sets the FDS records of the control.
	 * 
	 * @param fdsText the FDS records.
	 */
	public void setFDSText(final String fdsText) {
		// Unchanged text returns early, so no change event fires.
		if (theUtil.equal(fdsText, d_fdsText))
			return;
		d_fdsText = fdsText;
		changedEvt();
	}

	@Override
	public boolean isWire() {
		return false;
	}

	/**
	 * The text carries its own inputs, so a manual control is always complete.
	 */
	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		// One logic output, carrying the signal of the record whose ID is the control's name.
		return Arrays.asList(d_outPin);
	}

	@Override
	public Object clone() {
		final ManualCtrl clone = (ManualCtrl) super.clone();
		// Pins are cloned with the clone as owner, so they do not point back at the original.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ManualCtrl))
			return false;
		return super.equals(obj) && theUtil.equal(d_fdsText, ((ManualCtrl) obj).d_fdsText);
	}

	@Override
	public int hashCode() {
		// Adds the text hash to the base constant, so equal text gives an equal hash, as equals
		// requires.
		return super.hashCode() + 60451327 + theUtil.hashCode(d_fdsText);
	}
}
