package eltabex.domain.signals;

import java.util.List;

import eltabex.domain.IPyroObject;

/**
 * Domain object that exposes its output pins as a list.
 */
public interface ISignalSource extends IPyroObject {

	public List<? extends IOutPin> getOutputPins();

}
