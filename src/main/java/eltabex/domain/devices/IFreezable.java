package eltabex.domain.devices;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ISignalSink;

/**
 * An object whose output can be frozen by a logic signal. The freeze pin is its signal input
 * (written to FDS as NO_UPDATE_DEVC_ID or NO_UPDATE_CTRL_ID).
 */
public interface IFreezable extends ISignalSink {

	/**
	 * While the signal on this pin is on, the output keeps its last value.
	 */
	public ILogicInPin getFreezePin();

	/**
	 * The only input of a freezable object is its freeze pin.
	 */
	@Override
	public default IInPin getInputPin() {
		// Connecting to the input pin of a freezable object therefore connects to its freeze pin.
		return getFreezePin();
	}
}
