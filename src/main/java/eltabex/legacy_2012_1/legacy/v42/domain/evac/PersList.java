/*
 * Legacy v42 container for Pers entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain PersList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class PersList extends ADepPyroUniqueMap<Pers> {
	
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Pers> newGroup() {
		// Each call returns a distinct new PersList.
		return new eltabex.legacy_2012_1.domain.evac.PersList();
	}
	
}
