/*
 * Legacy v42 device container on ADepPyroUniqueMap, whose one override creates a new
 * current-domain DeviceManager as the Composite group for IDevice entries.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.devices;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class DeviceManager extends ADepPyroUniqueMap<IDevice> {
	/**
	 * Unlike most of these classes, this uses a specific value, and it must stay unchanged for
	 * DeviceManager streams written with it to be read back.
	 */
	static final long serialVersionUID = -3790241886979659396L;
	
	@Override
	protected Composite<IDevice> newGroup() {
		return new eltabex.legacy_2012_1.domain.devices.DeviceManager();
	}
}
