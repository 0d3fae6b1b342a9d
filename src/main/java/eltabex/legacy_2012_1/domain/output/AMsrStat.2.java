package eltabex.legacy_2012_1.domain.output;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

/**
 * A measurement stat is a statistic that describes measurement values in a
 * certain restricted spatial or temporal area.
 *
 */
public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent {

    static final long serialVersionUID = 1L;

    private IQuantity d_msr;
    private Set<Integer> d_stats;
    private IGeom d_geom;
    private boolean d_visible;

    public abstract IObjectFilter<Quantity> getQuantityFilter();

    public AMsrStat(String name, IQuantity msr, Collection<Integer> stats, IGeom geom) {
        super(name);
        d_msr = msr;
        // Copied so that later changes to the caller's collection do not affect this stat; clone
        // copies it again for the same reason.
        d_stats = new HashSet<Integer>(stats);
        // Only checked when assertions are enabled; setGeom instead silently ignores invalid
        // geometry.
        assert isValidGeom(geom);
        d_geom = geom;
        d_visible = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof AMsrStat))
            return false;
        AMsrStat stat = (AMsrStat) obj;
        // d_msr, d_stats and d_geom must be non-null; name and visibility are not compared.
        return d_msr.equals(stat.d_msr) && d_stats.equals(stat.d_stats) && d_geom.equals(stat.d_geom);
    }

    @Override
    public Object clone() {
        AMsrStat clone = (AMsrStat) super.clone();
        clone.d_stats = new HashSet<Integer>(d_stats);
        return clone;
    }

    /**
     * Set the 'visible' property of this object. i.e. should this object be
     * drawn.
     */
    @Override
    public void setVisible(boolean visible) {
        // Returning early on an unchanged value avoids firing a visibility event.
        if (d_visible == visible)
            return;

        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /**
     * Determine whether this object is visible.
     */
    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public IQuantity getQuantity() {
        return d_msr;
    }

    @Override
    public void setStats(Collection<Integer> stats) {
        d_stats.clear();
        d_stats.addAll(stats);
        changedEvt();
    }

    @Override
    public Set<Integer> getStats() {
        return Collections.unmodifiableSet(d_stats);
    }

    /**
     * Only these geometry kinds are accepted; other kinds are rejected by setGeom.
     */
    public static boolean isValidGeom(IGeom geom) {
        return geom instanceof Point || geom instanceof AABoxGeom || geom instanceof AARectangle
                || geom instanceof StatGeom.GridGeom;
    }

    /**
     * An AARectangle whose degrees of freedom are fixed to ALIGNED, so that an editor keeps it
     * axis-aligned.
     */
    private static class RestrictedRect extends AARectangle {

        static final long serialVersionUID = 1L;

        public RestrictedRect(AARectangle baseRect) {
            super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny, baseRect.d_maxx,
                    baseRect.d_maxy);
        }

        @Override
        public eltabex.domain.output.AMsrStat.RestrictedRect fromLegacy(LegacyDictionary_2012_1 dict) {
            return new eltabex.domain.output.AMsrStat.RestrictedRect(super.fromLegacy(dict));
        }

        @Override
        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }

    }

    @Override
    public IGeom getGeom() {
        // Boxes and rectangles are wrapped in new objects on each call; other geometries are
        // returned unchanged.
        if (d_geom instanceof BlockGeom)
            return d_geom;
        else if (d_geom instanceof AABoxGeom) {
            AABoxGeom g = (AABoxGeom) d_geom;
            return new BlockGeom(g.min, g.max, g.swizzle);
        } else if (d_geom instanceof RestrictedRect)
            return d_geom;
        else if (d_geom instanceof AARectangle) {
            // give it its own class
            return new RestrictedRect((AARectangle) d_geom);
        } else
            return d_geom;
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom) {
        // The geometry is finalized before validation; if the result is not a valid kind, the call
        // is a no-op and no event fires.
        geom = Geometry.finalize(geom, optimizeGeom);
        if (isValidGeom(geom)) {
            d_geom = geom;
            changedEvt();
        }
    }

    private static final Color s_boxColor = new Color(0.2f, 0.2f, 1, 0.3f);
    private static final Color s_pointColor = new Color(0.2f, 0.2f, 1, 1f);

    /**
     * Get a display geom for this object.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // A point is drawn as a vertex of size 10; any other geometry is drawn as a translucent
        // face.
        Color c = d_geom instanceof Point ? s_pointColor: s_boxColor;
        IPrimProps props = d_geom instanceof Point ? (IPrimProps) new IPrimProps.Vertex(c, 10)
                : (IPrimProps) new IPrimProps.Face(c, null, true);
        return new DisplayGeom(d_geom, props);
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // STRONG links tie the stat to its quantity and to the grid it covers.
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
        if (d_geom instanceof StatGeom.GridGeom)
            deps.add(DLink.STRONG, ((StatGeom.GridGeom) d_geom).grid);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // When the quantity is the old object, only non-null replacements are allowed, because the
        // stat cannot exist without one.
        if (QuantityUtil.isQuantityRef(old, d_msr))
            Util.removeNonNull(objs);
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // Quantity
        if (QuantityUtil.isQuantityRef(old, d_msr)) {
            // A quantity can only be replaced by an equal one, matching canReplaceQuant below.
            assert old.equals(replacement);
            QuantReplacer replacer = new QuantReplacer();
            return replacer.taskReplaceDep(old, replacement, d_msr);
        }

        // Grid
        else if (old instanceof Grid) {
            assert replacement != null;
            return new AReplaceRefTask<Grid>(old, replacement) {

                @Override
                protected void set(Grid obj) {
                    // A replacement grid is wrapped in a new GridGeom, which setGeom then
                    // finalizes and validates.
                    setGeom(new StatGeom.GridGeom(obj), true);
                }

            };
        }

        // Nothing else could have been dependent
        return EmptyTask.INSTANCE;
    }

    protected class QuantReplacer extends QuantityReplacer {

        public QuantReplacer() {
            super(AMsrStat.this.getDomain());
        }

        @Override
        protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
            return old.equals(repl);
        }

        @Override
        protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(d_msr, newMsr) {

                @Override
                protected void set(IQuantity obj) {
                    d_msr = obj;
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
        return d_msr.get().mixFracOnly;
    }

    @Override
    public AABox getBounds() {
        return getGeom().getBoundingBox(new AABox());
    }

    @Override
    public void getAll(IBoxCollector result, IIsectFilter filter) {
        if (filter.acceptPickObject(this))
            result.add(this);
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
        if (!filter.acceptPickObject(this))
            return;

        if (getGeom().intersectsBox(this, filter, box))
            result.add(this);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
            Vector3d rayDirN, ITest<AABox> tester) {
        if (!filter.acceptPickObject(this))
            return;

        getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
    }

}
