/*
 * Contract for detectors: trip flags plus alarm and quantity output pins, with source-device and
 * freezable behaviour inherited.
 */
package eltabex.domain.devices.detectors;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;

public interface IDetector extends ISourceDevice, IFreezable
{
    public int getTripFlags();
    
    public void setTripFlags(int tf);

    public ILogicOutPin getAlarmPin();

    public IDoubleOutPin getQuantityPin();

    default public List<? extends IOutPin> getOutputPins()
    {
        // The alarm pin comes first, then the quantity pin; the returned list is fixed-size.
        return Arrays.asList(getAlarmPin(), getQuantityPin());
    }
}
