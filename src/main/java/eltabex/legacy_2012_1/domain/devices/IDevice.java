package eltabex.legacy_2012_1.domain.devices;

import javax.swing.Icon;

import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;

/**
 * A named device of the model. Devices are shown in the 3D view, saved with the model and written
 * to FDS (usually as DEVC records).
 */
public interface IDevice extends INamed, IPyroGeomSrc {

	/**
	 * The icon of this device in the tree view.
	 */
	public Icon getIcon();
}
