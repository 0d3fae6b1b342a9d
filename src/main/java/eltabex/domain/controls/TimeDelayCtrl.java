/*
 * Logic control with one logic input, one logic output and a time delay held as a UnitDouble; it
 * reports that it never latches. The delay decides whether the control counts as a wire and takes
 * part in equals and hashCode. setTimeDelay fires a change event so listeners see the new value.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.units.UnitDouble;

/**
 * <p>
 * <b>Purpose:</b> A physical control type that represents a time-delay control.
 * </p>
 */
public class TimeDelayCtrl extends AControl implements ILatchable {

	static final long serialVersionUID = 1;

	private UnitDouble d_timeDelay;

	private IInPin d_inPin;

	private IOutPin d_outPin;

	/**
	 * Basic constructor.
	 * 
	 * @param timeDelay the time-delay.
	 */
	public TimeDelayCtrl(final UnitDouble timeDelay) {
		d_timeDelay = timeDelay;

		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	protected String getDefaultName() {
		return Intl.intl("tdelay");
	}

	public boolean latches(final ILogicOutPin pin) {
		return false;
	}

	public Object clone() {
		final TimeDelayCtrl clone = (TimeDelayCtrl) super.clone();

		// Pins are cloned with the copy as their owner, so the copy shares no pins with the
		// original.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	public boolean equals(final Object obj) {

		if (!(obj instanceof TimeDelayCtrl)) {
			return false;
		}

		final TimeDelayCtrl ctrl = (TimeDelayCtrl) obj;
		// The delay and the input pin are compared in addition to the base state; hashCode uses
		// the same fields.
		return super.equals(obj) && d_timeDelay.equals(ctrl.d_timeDelay) && d_inPin.equals(ctrl.d_inPin);
	}

	public int hashCode() {
		return super.hashCode() + 141726698 + d_inPin.hashCode() + d_timeDelay.hashCode();
	}

	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}

	public boolean isWire() {
		// The delay is converted to seconds before the test, so a zero in any time unit counts as
		// a wire. For example, 0 ms gives 0.0 s and true, while 2 s gives false.
		return d_timeDelay.getValue(SI.SECOND) == 0.0;
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}

	/**
	 * Sets the time-delay.
	 * 
	 * @param timeDelay the time-delay.
	 */
	public void setTimeDelay(final UnitDouble timeDelay) {
		d_timeDelay = timeDelay;
		// Fires changedEvt so listeners see the new delay.
		changedEvt();
	}

	/**
	 * Gets the time-delay.
	 * 
	 * @return the time-delay.
	 */
	public UnitDouble getTimeDelay() {
		return d_timeDelay;
	}
}
