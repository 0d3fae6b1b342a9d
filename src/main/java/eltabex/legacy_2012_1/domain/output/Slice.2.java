package eltabex.legacy_2012_1.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * A solution slice within an infinitesimally thin plane.
 * 
 */
public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent {
    static final long serialVersionUID = 1L;

    /**
     * I controls what quantity of the fire/smoke
     * dynamics I display
     */
    private IQuantity d_measurement;

    /**
     * should this slice include the flow vector information?
     */
    private boolean d_includeFlowVector;

    /**
     * Should this slice be displayed?
     */
    private boolean d_visible;

    public Slice(final IQuantity measurement, final boolean includeFlowVector) {
        d_measurement = measurement;
        d_includeFlowVector = includeFlowVector;
        d_visible = true;
    }

    /**
     * Visibility is not restored from the stream's saved value in practice: it is set before
     * defaultReadObject, so a stream that carries d_visible overwrites it, while one written
     * without the field leaves every loaded slice visible.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_visible = true;
        in.defaultReadObject();
    }

    @Override
    public boolean isMixFracOnly() {
        // slices can be ignored based on the display quantity
        return getQuantity().get().mixFracOnly;
    }

    public IQuantity getQuantity() {
        return d_measurement;
    }

    public void setQuantity(final IQuantity measurement) {
        // Unlike the other setters this always fires a change event, even when the same quantity
        // is set again.
        d_measurement = measurement;
        changedEvt();
    }

    public boolean includeFlowVector() {
        return d_includeFlowVector;
    }

    public void setIncludeFlowVector(final boolean include) {
        // Setting the current value is a no-op, so no change event fires.
        if (d_includeFlowVector == include) {
            return;
        }

        d_includeFlowVector = include;
        changedEvt();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Slice) {
            final Slice rec = (Slice) obj;
            // Visibility is left out, so a hidden and a shown slice with the same quantity and
            // flow setting compare equal. hashCode is not overridden alongside this.
            return rec.d_includeFlowVector == d_includeFlowVector && rec.d_measurement.equals(d_measurement);
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(final boolean visible) {
        // Returns early to avoid a visibility event when nothing changes.
        if (d_visible == visible) {
            return;
        }

        d_visible = visible;
        // Uses the visibility event rather than the plain change event, so listeners can tell a
        // show/hide from a content edit.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /**
     * Pink at alpha 150 of 255, so the face draws partly transparent.
     */
    private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.PINK.getBlue(), 150);

    @Override
    public IGeom getGeom() {
        // A slice carries no geometry of its own, so bounds and picking below work on an empty
        // shape.
        return EmptyGeom.INSTANCE;
    }

    @Override
    public void setGeom(final IGeom geom, final boolean optimizeGeom) {
    }

    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, false));

    }

    @Override
    public void takeDepSnapshot(final DepList deps) {
        // The quantity is a strong dependency of the slice.
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(final T old, final Set<T> objs) {
        // A fresh replacer is built per call; it binds to this slice's domain at construction.
        final QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, getQuantity());
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        final QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, getQuantity());
    }

    /**
     * quantity replacer
     * 
     */
    private class QuantReplacer extends QuantityReplacer {

        public QuantReplacer() {
            super(Slice.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
            // Replacing with null is not allowed; the quantity must stay set.
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {

                @Override
                protected void set(final IQuantity obj) {
                    // Goes through setQuantity so the change event fires on replace and undo.
                    Slice.this.setQuantity(obj);
                }

            };
        }
    }

    @Override
    public AABox getBounds() {
        return getGeom().getBoundingBox(new AABox());
    }

    @Override
    public void getAll(final IBoxCollector result, final IIsectFilter filter) {
        if (filter.acceptPickObject(this)) {
            result.add(this);
        }
    }

    @Override
    public void pickBox(final IBoxCollector result, final IIsectFilter filter, final ConvexHull box) {
        if (!filter.acceptPickObject(this)) {
            return;
        }

        // The filter is checked first so rejected slices skip the geometry test.
        if (getGeom().intersectsBox(this, filter, box)) {
            result.add(this);
        }
    }

    @Override
    public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
        if (!filter.acceptPickObject(this)) {
            return;
        }
        getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
    }

}
