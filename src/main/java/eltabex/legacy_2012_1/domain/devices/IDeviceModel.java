package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.INamed;

/**
 * A named set of device properties shared by devices (heat, smoke and sprinkler links, spray
 * models). A model is written to FDS as a PROP record.
 */
public interface IDeviceModel extends INamed {
}
