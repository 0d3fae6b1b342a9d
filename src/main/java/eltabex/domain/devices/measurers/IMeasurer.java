package eltabex.domain.devices.measurers;

import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILatchable;

//FIXME At some point it would be useful for this to disambiguate between measurers which actually
// record output (e.g. history files) and those that only produce signals (e.g. alarms).
/**
 * A device that measures one or more quantities, each with an optional alarm. Its output can be
 * frozen.
 */
public interface IMeasurer extends ISourceDevice, ILatchable, IFreezable {
	/**
	 * Index range accepted by getQuantity and getMsrInfo; implementations return null outside 0 to
	 * count minus one.
	 */
	int getNumMeasurements();
	/**
	 * Gives the quantity of measurement ix. The same index selects its output info in getMsrInfo.
	 */
	IQuantity getQuantity(int ix);
	/**
	 * Gives the enabled flag, value pin and alarm settings of measurement ix.
	 */
	MeasureOutInfo getMsrInfo(int ix);
}
