package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSink;

/**
 * A device with an input pin that is fed by other devices or controls.
 */
public interface ISinkDevice extends IDevice, ISignalSink {
}
