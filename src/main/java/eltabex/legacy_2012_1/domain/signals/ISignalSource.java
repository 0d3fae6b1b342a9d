package eltabex.legacy_2012_1.domain.signals;

import java.util.List;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Pins are looked up by name in this list, so names should be unique within a source.
 */
public interface ISignalSource extends IPyroObject {

	/** All signal sources must return ALL IOutPins.
	 * 
	 * @return The list of OutPins.
	 */
	public List<? extends IOutPin> getOutputPins();
}
