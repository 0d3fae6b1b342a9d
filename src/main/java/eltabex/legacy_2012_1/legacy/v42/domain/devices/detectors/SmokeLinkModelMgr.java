/*
 * Legacy v42 smoke link model container, declared Serializable on top of ADepPyroUniqueMap; its
 * override creates a new current-domain SmokeLinkModelMgr as the Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class SmokeLinkModelMgr extends ADepPyroUniqueMap<SmokeLinkModel> implements Serializable {
	static final long serialVersionUID = 1L;
	@Override
	protected Composite<SmokeLinkModel> newGroup() {
		// The group is typed as Composite of SmokeLinkModel, matching this class's element type
		// parameter.
		return new eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr();
	}
}
