/*
 * Base for measuring devices that output one measured quantity as a signal. The device owns a
 * MeasureOutInfo wrapping a private QuantOutPin, plus a logic freeze input. Both refer back to the
 * device, which is why clone and readObject rebuild or rebind them. The quantity drives the
 * dependency snapshot and the replacement tasks. Changing it through setQuantity first pushes the
 * new unit to connected double inputs. QuantOutPin takes its unit type from the owning device's
 * quantity and resolves to the shared Clock pin when deserialized from the clock.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Class that has one output pin
 */
public abstract class AMeasuringDevc extends ASourceDevice implements IDirectDependent, IMeasurer {
    static final long serialVersionUID = 1L;

    /**
     * Typed Object because stored data may hold a bare QuantOutPin instead of a MeasureOutInfo.
     * readObject converts it, and every cast to MeasureOutInfo in this class depends on that
     * conversion having run.
     */
    private Object d_outPin;
    private IQuantity d_measurement;
    /**
     * Logic input for freezing. It is non-null after construction and after readObject.
     */
    private OneLogicInPin d_freezePin;

    private static final Logger LOGGER = Logger.getLogger(AMeasuringDevc.class.getName());

    public AMeasuringDevc(String name, IQuantity measurment) {
        super(name);
        d_measurement = measurment;
        // The pin is created with this device as its source, and the info labels the output with
        // the localized ALARM text.
        d_outPin = createOutInfo(new QuantOutPin(this));
        d_freezePin = new OneLogicInPin(this);
    }

    @Override
    public boolean latches(ILogicOutPin pin) {
        // Latching is decided by the output info alone, so the answer is the same whichever pin is
        // passed.
        return getMsrInfo().latches();
    }

    private MeasureOutInfo createOutInfo(QuantOutPin outPin) {
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        if (d_outPin instanceof QuantOutPin) { // legacy files stored the bare pin
            d_outPin = createOutInfo((QuantOutPin) d_outPin);
        }
        ((MeasureOutInfo) d_outPin).legacySetSource(this);

        if (d_freezePin == null) {
            // Data without a freeze pin gets a fresh one, so getFreezePin does not return null.
            d_freezePin = new OneLogicInPin(this); // for older version
        }
    }

    @Override
    public OneLogicInPin getFreezePin() {
        return d_freezePin;
    }

