/*
 * Single-connection input pin for integer signals that treats only integer output pins as
 * compatible.
 */
package eltabex.domain.signals;

public class OneIntInPin extends AOneInPin implements IIntegerInPin {
	static final long serialVersionUID = 1L;

	public OneIntInPin(ISignalSink sink) {
		super(sink);
	}

	/**
	 * A null candidate fails the instanceof test and is reported as incompatible.
	 */
	@Override
	public boolean isCompatible(IOutPin connection) {
		return connection instanceof IIntegerOutPin;
	}

	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof OneIntInPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 2749355;
	}
}
