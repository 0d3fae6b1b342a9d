/*
 * Answers box-shaped spatial queries over IGeomSource objects. Changes are applied lazily: add and
 * update only queue an object in a dirty set. Each findf call first flushes that set by removing
 * and reinserting every queued object, so queries see current bounds. Objects with finite bounds
 * go into an R-tree of float boxes, and objects with infinite bounds go into a set that every
 * query reports as intersecting. A flag on each query hides objects whose isVisible() is false.
 */
package eltabex.legacy_2012_1.domain;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABoxf;
import eltabex.legacy_2012_1.thunderheadeng.geometry.RTreef;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.CollResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.theTimer;

/**
 * Spatial search cache for IGeomSource objects. Finite geometry is kept in an R-tree, infinite geometry in a set.
 */
public class GeomLocator {

    /**
     * A typed CollResult over IGeomSource. The one-argument form passes AcceptAllFilter.INSTANCE
     * as the filter.
     */
    public static class Collector<T extends IGeomSource> extends CollResult<IGeomSource, T> {
        public Collector(Class<T> clas) {
            this(clas, AcceptAllFilter.INSTANCE);
        }

        public Collector(Class<T> clas, IObjectFilter<T> collFilt) {
            super(clas, collFilt);
        }
    }

    /** Marks an IGeomSource for insertion on the next update. */
    public void add(IGeomSource geom) {
        d_dirtyGeom.add(geom);
    }

    /**
     * Unlike add, removal takes effect at once in both stores. It also drops any pending dirty
     * entry so that a later flush cannot reinsert the object.
     */
    public void remove(IGeomSource geom) {
        d_finite.remove(geom);
        d_infinite.remove(geom);
        d_dirtyGeom.remove(geom);
    }

    /**
     * Works the same as add: reinsertion waits for the next updateDirty, which reads the object's
     * new bounds.
     */
    public void update(IGeomSource geom) {
        d_dirtyGeom.add(geom);
    }

    public void updateDirty() {
        if (d_dirtyGeom.isEmpty())
            return;

        theTimer timer = new theTimer();
        // Removing and then adding handles both new and moved objects. An object whose bounds
        // switched between finite and infinite lands in the right store.
        for (IGeomSource geom : d_dirtyGeom) {
            removeGeometry(geom);
            addGeometry(geom);
        }
        // A fresh set replaces the old one after the loop instead of the old set being cleared
        // during iteration.
        d_dirtyGeom = newDirtySet();
        System.out.println("updated geom search " + timer.curr());
    }

    /**
     * @param tester
     *            The test to use for traversing the tree.
     * @param marker
     *            A visitor handling the end results from traversal.
     */
    public void find(ITest<AABox> tester, IResult<? super IGeomSource> marker, boolean allowInvis) {
        // Adapts the caller's double-precision test to the tree's float boxes by copying each
        // node's bounds into a new AABox.
        ITest<AABoxf> testConverter = new ITest<AABoxf>() {
            @Override
            public Containment test(AABoxf bounds) {
                return tester.test(new AABox(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ(), bounds.getMaxX(),
                          bounds.getMaxY(), bounds.getMaxZ()));
            }
        };
        findf(testConverter, marker, allowInvis);
    }

    /**
     * @param tester
     *            The test to use for traversing the tree.
     * @param marker
     *            A visitor handling the end results from traversal.
     */
    public void findf(ITest<AABoxf> tester, IResult<? super IGeomSource> marker, boolean allowInvis) {
        // Flushes queued changes first, so results reflect every add or update made before the
        // query.
        updateDirty();
        find(tester, marker, d_finite, allowInvis);
        // Infinite geometry skips the tester and is always reported.
        find(marker, d_infinite, allowInvis);
    }

    private void addGeometry(IGeomSource geom) {
        AABox bounds = geom.getBounds();
        // Infinite bounds cannot be placed in the R-tree, so those objects go to the separate set.
        if (bounds.isInfinite())
            d_infinite.add(geom);
        else
            d_finite.insert(bounds.toAABoxf(), geom);
    }

    private void addGeometry(Collection<? extends IGeomSource> searchGeom) {
        for (IGeomSource geom : searchGeom)
            addGeometry(geom);
    }

    private boolean removeGeometry(IGeomSource geom) {
        d_finite.remove(geom);
        d_infinite.remove(geom);
        return true;
    }

    private boolean removeGeometry(Collection<? extends IGeomSource> searchGeom) {
        boolean result = true;
        for (IGeomSource geom : searchGeom)
            result &= removeGeometry(geom);
        return result;
    }

    private void find(ITest<AABoxf> test, IResult<? super IGeomSource> marker, RTreef<IGeomSource> finiteGeom, boolean allowInvis) {
        IResult<? super IGeomSource> res = marker;
        // Hidden objects are dropped by wrapping the marker, so the tree traversal itself is
        // unchanged.
        if (!allowInvis) {
            res = new IResult<IGeomSource>() {
                @Override
                public void mark(IGeomSource obj, Containment ctmt) {
                    if (!obj.isVisible()) { return; }
                    marker.mark(obj, ctmt);
                }
            };
        }
        finiteGeom.find(test, res);
    }

    private void find(IResult<? super IGeomSource> marker, Set<IGeomSource> infiniteGeom, boolean allowInvis) {
        for (IGeomSource geom : infiniteGeom) {
            // Each infinite object counts as INTERSECTS because its bounds reach any query box.
            if (allowInvis || geom.isVisible())
                marker.mark(geom, Containment.INTERSECTS);
        }
    }

    private static Set<IGeomSource> newDirtySet() {
        return new LinkedIdentityHashSet<IGeomSource>();
    }

    private Set<IGeomSource> d_dirtyGeom;

    private final RTreef<IGeomSource> d_finite;

    private final Set<IGeomSource> d_infinite;

    public GeomLocator() {
        // Every instance starts with an empty dirty queue, an empty R-tree and an empty infinite
        // set.
        d_dirtyGeom = newDirtySet();
        d_finite = new RTreef<IGeomSource>(2, 16);
        d_infinite = new LinkedIdentityHashSet<IGeomSource>();
    }
}
