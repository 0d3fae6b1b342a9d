/*
 * Legacy v42 container for Corr entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain CorrList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class CorrList extends ADepPyroUniqueMap<Corr> {
	static final long serialVersionUID = 1L;
	@Override
	protected Composite<Corr> newGroup() {
		// Each call returns a distinct new CorrList.
		return new eltabex.legacy_2012_1.domain.evac.CorrList();
	}
}
