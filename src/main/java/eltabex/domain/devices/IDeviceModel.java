package eltabex.domain.devices;

import java.util.Collection;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;

/**
 * A named set of device properties shared by devices (heat, smoke and sprinkler links, spray
 * models). A model is written to FDS as a PROP record.
 */
public interface IDeviceModel extends INamed, ICustomFDSPropsContainer {

	@Override
	public default void getCustomFDSTypes(Collection<String> types) {
		// Devices default to DEVC; a model's custom props belong to its PROP record instead.
		types.add("PROP");
	}
}
