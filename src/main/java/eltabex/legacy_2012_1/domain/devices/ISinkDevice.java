package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.signals.ISignalSink;

/**
 * A device with an input pin that is fed by other devices or controls.
 */
public interface ISinkDevice extends IDevice, ISignalSink {
}
