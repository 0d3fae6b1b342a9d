package eltabex.domain.bridge;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Holds the bridge objects of the model (leaks, duct losses ...).
 */
public class BridgeList extends Composite<IBridgeObj> {
	static final long serialVersionUID = 1;

	public BridgeList() {
		this(Intl.intl("Bridges"));
	}

	public BridgeList(String name) {
		// The child type handed to Composite is IBridgeObj, matching the generic type.
		super(name, IBridgeObj.class);
	}
}
