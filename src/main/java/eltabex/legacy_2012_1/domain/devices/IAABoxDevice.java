package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;

/**
 * A device that covers an axis-aligned box.
 */
public interface IAABoxDevice extends IDevice {

	/**
	 * The box, with its units, that the device covers.
	 */
	public UnitAABox getBox();
}
