/*
 * Single-connection input pin for logic signals that treats only logic output pins as compatible.
 */
package eltabex.domain.signals;

public class OneLogicInPin extends AOneInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	public OneLogicInPin(ISignalSink sink) {
		super(sink);
	}

	/**
	 * A null candidate fails the instanceof test and is reported as incompatible.
	 */
	@Override
	public boolean isCompatible(IOutPin connection) {
		return connection instanceof ILogicOutPin;
	}

	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof OneLogicInPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 10040452;
	}
}
