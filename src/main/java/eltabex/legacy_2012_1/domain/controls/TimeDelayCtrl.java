/*
 * A logic control with one input pin and one output pin that carries a time delay. It counts as a
 * no-op when that delay is zero seconds. Cloning gives the copy its own pins owned by the copy.
 * Changing the delay fires a change event.
 */
package eltabex.legacy_2012_1.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class TimeDelayCtrl extends AControl implements ILatchable {
	static final long serialVersionUID = 1L;
	private UnitDouble d_timeDelay;
	private IInPin d_inPin;
	private IOutPin d_outPin;
	
	public TimeDelayCtrl(UnitDouble timeDelay) {
		d_timeDelay = timeDelay;
		
		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}
	
	protected String getDefaultName() {
		return Intl.intl("tdelay");
	}
	
	/**
	 * Reports that no output pin is latched, whichever pin is asked about.
	 */
	public boolean latches(ILogicOutPin pin) {
		return false;
	}
	
	public Object clone() {
		TimeDelayCtrl clone = (TimeDelayCtrl) super.clone();
		// Each pin is cloned with the new control as its owner, so the copy does not share pin
		// objects with this control.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeDelayCtrl)) {
			return false;
		}
		TimeDelayCtrl ctrl = (TimeDelayCtrl) obj;
		// Equality uses the delay and the input pin but not the output pin, and hashCode below
		// combines the same fields, so the two stay consistent.
		return super.equals(obj) &&
			d_timeDelay.equals(ctrl.d_timeDelay) &&
			d_inPin.equals(ctrl.d_inPin);
	}

	public int hashCode() {
		return super.hashCode() + 141726698 + d_inPin.hashCode() + d_timeDelay.hashCode();
	}
	
	public boolean isNoop() {
		// The comparison is exact, so any nonzero delay, however small, leaves the control active
		// unless the superclass reports a no-op.
		return d_timeDelay.getValue(SI.SECOND) == 0.0 || super.isNoop();
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}

	public void setTimeDelay(UnitDouble timeDelay) {
		d_timeDelay = timeDelay;
		// The event fires after the new value is stored, so listeners read the updated delay.
		changedEvt();
	}

	public UnitDouble getTimeDelay() {
		return d_timeDelay;
	}
}
