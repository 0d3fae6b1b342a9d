package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/**
 * A device placed at a freely oriented point.
 */
public interface IFreePointDevice extends IDevice {

	public FreePointLoc getLocation();

	/**
	 * The location is set directly as a free point, with no surface attachment.
	 */
	public void setLocation(FreePointLoc loc);
}
