/*
 * Legacy v42 container for Door entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain DoorList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class DoorList extends ADepPyroUniqueMap<Door> {
	
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Door> newGroup() {
		// Each call returns a distinct new DoorList.
		return new eltabex.legacy_2012_1.domain.evac.DoorList();
	}
	
}
