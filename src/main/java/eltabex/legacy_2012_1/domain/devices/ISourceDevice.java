package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.signals.ISignalSource;

/**
 * A device with output pins that other devices and controls can connect to.
 */
public interface ISourceDevice extends IDevice, ISignalSource {
}
