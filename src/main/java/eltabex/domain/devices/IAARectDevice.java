package eltabex.domain.devices;

import thunderheadeng.geometry.objs.AARectangle;

/**
 * A device that covers an axis-aligned rectangle.
 */
public interface IAARectDevice extends IDevice {

	/**
	 * The axis-aligned rectangle covered by the device.
	 */
	public AARectangle getRect();
}
