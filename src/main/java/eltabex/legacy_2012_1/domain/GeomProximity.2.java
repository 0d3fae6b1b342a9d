package eltabex.legacy_2012_1.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.theTimer;
import eltabex.legacy_2012_1.util.LWIdentityHashSet;

/** Keeps track of which holes and obstructions are near each other. */
public class GeomProximity {

    public GeomProximity(PyroMod domain) {
        d_domain = domain;
        d_proximityMap = new IdentityHashMap<IGeomSource, LWIdentityHashSet<IGeomSource>>();
        d_dirty = newDirtySet();
    }

    /** Disabling clears all tracked proximity data. */
    public void setEnabled(boolean what) {
        if (what == d_enabled)
            return;

        d_enabled = what;
        if (!d_enabled) {
            d_proximityMap.clear();
            d_dirty = newDirtySet();
        }
    }

    public void add(IGeomSource geom) {
        if (!d_enabled)
            return;
        d_dirty.add(geom);
    }

    public void remove(IGeomSource geom) {
        if (!d_enabled)
            return;

        disconnect(geom);
        d_dirty.remove(geom);
    }

    public void update(IGeomSource geom) {
        if (!d_enabled)
            return;

        disconnect(geom);
        d_dirty.add(geom);
    }

    /**
     * Removes every link to geom from both sides, drops neighbour sets that become empty to keep
     * the map invariant, and notifies each affected obstruction.
     */
    private void disconnect(IGeomSource geom) {
        LWIdentityHashSet<IGeomSource> col1 = d_proximityMap.get(geom);
        if (col1 == null)
            return;

        for (IGeomSource nearObj : col1) {
            LWIdentityHashSet col2 = d_proximityMap.get(nearObj);
            assert col2 != null;
            col2.remove(geom);
            if (col2.isEmpty())
                d_proximityMap.remove(nearObj);
            fireUpdate(nearObj);
        }
        d_proximityMap.remove(geom);
        fireUpdate(geom);
    }

    private void fireUpdate(IGeomSource geom) {
        if (geom instanceof IObstruction)
            ((IObstruction) geom).changedEvt(PyroMod.EVT_APPEARANCE);
    }

    /**
     * Refreshes the locator first so neighbour searches see current bounds; updates are paused
     * during the loop so the change events are batched.
     */
    public void update() {
        if (d_dirty.isEmpty())
            return;

        d_domain.getGeomLocator().updateDirty();
        theTimer timer = new theTimer();
        d_domain.pauseUpdates();
        for (IGeomSource geom : d_dirty) {
            // Only FDS objects take part; other geometry stays pending until this pass ends and is
            // then dropped.
            if (!(geom instanceof FDSObject))
                continue;

            FDSObject obj = (FDSObject) geom;
            Collection<? extends IGeomSource> nearObjs = null;

            // Holes look for obstructions and obstructions look for holes, so links are always
            // hole-to-obstruction.
            if (obj instanceof IHole)
                nearObjs = findHoleTargets(obj);
            else if (obj instanceof IObstruction)
                nearObjs = findNearHoles(obj);

            // No neighbours means no map entry is created, keeping all stored sets non-empty.
            if (nearObjs == null || nearObjs.isEmpty())
                continue;

            LWIdentityHashSet coll = getNearObjsForAdd(obj);
            coll.addAll(nearObjs);
            // Links are stored both ways so disconnect can remove them from either side.
            for (IGeomSource nearObj : nearObjs) {
                getNearObjsForAdd(nearObj).add(obj);
                fireUpdate(nearObj);
            }
            fireUpdate(obj);
        }
        d_dirty = newDirtySet();
        System.out.println("updated geom prox " + timer.curr());
        d_domain.resumeUpdates();
    }

    private static final IObjectFilter<FDSObject> s_holeTargetFilter = new IObjectFilter<FDSObject>() {
        @Override
        public boolean shouldFilter(FDSObject o) {
            // The filter returns true to reject, so this keeps obstructions only.
            return !(o instanceof IObstruction);
        }
    };

    private Collection<? extends IGeomSource> findHoleTargets(IGeomSource obj) {
        return findNearObjs(obj, s_holeTargetFilter);
    }

    private static final IObjectFilter<FDSObject> s_holeFilter = new IObjectFilter<FDSObject>() {
        @Override
        public boolean shouldFilter(FDSObject o) {
            return !(o instanceof IHole);
        }
    };

    private Collection<? extends IGeomSource> findNearHoles(IGeomSource obj) {
        return findNearObjs(obj, s_holeFilter);
    }

    private Collection<FDSObject> findNearObjs(IGeomSource obj, IObjectFilter<FDSObject> filter) {
        AABox bounds = GeomUtil.getBounds(obj);
        GeomLocator.Collector<FDSObject> collector = new GeomLocator.Collector<FDSObject>(FDSObject.class, filter);
        // Invisible objects are included so hidden geometry still links with nearby holes.
        d_domain.getGeomLocator().findf(bounds.toAABoxf(), collector, true);
        return collector.coll;
    }

    private LWIdentityHashSet getNearObjsForAdd(IGeomSource obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null) {
            coll = new LWIdentityHashSet<IGeomSource>();
            d_proximityMap.put(obj, coll);
        }
        return coll;
    }

    /**
     * Returns the live set, not a copy; callers must not modify it.
     */
    public Collection<? extends IGeomSource> getNearObjs(IGeomSource obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null)
            return Collections.emptyList();
        return coll;
    }

    private boolean d_enabled = true;

    private final PyroMod d_domain;

    /**
     * @invar \forall coll in d_proximityMap.values() : coll != null && !coll.isEmpty()
     */
    private final Map<IGeomSource, LWIdentityHashSet<IGeomSource>> d_proximityMap;

    private Set<IGeomSource> d_dirty;

    private static Set<IGeomSource> newDirtySet() {
        return new LinkedIdentityHashSet<IGeomSource>();
    }
}
