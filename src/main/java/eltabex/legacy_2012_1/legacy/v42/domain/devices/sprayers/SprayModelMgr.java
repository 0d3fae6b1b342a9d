/*
 * Legacy v42 spray model container on ADepPyroUniqueMap that also carries a delay value; its
 * override creates a new current-domain SprayModelMgr as the Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class SprayModelMgr extends ADepPyroUniqueMap<SprayModel> {
	static final long serialVersionUID = 1L;
	
	/** Pause before turning on/off sprayers. */
	private UnitDouble d_delay;
	
	/**
	 * The delay field is not passed into the new group here; only an instance made by the
	 * no-argument constructor is returned.
	 */
	@Override
	protected Composite<SprayModel> newGroup() {
		return new eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr();
	}
}
