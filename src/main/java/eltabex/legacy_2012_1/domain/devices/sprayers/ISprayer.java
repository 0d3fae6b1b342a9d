package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.devices.IDevice;

/**
 * A device that sprays particles as described by its spray model.
 */
public interface ISprayer extends IDevice {

	public SprayModel getSprayModel();

	/**
	 * Replaces the spray model this device sprays with.
	 */
	public void setSprayModel(SprayModel desc);
}
