package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;

/**
 * A device placed at a freely oriented point.
 */
public interface IFreePointDevice extends IDevice {

	public FreePointLoc getLocation();

	/**
	 * Sets the point and orientation at which the device is placed.
	 */
	public void setLocation(FreePointLoc loc);
}
