package eltabex.legacy_2012_1.domain.signals;

/** An output pin specification. Right now we just want to identify pins which
 * are logic based.
 * 
 *
 */
public interface ILogicOutPin extends IOutPin {
	/**
	 * @return True if this pin remembers the state of its value until the reactor's
	 * output value changes.
	 */
	public boolean latches();
}
