package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.domain.devices.ISourceDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.signals.ILatchable;

//FIXME At some point it would be useful for this to disambiguate between measurers which actually
// record output (e.g. history files) and those that only produce signals (e.g. alarms).
public interface IMeasurer extends ISourceDevice, ILatchable {
    /**
     * Index range accepted by getQuantity and getMsrInfo; implementations return null outside 0 to
     * count minus one.
     */
    int getNumMeasurements();
    IQuantity getQuantity(int ix);
    MeasureOutInfo getMsrInfo(int ix);
}
