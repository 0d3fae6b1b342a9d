package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ISourceDevice;

/**
 * A device that sprays particles as described by its spray model.
 */
public interface ISprayer extends ISourceDevice {

	public SprayModel getSprayModel();

	/**
	 * Replaces the model that describes what this device sprays.
	 */
	public void setSprayModel(SprayModel desc);
}
