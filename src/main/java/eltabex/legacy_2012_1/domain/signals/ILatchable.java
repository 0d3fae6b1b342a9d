package eltabex.legacy_2012_1.domain.signals;

/** Anything which implements this interface can latch certain outpins.
 * 
 *
 */
public interface ILatchable extends ISignalSource {

	/**
	 * Some signal sources can latch their outpin.
	 * @param pin The pin to test.
	 * @return True if it does.
	 */
	boolean latches(ILogicOutPin pin);

}
