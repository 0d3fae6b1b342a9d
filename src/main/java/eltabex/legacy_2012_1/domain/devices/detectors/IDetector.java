/*
 * A source device that exposes an integer of trip flags for reading and replacing.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.devices.ISourceDevice;

public interface IDetector extends ISourceDevice {

    public int getTripFlags();
    public void setTripFlags(int tf);

}
