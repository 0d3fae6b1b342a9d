package eltabex.domain.devices;

import javax.swing.Icon;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A named device of the model. Devices are shown in the 3D view, saved with the model and written
 * to FDS (usually as DEVC records).
 */
public interface IDevice extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer {

	/**
	 * Icons for the tree view: the device icon and an overlay, which may be null.
	 */
	public Icon[] getIcons();
}
