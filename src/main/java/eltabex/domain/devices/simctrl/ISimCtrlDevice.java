package eltabex.domain.devices.simctrl;

import eltabex.domain.devices.ISinkDevice;

/**
 * A device that acts on the running simulation when its input signal turns on. It is written to
 * FDS as a CTRL record whose INPUT_ID is the input's source.
 */
public interface ISimCtrlDevice extends ISinkDevice {
}
