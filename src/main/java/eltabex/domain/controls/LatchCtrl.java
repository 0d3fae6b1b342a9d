/*
 * Deprecated logic control with one logic input and one logic output that always reports itself as
 * latching. isWire decides whether it can be treated as a plain wire by looking at what drives its
 * single input. Cloning gives the copy its own pins, and equality compares only the base state and
 * the input pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * <p>
 * <b>Purpose:</b> Defines a PLN latch control.
 * </p>
 * 
 * <p>
 * <b>Description:</b> A <code>LatchCtrl</code> is an internal control that latches <i>high</i>.
 * </p>
 * 
 */
@Deprecated
public class LatchCtrl extends AControl implements ILatchable {

	static final long serialVersionUID = 1;

	private IInPin d_inPin = new OneLogicInPin(this);
	
	private LogicOutPin d_outPin = new LogicOutPin(this);

	protected String getDefaultName() {
		return Intl.intl("latch");
	}

	/**
	 * Returns true for any output pin.
	 */
	public boolean latches(final ILogicOutPin outPin) {
		return true;
	}

	public boolean isWire() {
		// A wire only with exactly one connection whose source is a Timer, another LatchCtrl, or a
		// CustomCtrl. That CustomCtrl must have exactly one trip value and a single input
		// connection that is a Clock. Any other case, including an unconnected input, returns
		// false.
		if (getInputPin().getConnections().size() == 1) {
			final ISignalSource src = getInputPin().getConnectedSources().iterator().next();
			if (src instanceof Timer) {
				return true;
			} else if (src instanceof CustomCtrl) {
				final CustomCtrl custom = (CustomCtrl) src;
				if (custom.getTripValues().size() == 1 && custom.getInputPin().getConnections().size() == 1
						&& custom.getInputPin().getConnections().iterator().next() instanceof Clock) {
					return true;
				}
			} else if (src instanceof LatchCtrl) {
				return true;
			}
		}

		return false;
	}
	
	public Object clone() {
		final LatchCtrl clone = (LatchCtrl) super.clone();

		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (LogicOutPin) d_outPin.clone(clone);
		return clone;
	}

	public boolean equals(final Object obj) {
		if (!(obj instanceof LatchCtrl)) {
			return false;
		}

		final LatchCtrl op = (LatchCtrl) obj;
		return super.equals(obj) && d_inPin.equals(op.d_inPin);
	}
	
	public int hashCode() {
		return super.hashCode() + 210174 + d_inPin.hashCode();
	}

	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}

	public IInPin getInputPin() {
		return d_inPin;
	}
	
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}
}
