/*
 * Domain object that receives signals through a single input pin.
 */
package eltabex.domain.signals;

import eltabex.domain.IPyroObject;

public interface ISignalSink extends IPyroObject  {

	public IInPin getInputPin();
}