    @Override
    public Object clone() {
        AMeasuringDevc clone = (AMeasuringDevc) super.clone();
        // The output info and freeze pin are cloned with the new device as owner, so the copy's
        // pins report the copy as their source.
        clone.d_outPin = ((MeasureOutInfo) d_outPin).clone(clone);
        clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof AMeasuringDevc))
            return false;
        AMeasuringDevc devc = (AMeasuringDevc) obj;
        // Measurement, output info and freeze pin must all match, on top of the base comparison.
        return super.equals(devc)
                && d_measurement.equals(devc.d_measurement)
                && d_outPin.equals(devc.d_outPin)
                && d_freezePin.equals(devc.d_freezePin);
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        List<IOutPin> pins = new ArrayList<IOutPin>();
        ((MeasureOutInfo) d_outPin).getPins(pins);
        return pins;
    }

    @Override public int getNumMeasurements() { return 1; }
    public IQuantity getQuantity() { return d_measurement; }
    /**
     * Only one measurement exists, so the index is ignored.
     */
    @Override public IQuantity getQuantity(int index) { return getQuantity(); }
    public void setQuantity(IQuantity m, Unit newUnit) {
        assert (m != null);
        // Passing an equal quantity does nothing, so newUnit is then not applied to any input.
        if (!d_measurement.equals(m)) {
            if (getDomain() != null) {
                // Dependents can only be found inside a domain. A detached device just swaps the
                // quantity.
                DepSnapshot ds = getDomain().getDependencies(this);
                Set<Dependency> deps = ds.getDependents(this);
                for (Dependency dep : deps) {
                    // should really check the connection slave is for
                    if (dep.source instanceof IDoubleInPin) {
                        // Dependents that are double input pins get the new unit before the
                        // quantity changes; other dependents are left alone.
                        IDoubleInPin pin = (IDoubleInPin) dep.source;
                        pin.updateInputUnit(newUnit);
                    }
                }
            }
            d_measurement = m;
            changedEvt();
        }
    }
    public MeasureOutInfo getMsrInfo() { return (MeasureOutInfo) d_outPin; }
    @Override public MeasureOutInfo getMsrInfo(int index) { return getMsrInfo(); }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // A null quantity is logged rather than thrown, so the snapshot simply lacks that link.
        if (d_measurement != null) {
            QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_measurement);
        } else {
            LOGGER.warning("Null quantity found while taking dependency snapshot.");
        }
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Built per call, so the replacer uses the device's current domain.
        final QuantReplacer replacer = new QuantReplacer();

        replacer.removeInvalidReplacements(old, objs, d_measurement);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        final QuantReplacer replacer = new QuantReplacer();

        return replacer.taskReplaceDep(old, replacement, d_measurement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes in a referenced object produce no task here.
        return EmptyTask.INSTANCE;
    }

    private class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            super(AMeasuringDevc.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, final IQuantity newMsr) {
            assert (newMsr != null);
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    // Assigns the outer device's field, then fires changedEvt so listeners see the
                    // new quantity.
                    AMeasuringDevc.this.d_measurement = obj;
                    AMeasuringDevc.this.changedEvt();
                }
            };
        }
    }

    /**
     * Output pin of a measuring device. It holds the device as its source and reports the unit
     * type of the device's current quantity.
     */
    private static class QuantOutPin extends APyroObject implements IDoubleOutPin {
        static final long serialVersionUID = 1L;

        @SkipDep
        private ISignalSource d_source;

        public QuantOutPin(AMeasuringDevc source) {
            d_source = source;
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
           stream.defaultReadObject();
        }

        @Override
        public ISignalSource getAttachedSource() {
            return d_source;
        }

        @Override
        public void setSource(ISignalSource source) {
            assert source instanceof AMeasuringDevc;
            d_source = source;
        }

        @Override public String getName() { return Intl.intl("OUT"); }
        /**
         * The name is fixed to the localized OUT text, so renaming has no effect.
         */
        @Override public void setName(String id) { }
        /**
         * Read at call time, so the unit type follows any later setQuantity or replacement on the
         * owner.
         */
        @Override public int getUnitType() { return ((AMeasuringDevc) d_source).d_measurement.get().unitType; }

        @Override
        public boolean equals(Object obj) {
            // Two pins are equal exactly when their sources are equal, consistent with hashCode
            // below.
            return obj instanceof QuantOutPin
                && getAttachedSource().equals(((QuantOutPin) obj).getAttachedSource());
        }

        /**
         * Creates a duplicate pin attached to the given source.
         * <b>This should only be used by the clone method of the owning source!</b>
         */
        @Override
        public Object clone(ISignalSource newSource) {
            QuantOutPin pin = (QuantOutPin) super.clone();
            assert newSource instanceof AMeasuringDevc;
            // Rebinding to the new source is what lets AMeasuringDevc.clone give the copy its own
            // pin.
            pin.d_source = newSource;
            return pin;
        }

        @Override
        public int hashCode() {
            // Adds a fixed constant to the source's hash, so pins that are equal hash alike.
            return 160596815 + getAttachedSource().hashCode();
        }

        @Override
        public boolean isEquiv(Object obj) { return equals(obj); }

        // Pins of the clock resolve to the shared clock pin
        private Object readResolve() throws ObjectStreamException {
            // A pin whose source is the clock is replaced by Clock.INSTANCE_PIN, so every
            // deserialized reference to the clock output is the same object.
            if (Clock.isClockSignal(this)) {
                return Clock.INSTANCE_PIN;
            } else {
                return this;
            }
        }
    }
}
