/*
 * Holds an ordered, duplicate-free set of measured quantities plus a velocity sign, and keeps that
 * set in step with the rest of the domain. setQuantities replaces the whole set, and every change
 * raises changedEvt. When a referenced object is replaced or deleted, the dependency methods
 * delegate to an inner QuantityReplacer. That replacer produces undoable tasks that edit
 * d_measurements directly. Subclasses fix which output type every quantity in the set must
 * support.
 */
package eltabex.legacy_2012_1.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * A measurement set is an object that contains a bunch of measurements about
 * the state of the simulation's evaluation.
 *
 */
public abstract class AMeasurementSet extends APyroObject implements IDirectDependent {

    static final long serialVersionUID = 1L;

    /**
     * The set of measurements stored in this object.
     */
    private final Set<IQuantity> d_measurements = new LinkedHashSet<IQuantity>();
    /**
     * ALWAYS_POSITIVE is the default both for new sets and for streams that lack this field.
     */
    private VelocitySign d_velocitySign;

    /**
     * setQuantities fires changedEvt before the velocity sign is assigned, so listeners may see it
     * still null.
     */
    public AMeasurementSet(IQuantity... measurements) {
        setQuantities(measurements);
        d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
    }

    public VelocitySign getVelocitySign() {
        return d_velocitySign;
    }

    public void setVelocitySign(VelocitySign sign) {
        d_velocitySign = sign;
        changedEvt();
    }

    private void readObject(ObjectInputStream in) throws IOException , ClassNotFoundException {
        in.defaultReadObject();
        // Streams written before this field existed leave it null, so it is given the same default
        // the constructor uses.
        if (d_velocitySign == null)
            d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
    }

    /**
     * The output type that all measurements in this set must support.
     */
    public abstract int getOutputType();

    @Override
    public boolean equals(Object o) {
        // The exact class must match, so two different subclasses are never equal; the velocity
        // sign is not compared.
        if (o == null || o.getClass() != getClass())
            return false;
        AMeasurementSet other = (AMeasurementSet) o;
        return other.d_measurements.equals(d_measurements);
    }

    /**
     * Initialize measurements
     */
    public void setQuantities(IQuantity... measurements) {
        setQuantities(Arrays.asList(measurements));
    }

    public void setQuantities(Collection<IQuantity> measurements) {
        // The final set is cleared and refilled rather than swapped, so duplicates in the input
        // collapse to their first occurrence.
        d_measurements.clear();
        d_measurements.addAll(measurements);
        changedEvt();
    }

    /**
     * Get an unmodifiable view of the measurements.
     */
    public Set<IQuantity> getQuantities() {
        // The view is live: later calls to setQuantities or replacement tasks show through it.
        return Collections.unmodifiableSet(d_measurements);
    }

    @Override
    public boolean isEnabled() {
        // A set with no measurements, for example after every measured object was deleted, reports
        // itself disabled.
        return !d_measurements.isEmpty();
    }

    /**
     * Remove measurements for deleted objects.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        // The quantities are linked as WEAK dependencies.
        QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_measurements);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, d_measurements);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_measurements);
    }

    /**
     * Inner class, so the tasks it builds act on this set's d_measurements and changedEvt.
     */
    private class QuantReplacer extends QuantityReplacer {

        public QuantReplacer() {
            super(AMeasurementSet.this.getDomain());
        }

        @Override
        protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
            // A replacement is allowed only if every output it needs can be produced for this
            // set's output type.
            return QuantityUtil.canOutputAll(repl.get(), getOutputType());
        }

        @Override
        protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
            return new AUndoableTask() {

                // False when newMsr was already in the set, since add then returns false.
                boolean d_added;

                @Override
                public void undo() {
                    // Removing newMsr only when run inserted it keeps a measurement that was there
                    // before the replacement; oldMsr is re-added at the end of the iteration
                    // order.
                    if (d_added)
                        d_measurements.remove(newMsr);
                    d_measurements.add(oldMsr);
                    changedEvt();
                }

                @Override
                public void run() {
                    d_measurements.remove(oldMsr);
                    // A null replacement just deletes the old measurement.
                    if (newMsr != null)
                        d_added = d_measurements.add(newMsr);
                    changedEvt();
                }

            };
        }

    }

    /**
     * Check if any quantity must be defined in terms of mixture fraction.
     */
    @Override
    public boolean isMixFracOnly() {
        // One quantity flagged mixFracOnly is enough to make the whole set mixture-fraction-only.
        for (IQuantity m : d_measurements)
            if (m.get().mixFracOnly)
                return true;

        return false;
    }

}
