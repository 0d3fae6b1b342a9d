package eltabex.legacy_2012_1.domain.devices;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

/**
 * Named container of the model's devices; it may hold nested device groups.
 */
public class DeviceManager extends Composite<IDevice> implements Serializable {
	static final long serialVersionUID = 1L;

	public DeviceManager() {
		// The default name is the localized "Devices".
		this(Intl.intl("Devices"));
	}

	public DeviceManager(String name) {
		// Passes IDevice as the element type of the composite.
		super(name, IDevice.class);
	}
}
