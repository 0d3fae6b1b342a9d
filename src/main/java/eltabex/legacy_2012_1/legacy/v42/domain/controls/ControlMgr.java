/*
 * Legacy v42 control container on ADepPyroUniqueMap, whose override creates a new current-domain
 * ControlMgr as the Composite group holding ControlBridge entries.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.controls;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class ControlMgr extends ADepPyroUniqueMap<ControlBridge> {
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<ControlBridge> newGroup() {
		// The element type is ControlBridge, so the returned group holds ControlBridge entries.
		return new eltabex.legacy_2012_1.domain.controls.ControlMgr();
	}
}
