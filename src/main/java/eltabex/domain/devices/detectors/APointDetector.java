/*
 * Base for point detectors: it holds an alarm output pin, a quantity output pin whose unit comes
 * from the subclass's getQuantity, a freeze input pin, and integer trip flags that decide
 * latching. The pins are built in the constructor, rebuilt on deserialization when absent, and
 * given the new owner on clone.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;

public abstract class APointDetector extends APointSrcDevc
                                     implements IDetector, Serializable, ILatchable
{
    static final long serialVersionUID = 1L;

    private LogicOutPin d_alarmPin = new LogicOutPin(this, Intl.intl("ALARM"));
    /**
     * Starts at 1 for new detectors; readObject sets it to 0 for streams reporting a version below
     * 29.
     */
    private int d_tripFlags = 1;
    private IDoubleOutPin d_quantPin;
    private OneLogicInPin d_freezePin;

    public APointDetector(String name, FreePointLoc loc)
    {
        super(name, loc);
        // createQuantPin calls the abstract getQuantity before the subclass constructor body runs,
        // so overrides must not read subclass fields.
        d_quantPin = createQuantPin();
        d_freezePin = createFreezePin();
    }

    protected abstract IQuantity getQuantity();

    protected IDoubleOutPin createQuantPin()
    {
        return new DoubleOutPin(this, Intl.intl("QUANTITY"), getQuantity().get().unitType);
    }

    protected OneLogicInPin createFreezePin()
    {
        return new OneLogicInPin(this);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Stored fields are restored first, so the version check and null checks below see the
        // saved values.
        stream.defaultReadObject();

        if (stream instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream)stream).getVersion() < 29)
        {
            d_tripFlags = 0;
        }

        // This class now has output pins
        // Older saved versions may not have them, so create them
        if (d_quantPin == null)
            d_quantPin = createQuantPin();

        if (d_freezePin == null)
            d_freezePin = createFreezePin();
    }

    @Override public Object clone()
    {
        APointDetector clone = (APointDetector)super.clone();
        // Each pin is cloned with the new detector as owner, so the copy's pins refer to the copy
        // rather than to this detector.
        clone.d_alarmPin = (LogicOutPin)d_alarmPin.clone(clone);
        clone.d_quantPin = (IDoubleOutPin)d_quantPin.clone(clone);
        clone.d_freezePin = (OneLogicInPin)d_freezePin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj)
    {
        // Equality covers superclass state, trip flags and the freeze pin; the alarm and quantity
        // pins are not compared.
        return obj == this ||
               (obj instanceof APointDetector &&
                super.equals(obj) &&
                ((APointDetector)obj).d_tripFlags == d_tripFlags &&
                ((APointDetector)obj).d_freezePin.equals(d_freezePin));
    }

    public boolean latches(ILogicOutPin pin)
    {
        // The pin argument is ignored: every output of this detector latches, or not, as the trip
        // flags decide.
        return TripFlags.latch(d_tripFlags);
    }

    public ILogicOutPin getAlarmPin() { return d_alarmPin; }

    public IDoubleOutPin getQuantityPin() { return d_quantPin; }

    public OneLogicInPin getFreezePin()
    {
        return d_freezePin;
    }

    public void setTripFlags(int tf)
    {
        d_tripFlags = tf;
        changedEvt();
    }

    public int getTripFlags() { return d_tripFlags; }
}
