/*
 * Legacy v42 container for Evho entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain EvhoList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class EvhoList extends ADepPyroUniqueMap<Evho> {
	
	/**
	 * Must stay unchanged for EvhoList streams written with it to deserialize.
	 */
	static final long serialVersionUID = -5227181148364752196L;

	@Override
	protected Composite<Evho> newGroup() {
		return new eltabex.legacy_2012_1.domain.evac.EvhoList();
	}
}
