package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;

/**
 * A device placed at a point on a solid surface.
 */
public interface IAttachedPointDevice extends IDevice {

	/**
	 * The location without its attachment to the surface.
	 */
	public FreePointLoc getLocation();

	/**
	 * The full location, including its attachment to the surface.
	 */
	public AttachedPointLoc getAttachedLocation();

	/**
	 * Takes the attached form; getLocation gives the point without it.
	 */
	public void setLocation(AttachedPointLoc loc);
}
