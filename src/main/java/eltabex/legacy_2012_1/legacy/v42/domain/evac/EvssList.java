/*
 * Legacy v42 container for Evss entries on ADepPyroUniqueMap; its one override creates a new
 * current-domain EvssList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class EvssList extends ADepPyroUniqueMap<Evss> {

	/**
	 * Must stay unchanged for EvssList streams written with it to deserialize.
	 */
	static final long serialVersionUID = -3700972255606501817L;
	
	@Override
	protected Composite<Evss> newGroup() {
		return new eltabex.legacy_2012_1.domain.evac.EvssList();
	}
}
