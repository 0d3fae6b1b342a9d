package eltabex.domain.hvac;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The HVAC components of the model that have no geometry (aircoils, fans, filters, leaks).
 */
public class HvacList extends Composite<IHvacObject> {
	/**
	 * Fixed at 1 so saved models holding this list stay readable while its serialized form is
	 * unchanged.
	 */
	static final long serialVersionUID = 1L;

	public HvacList() {
		// The default name is localized through Intl.
		this(Intl.intl("Hvac Components"));
	}

	public HvacList(String name) {
		super(name, IHvacObject.class);
	}
}
