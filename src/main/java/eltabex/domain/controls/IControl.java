package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * A control: a named element of the control network that takes signals on its input pin and
 * drives signals on its output pins. The name is the ID of the control's FDS record.
 */
public interface IControl extends ISignalSource, ISignalSink, INamed {

	/**
	 * @return <code>true</code> if this control only passes its input on unchanged (a plain
	 *         wire), so no record of its own is needed for it.
	 */
	public boolean isWire();

	/**
	 * @return <code>true</code> if this control has its inputs connected and every control
	 *         feeding it is complete as well.
	 */
	public boolean isComplete();
}
