/*
 * Legacy v42 container for Entr entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain EntrList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class EntrList extends ADepPyroUniqueMap<Entr> {
	
	/**
	 * Must stay unchanged for EntrList streams written with it to deserialize.
	 */
	static final long serialVersionUID = -7205591569347058171L;
	
	@Override
	protected Composite<Entr> newGroup() {
		return new eltabex.legacy_2012_1.domain.evac.EntrList();
	}
	
}
