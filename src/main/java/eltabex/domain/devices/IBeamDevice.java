package eltabex.domain.devices;

import thunderheadeng.units.UnitLineSeg3D;

/**
 * A device that measures along a line segment (a beam).
 */
public interface IBeamDevice extends IDevice {

	/**
	 * The segment along which the device measures.
	 */
	public UnitLineSeg3D getBeam();
}
