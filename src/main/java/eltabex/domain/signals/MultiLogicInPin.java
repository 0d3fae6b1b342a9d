/*
 * Input pin for logic signals built on the multi-connection base, which receives the possible
 * connection count. Only logic output pins count as compatible.
 */
package eltabex.domain.signals;

public class MultiLogicInPin extends AMultiInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	public MultiLogicInPin(ISignalSink sink, int numPossibleConnections) {
		super(sink, numPossibleConnections);
	}

	@Override
	public boolean isCompatible(IOutPin connection) {
		return connection instanceof ILogicOutPin;
	}

	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof MultiLogicInPin && super.equals(obj);
	}

	/**
	 * Adds a class-specific constant to the inherited hash.
	 */
	@Override
	public int hashCode() {
		return super.hashCode() - 1718401905;
	}
}
