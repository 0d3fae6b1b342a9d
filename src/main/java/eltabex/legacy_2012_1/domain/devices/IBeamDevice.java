package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

/**
 * A device that measures along a line segment (a beam).
 */
public interface IBeamDevice extends IDevice {

	/**
	 * The segment, with units, along which the device measures.
	 */
	public UnitLineSeg3D getBeam();
}
