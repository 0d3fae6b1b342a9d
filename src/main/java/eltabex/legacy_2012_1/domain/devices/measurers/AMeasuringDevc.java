/*
 * Base class for devices that measure one quantity and expose it as a signal output. The
 * constructor pairs the device with a QuantOutPin wrapped in a MeasureOutInfo labelled with the
 * localized "ALARM" text, and that wrapper supplies the output pins and the latching setting.
 * Changing the quantity updates the units of dependent input pins and fires a change event.
 * Replacing it through the dependency system goes through a QuantReplacer bound to the device's
 * domain. Serialization and cloning both rebind the output wrapper to the right device.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.dependencies.Dependency;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.domain.devices.ASourceDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.signals.IDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public abstract class AMeasuringDevc extends ASourceDevice
    implements IDirectDependent, IMeasurer
{
    static final long serialVersionUID = 1L;

    /**
     * Typed as Object because older serialized data holds a bare QuantOutPin here; after
     * construction or readObject it always holds a MeasureOutInfo.
     */
    private Object d_outPin; // Object to maintain removed version compability
    private IQuantity d_measurement;

    public AMeasuringDevc(String name, IQuantity measurment)
    {
        super(name);
        d_measurement = measurment;
        d_outPin = createOutInfo(new QuantOutPin(this));
    }

    @Override
    public boolean latches(ILogicOutPin pin)
    {
        // Latching is one setting for the whole device, so the pin argument is not consulted.
        return getMsrInfo().latches();
    }

    private MeasureOutInfo createOutInfo(QuantOutPin outPin)
    {
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        // Upgrades a bare QuantOutPin from older data by wrapping it the same way the constructor
        // does, then points the wrapper back at this device.
        if (d_outPin instanceof QuantOutPin)
            { d_outPin = createOutInfo((QuantOutPin)d_outPin); }

        ((MeasureOutInfo)d_outPin).legacySetSource(this);
    }

    @Override
    public Object clone()
    {
        AMeasuringDevc clone = (AMeasuringDevc)super.clone();
        // super.clone copies the field by reference, so without this the clone would share the
        // original's output info and pins.
        clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) { return true; }
        if (!(obj instanceof AMeasuringDevc)) { return false; }

        AMeasuringDevc devc = (AMeasuringDevc)obj;
        return super.equals(devc) &&
            d_measurement.equals(devc.d_measurement) &&
            d_outPin.equals(devc.d_outPin);
    }

    @Override
    public boolean isMixFracOnly()
    {
        // Reads the mixFracOnly flag of the quantity's underlying Quantity value.
        return getQuantity().get().mixFracOnly;
    }

    /**
     * The single numeric output pin; its unit type and equality both come from the device it is
     * attached to.
     */
    private static class QuantOutPin
        extends APyroObject implements IDoubleOutPin
    {
        static final long serialVersionUID = 1L;

        @SkipDep private ISignalSource d_source;

        public QuantOutPin(AMeasuringDevc source)
        {
            d_source = source;
        }

        private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
        {
            stream.defaultReadObject();
        }

        @Override
        public ISignalSource getAttachedSource()
        {
            return d_source;
        }

        @Override
        public void setSource(ISignalSource source)
        {
            // Only a measuring device may be attached, because getUnitType casts the source to
            // AMeasuringDevc.
            assert source instanceof AMeasuringDevc;
            d_source = source;
        }

        @Override
        public String getName()
        {
            return Intl.intl("OUT");
        }

        /**
         * The pin's name is fixed to the localized "OUT", so renaming is ignored.
         */
        @Override
        public void setName(String id)
        {
        }

        @Override
        public int getUnitType()
        {
            return ((AMeasuringDevc)d_source).
                d_measurement.get().unitType;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two pins are equal when their attached sources are equal, which hashCode matches by
            // hashing the same source.
            return obj instanceof QuantOutPin &&
                getAttachedSource().equals(
                ((QuantOutPin)obj).getAttachedSource());
        }

        @Override
        public Object clone(ISignalSource newSource)
        {
            QuantOutPin pin = (QuantOutPin)super.clone();
            assert newSource instanceof AMeasuringDevc;
            // Points the copied pin at the new owner, so a cloned device's pin reports the clone's
            // unit type.
            pin.d_source = newSource;
            return pin;
        }

        @Override
        public int hashCode()
        {
            return 160596815 + getAttachedSource().hashCode();
        }
    }

    @Override
    public List<? extends IOutPin> getOutputPins()
    {
        List<IOutPin> pins = new ArrayList<IOutPin>();
        ((MeasureOutInfo)d_outPin).getPins(pins);
        return pins;
    }

    @Override
    public int getNumMeasurements()
    {
        return 1;
    }

    public IQuantity getQuantity()
    {
        return d_measurement;
    }

    @Override
    public IQuantity getQuantity(int index)
    {
        // Only one measurement exists, so every index gives the same quantity.
        return getQuantity();
    }

    public void setQuantity(IQuantity m, Unit newUnit)
    {
        assert m != null;

        // Setting an equal quantity does nothing and fires no event.
        if (!d_measurement.equals(m))
        {
            // With no domain there are no dependents to update, and only the field and the event
            // change.
            if (getDomain() != null)
            {
                // depending on the new unit, we might
                // have to update pins with our new unit size
                DepSnapshot ds = getDomain().getDependencies(this);
                Set<Dependency> deps = ds.getDependents(this);
                for (Dependency dep : deps)
                {
                    // Each dependent double input pin is told the new unit before the quantity
                    // changes.
                    if (dep.source instanceof IDoubleInPin)
                    {
                        IDoubleInPin pin = (IDoubleInPin)dep.source;
                        pin.updateInputUnit(newUnit);
                    }
                }
            }

            d_measurement = m;
            changedEvt();
        }
    }

    public MeasureOutInfo getMsrInfo()
    {
        return (MeasureOutInfo)d_outPin;
    }

    @Override
    public MeasureOutInfo getMsrInfo(int index) {
        return getMsrInfo();
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        assert d_measurement != null;
        // Records a strong dependency on the measured quantity, so the dependency system can find
        // and replace it.
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG,
            d_measurement);
    }

    @Override
    public <T extends IPyroObject>
    void removeInvalidReplacements(T old, Set<T> objs)
    {
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, d_measurement);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_measurement);
    }

    /**
     * Inner class, so it can write the enclosing device's measurement and uses that device's
     * domain.
     */
    private class QuantReplacer
        extends QuantityReplacer
    {
        public QuantReplacer()
        {
            super(AMeasuringDevc.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
        {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
            {
                @Override
                protected void set(IQuantity obj)
                {
                    // Sets the field directly rather than through setQuantity, so the input-pin
                    // unit update there does not run; the change event still fires.
                    AMeasuringDevc.this.d_measurement = obj;
                    AMeasuringDevc.this.changedEvt();
                }
            };
        }
    }
}
