package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Raw SmokeView three-dimensional isosurface.
 *
 */
public class Isosurface extends APyroObject implements IDirectDependent {
    private static final long serialVersionUID = 1L;

    private IQuantity d_measurement;
    private List<UnitDouble> d_contours;
    private VelocitySign d_velocitySign;

    /**
     * Constructs a new <code>Isosurface</code>.
     * 
     * @param msr
     *      measurement that isosurface follows
     * @param values
     *      levels of isosurface
     */
    public Isosurface(IQuantity msr, UnitDouble... values) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so the contours list rejects
        // add and remove; changes go through setContours.
        this(msr, Arrays.asList(values));
    }

    /**
     * Constructs a new <code>Isosurface</code>.
     * 
     * @param msr
     *      measurement that isosurface follows
     * @param values
     *      levels of isosurface
     */
    public Isosurface(IQuantity msr, List<UnitDouble> values) {
        d_measurement = msr;
        // The list is kept as given, not copied, so later edits by the caller show up here without
        // firing a change event.
        d_contours = values;
        // New isosurfaces start as ALWAYS_POSITIVE, the same default readObject applies when an
        // older stream has no sign.
        d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
    }

    /**
     * Changes the measurement used for the isosurface.
     * 
     * @param msr
     *      the new measurement used for the isosurface
     */
    public void setQuantity(IQuantity msr) {
        d_measurement = msr;
        // Fires after the field is assigned so listeners see the new measurement.
        changedEvt();
    }

    /**
     * Returns the measurement used for the isosurface.
     * 
     * @return measurement used for the isosurface
     */
    public IQuantity getQuantity() {
        return d_measurement;
    }

    /**
     * Changes the contour levels used for the isosurface.
     * 
     * @param values
     *      the contours for the isosurface
     */
    public void setContours(List<UnitDouble> values) {
        d_contours = values;
        changedEvt();
    }

    /**
     * Returns the contour levels used for the isosurface.
     * 
     * @return contour levels used for the isosurface.
     */
    public List<UnitDouble> getContours() {
        return d_contours;
    }

    /**
     * Returns the sign of the velocity component used for rendering this ISO.
     * 
     * @return the sign of the velocity component used for rendering this ISO
     */
    public VelocitySign getVelocitySign() {
        return d_velocitySign;
    }

    /**
     * Changes the sign of the velocity component used for rendering this ISO.
     * 
     * @param vs
     *      the new sign of the velocity component used for rendering this ISO
     */
    public void setVelocitySign(VelocitySign vs) {
        d_velocitySign = vs;
        changedEvt();
    }

    /**
     * Returns true if the provided object is equal to this.
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Isosurface rec) {
            // equals and isEquiv use the same test. A null measurement or contour list throws
            // here, while the velocity sign goes through theUtil.equal.
            return d_measurement.equals(rec.d_measurement) && d_contours.equals(rec.d_contours)
                    && theUtil.equal(d_velocitySign, rec.d_velocitySign);
        } else {
            return false;
        }
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     * 
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Objects.hash(d_measurement, d_contours, d_velocitySign);
    }

    /**
     * Returns true if the provided object is equivalent to this.
     * 
     * @see IPyroObject#isEquiv(Object)
     */
    @Override
    public boolean isEquiv(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Isosurface rec) {
            return d_measurement.equals(rec.d_measurement) && d_contours.equals(rec.d_contours)
                    && theUtil.equal(d_velocitySign, rec.d_velocitySign);
        } else {
            return false;
        }
    }

    /**
     * Override method for readObject to provide defaults for old versions.
     * 
     * @param in
     *      input stream to read from
     * 
     * @throws IOException
     *      if IO error occurs
     * @throws ClassNotFoundException
     *      if class is not found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject must run first; a stream written before d_velocitySign existed leaves
        // it null, and it is then set to the constructor's default.
        in.defaultReadObject();
        if (d_velocitySign == null) {
            d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
        }
    }

    /**
     * @see IDirectDependent#takeDepSnapshot(DepList)
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        // The measurement is a strong dependency of this isosurface.
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
    }

    /**
     * @see IDirectDependent#removeInvalidReplacements(IPyroObject, Set)
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A fresh replacer is built per call because it needs the current domain of the enclosing
        // object.
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, getQuantity());
    }

    /**
     * @see IDirectDependent#taskReplaceDep(IPyroObject, IPyroObject)
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, getQuantity());
    }

    /**
     * @see IDirectDependent#taskUpdateDep(IPyroObject, Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes to a dependency need no update here, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }

    //
    // QuantReplacer
    //
    /**
     * Quantity replacer.
     * 
     */
    private class QuantReplacer extends QuantityReplacer {

        /**
         * Constructs instance of {@link QuantReplacer}.
         */
        public QuantReplacer() {
            super(Isosurface.this.getDomain());
        }

        /**
         * @see QuantityReplacer#canReplaceQuant
         */
        @Override
        protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
            // A replacement needs the same unit type as the old quantity and must pass
            // canOutputAll with the 32L flag set.
            return old.get().unitType == repl.get().unitType &&
                    QuantityUtil.canOutputAll(repl.get(), QuantityOutput.ISOSURFACE);
        }

        /**
         * @see QuantityReplacer#taskReplaceQuant
         */
        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            // The replacement task always sets a non-null quantity.
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity> (oldMsr, newMsr) {

                @Override
                protected void set(IQuantity obj) {
                    // Uses setQuantity rather than the field so the change event fires.
                    Isosurface.this.setQuantity(obj);
                }
            };
        }
    }


}
