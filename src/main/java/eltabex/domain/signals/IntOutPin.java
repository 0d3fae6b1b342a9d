/*
 * Output pin for integer signals that adds no state to the inherited pin and only narrows equality
 * to its own class.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class IntOutPin extends AOutPin implements IIntegerOutPin {
	static final long serialVersionUID = 1L;

	/**
	 * The default name is looked up through Intl.intl with the key OUT.
	 */
	public IntOutPin(ISignalSource source) {
		this(source, Intl.intl("OUT")); //$NON-NLS-1$
	}

	public IntOutPin(ISignalSource source, String name) {
		super(source, name);
	}

	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof IntOutPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 702015;
	}
}
