/*
 * Legacy v42 container for Evac entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain EvacList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class EvacList extends ADepPyroUniqueMap<Evac> {
	
	/**
	 * Must stay unchanged for EvacList streams written with it to deserialize.
	 */
	static final long serialVersionUID = -7807143386192800391L;
	
	@Override
	protected Composite<Evac> newGroup() {
		return new eltabex.legacy_2012_1.domain.evac.EvacList();
	}
	
}
