package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSource;

/**
 * A device with output pins that other devices and controls can connect to.
 */
public interface ISourceDevice extends IDevice, ISignalSource {
}
