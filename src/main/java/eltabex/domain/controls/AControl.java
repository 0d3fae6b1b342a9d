package eltabex.domain.controls;

import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;

import thunderheadeng.util.theUtil;

/**
 * Base class of the controls. Holds the control's name; a control without a name of its own
 * reports its default name, given by the subclass.
 */
public abstract class AControl extends APyroObject implements IControl {

	static final long serialVersionUID = 1L;

	private String d_name;

	/**
	 * Creates a control without a name of its own.
	 */
	public AControl() {
		// A null name makes getName report getDefaultName() instead.
		this(null);
	}

	/**
	 * Creates a control with the given name.
	 * 
	 * @param name the control name.
	 */
	public AControl(final String name) {
		d_name = name;
	}

	/**
	 * @return the name used when the control was given no name of its own.
	 */
	protected abstract String getDefaultName();

	@Override
	public String getName() {
		return d_name != null ? d_name : getDefaultName();
	}

	/**
	 * Fires a change event only when the name actually changes. While the control belongs to a
	 * model, the registered name follows the change.
	 */
	@Override
	public void setName(final String name) {
		if (theUtil.equal(name, d_name))
			return;
		// The registry is updated before d_name changes, because it needs the old name to find the
		// entry.
		if (getDomain() != null)
			getDomain().getNames(this).updateRegisteredName(d_name, name);
		d_name = name;
		changedEvt();
	}

	/**
	 * A control is complete when its input pin has at least one connection and every control
	 * feeding it is complete too.
	 */
	@Override
	public boolean isComplete() {
		final IInPin inPin = getInputPin();
		// A control without an input pin has nothing to connect, so it counts as complete.
		if (inPin == null)
			return true;
		final Set<? extends IOutPin> conns = inPin.getConnections();
		// An unconnected pin is incomplete; otherwise every connected source must be complete.
		return !conns.isEmpty() && Util.countNumCompleteInputs(inPin) == conns.size();
	}

	/**
	 * Name and enabled state are compared here; subclasses add their pins and settings.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof AControl))
			return false;
		final AControl ctrl = (AControl) obj;
		// Compares the stored name, not getName(), so an unnamed control differs from one
		// explicitly given its default name.
		return theUtil.equal(d_name, ctrl.d_name) && isEnabled() == ctrl.isEnabled();
	}

	/**
	 * Leaves out the name and enabled state, so a control keeps its hash when they change.
	 */
	@Override
	public int hashCode() {
		return 180544372;
	}

	@Override
	public boolean isEquiv(final Object obj) {
		return equals(obj);
	}
}
