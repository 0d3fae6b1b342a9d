package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A measurement set is an object that contains a bunch of measurements about
 * the state of the simulation's evaluation.
 */
public abstract class AMeasurementSet extends APyroObject implements IDirectDependent {

    static final long serialVersionUID = 1L;

    /**
     * The set of measurements stored in this object, in insertion order.
     */
    private Set<IQuantity> d_measurements = new LinkedHashSet<IQuantity>();
    /**
     * Non-null once the constructor or readObject finishes, unless null is passed to
     * setVelocitySign.
     */
    private VelocitySign d_velocitySign;

    /**
     * Duplicate measurements collapse into one entry; the first occurrence fixes its place in the
     * order.
     */
    public AMeasurementSet(IQuantity... measurements) {
        setQuantities(measurements);
        // Set after setQuantities, which already fires changedEvt while the sign is still null.
        d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
    }

    public VelocitySign getVelocitySign() {
        return d_velocitySign;
    }

    public void setVelocitySign(VelocitySign sign) {
        d_velocitySign = sign;
        changedEvt();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The default fields are read first so the null check below sees the stored value.
        in.defaultReadObject();
        // Old streams may have no sign stored; this uses the same default as the constructor.
        if (d_velocitySign == null)
            d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
    }

    /**
     * The output type flag that all measurements in this set must support.
     */
    public abstract long getOutputType();

    /**
     * Sets of the same class are equal when they hold the same measurements.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // An exact class match keeps a Plot3d and a Boundaries with the same quantities unequal.
        if (o == null || o.getClass() != getClass())
            return false;
        // Set equality ignores order, so the same quantities added in a different order still
        // count as equal.
        return ((AMeasurementSet) o).d_measurements.equals(d_measurements);
    }

    @Override
    public boolean isEquiv(Object other) {
        // Equivalence is the same test as equals: same class and same measurements.
        return equals(other);
    }

    @Override
    public Object clone() {
        final AMeasurementSet clone = (AMeasurementSet) super.clone();
        // The clone gets its own set, so setQuantities on one does not alter the other.
        clone.d_measurements = new LinkedHashSet<IQuantity>(d_measurements);
        return clone;
    }

    public void setQuantities(IQuantity... measurements) {
        // The varargs array is wrapped as a list and then copied into the set, so later changes to
        // the array do not reach it.
        setQuantities(Arrays.asList(measurements));
    }

    public void setQuantities(Collection<? extends IQuantity> measurements) {
        // Clearing first makes this a replacement, not an append; an empty argument leaves the set
        // empty, and isEnabled then returns false.
        d_measurements.clear();
        d_measurements.addAll(measurements);
        // Fires once for the whole replacement, not once per measurement.
        changedEvt();
    }

    /**
     * Get an unmodifiable view of the measurements.
     */
    public Set<IQuantity> getQuantities() {
        // Callers see later changes through this view but cannot modify it; changes go through
        // setQuantities.
        return Collections.unmodifiableSet(d_measurements);
    }

    @Override
    public boolean isEnabled() {
        // A set with no measurements is reported as disabled.
        return !d_measurements.isEmpty();
    }

    // IDirectDependent
    // ----------------

    /**
     * WEAK links: deleting a referenced object removes the measurement instead of blocking the
     * delete.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_measurements);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A new replacer is made for each call, so it takes the domain this set has at that
        // moment.
        new QuantReplacer().removeInvalidReplacements(old, objs, d_measurements);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        return new QuantReplacer().taskReplaceDep(old, replacement, d_measurements);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes inside a dependency never alter the stored measurements, so there is nothing to
        // update.
        return EmptyTask.INSTANCE;
    }

    /**
     * An inner class, so replacements act directly on this set's own d_measurements and output
     * type.
     */
    private class QuantReplacer extends QuantityReplacer {

        public QuantReplacer() {
            super(AMeasurementSet.this.getDomain());
        }

        @Override
        protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
            // A replacement is accepted only if it can output this set's output type.
            return QuantityUtil.canOutputAll(repl.get(), getOutputType());
        }

        @Override
        protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
            return new AUndoableTask() {

                // Records whether the new measurement was actually added, so undo does not remove
                // an entry that was already present.
                boolean d_added;

                @Override
                public void undo() {
                    if (d_added)
                        d_measurements.remove(newMsr);
                    // Adding oldMsr back puts it at the end of the insertion order, not at its
                    // former position.
                    d_measurements.add(oldMsr);
                    changedEvt();
                }

                @Override
                public void run() {
                    // Removing first lets newMsr enter even when it equals oldMsr; either way it
                    // lands at the end of the order.
                    d_measurements.remove(oldMsr);
                    // A null replacement simply drops the old measurement.
                    if (newMsr != null)
                        d_added = d_measurements.add(newMsr);
                    // Fires even when only a removal happened, so observers see the dropped
                    // measurement.
                    changedEvt();
                }
            };
        }
    }
}
