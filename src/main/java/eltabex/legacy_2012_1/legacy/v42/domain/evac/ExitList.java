/*
 * Legacy v42 container for Exit entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain ExitList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class ExitList extends ADepPyroUniqueMap<Exit> {
	
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Exit> newGroup() {
		// Each call returns a distinct new ExitList.
		return new eltabex.legacy_2012_1.domain.evac.ExitList();
	}
	
}
