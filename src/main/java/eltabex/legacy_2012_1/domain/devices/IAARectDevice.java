package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;

/**
 * A device that covers an axis-aligned rectangle.
 */
public interface IAARectDevice extends IDevice {

	/**
	 * The rectangle that the device covers.
	 */
	public AARectangle getRect();
}
