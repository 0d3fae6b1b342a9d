package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Raw FDS profile record.
 * 
 */
@SuppressWarnings("serial")
public class ProfRec extends NamedPyroObject implements Serializable, Cloneable, IDirectDependent {
    static final long serialVersionUID = 1L;

    /** Orientations along the coordinate axes */
    static public final int IOR_X = 1;
    static public final int IOR_X_NEG = -1;
    static public final int IOR_Y = 2;
    static public final int IOR_Y_NEG = -2;
    static public final int IOR_Z = 3;
    static public final int IOR_Z_NEG = -3;

    private int d_ior;
    private IQuantity d_q;
    private UnitPoint3D d_pt;

    public ProfRec(String id, int ior, IQuantity q, UnitPoint3D pt) {
        super(id);
        d_ior = ior;
        d_q = q;
        d_pt = pt;
    }

    public ProfRec(ProfRec rec) {
        // Only the name is copied into a new object; the quantity and point are shared by
        // reference.
        super(rec.getName());
        d_ior = rec.d_ior;
        d_q = rec.d_q;
        d_pt = rec.d_pt;
    }

    // Clonable implementation

    @Override
    public Object clone() {
        return new ProfRec(this);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ProfRec other)) {
            return false;
        } else {
            // super.equals gets the same obj, so the named-object check runs on the same argument.
            return super.equals(obj) && d_ior == other.d_ior && d_q.equals(other.d_q) &&
                    d_pt.equals(other.d_pt);
        }
    }

    /**
     * This method returns the orientation of the record.
     * Valid result is one of: IOR_X, IOR_X_NEG,
     *                         IOR_Y, IOR_Y_NEG,
     *                         IOR_Z, IOR_Z_NEG
     */
    public int getIOR() {
        return d_ior;
    }

    /**
     * This method returns the quantity of record.
     */
    public IQuantity getQuantity() {
        return d_q;
    }

    /**
     * This method returns crossing point of record in all three dimensions.
     */
    public UnitPoint3D getPoint() {
        return d_pt;
    }

    /**
     * This method sets the orientation of the record.
     * Valid result is one of: IOR_X, IOR_X_NEG,
     *                         IOR_Y, IOR_Y_NEG,
     *                         IOR_Z, IOR_Z_NEG
     * @param ior new orientation
     */
    public void setIOR(int ior) {
        // Setters return early on no change so no needless change event fires.
        if (d_ior == ior) {
            return;
        }
        d_ior = ior;
        changedEvt();
    }

    /**
     * This method sets the quantity of record.
     * 
     * @param q new quantity
     */
    public void setQuantity(IQuantity q) {
        // A null current quantity throws here.
        if (d_q.equals(q)) {
            return;
        }
        d_q = q;
        changedEvt();
    }

    /**
     * This method sets the crossing point of record.
     * @param pt point at the record crossing (in all three dimentions)
     */
    public void setPoint(UnitPoint3D pt) {
        Unit u = d_pt.getUnit();
        // Both points are compared in the current point's unit, so the same position in other
        // units counts as unchanged and is not stored.
        if (d_pt.getValue(u).equals(pt.getValue(u))) {
            return;
        }
        d_pt = pt;
        changedEvt();
    }


    /**
     * @see IDirectDependent#takeDepSnapshot(DepList)
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
    }

    /**
     * @see IDirectDependent#removeInvalidReplacements(IPyroObject, Set)
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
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
            // Unlike Isosurface, the base class checks decide which quantities may replace this
            // one.
            super(ProfRec.this.getDomain());
        }

        /**
         * @see QuantityReplacer#taskReplaceQuant
         */
        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity> (oldMsr, newMsr) {

                @Override
                protected void set(IQuantity obj) {
                    // Goes through setQuantity, so replacing with an equal quantity fires no
                    // event.
                    ProfRec.this.setQuantity(obj);
                }
            };
        }
    }
}
