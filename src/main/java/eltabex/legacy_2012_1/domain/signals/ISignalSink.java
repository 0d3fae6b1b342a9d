package eltabex.legacy_2012_1.domain.signals;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Every sink has exactly one input pin, which may hold several connections.
 */
public interface ISignalSink extends IPyroObject {

    /** All signal sinks must be able to return one IInPin.
     * 
     * @return The IInPin through which the component accepts data.
     */
    public IInPin getInputPin();
}
