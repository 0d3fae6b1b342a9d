package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;

/**
 * A control: a named element of the control network that takes signals on its input pin and
 * drives signals on its output pins.
 */
public interface IControl extends ISignalSource, ISignalSink {

	/**
	 * @return the name of this control.
	 */
	public String getName();

	/**
	 * Sets the name of this control.
	 * 
	 * @param name the new name.
	 */
	public void setName(String name);

	/**
	 * @return <code>true</code> if this control does nothing to the signal it receives, so it can
	 *         be taken out and its input passed on directly.
	 */
	public boolean isNoop();
}
