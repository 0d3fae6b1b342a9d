/*
 * Signal source that reports, for each logic output pin, whether that pin latches.
 */
package eltabex.domain.signals;

public interface ILatchable extends ISignalSource {
	
	public boolean latches(ILogicOutPin source);
}
