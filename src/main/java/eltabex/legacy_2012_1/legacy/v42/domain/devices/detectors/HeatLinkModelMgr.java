/*
 * Legacy v42 heat link model container, declared Serializable on top of ADepPyroUniqueMap; its
 * override creates a new current-domain HeatLinkModelMgr as the Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class HeatLinkModelMgr extends ADepPyroUniqueMap<HeatLinkModel> implements Serializable {
	static final long serialVersionUID = 1L;
	@Override
	protected Composite<HeatLinkModel> newGroup() {
		// The group is typed as Composite of HeatLinkModel, matching this class's element type
		// parameter.
		return new eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr();
	}
}
