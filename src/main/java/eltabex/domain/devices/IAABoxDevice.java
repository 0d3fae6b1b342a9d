package eltabex.domain.devices;

import thunderheadeng.units.UnitAABox;

/**
 * A device that covers an axis-aligned box.
 */
public interface IAABoxDevice extends IDevice {

	/**
	 * The box covered by the device, with units.
	 */
	public UnitAABox getBox();
}
