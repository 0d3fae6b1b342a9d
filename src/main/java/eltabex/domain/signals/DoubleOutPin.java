/*
 * Output pin for double-valued signals that also carries an integer unit type, fixed at
 * construction. The unit type joins the inherited pin state in both equality and hashing.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class DoubleOutPin extends AOutPin implements IDoubleOutPin {
	static final long serialVersionUID = 1L;
	private final int d_unitType;

	public DoubleOutPin(ISignalSource src, int unitType) {
		this(src, Intl.intl("OUT"), unitType); //$NON-NLS-1$
	}

	public DoubleOutPin(ISignalSource src, String name, int unitType) {
		super(src, name);
		d_unitType = unitType;
	}

	@Override
	public int getUnitType() {
		return d_unitType;
	}

	/**
	 * Equal only to another DoubleOutPin whose inherited state and unit type both match.
	 */
	@Override
	public boolean equals(Object obj) {
		/* No superclass requirement */
		return obj instanceof DoubleOutPin && super.equals(obj)
				&& d_unitType == ((DoubleOutPin) obj).d_unitType;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 409402 + d_unitType;
	}
}
