/*
 * Tracks which holes lie near which obstructions, in both directions, for objects reported by the
 * domain. add, update and remove only queue objects in a dirty set, and update() later recomputes
 * their links through the domain's geometry locator. Each link is stored on both of its objects,
 * and obstructions get an appearance event when their links change. Disabling drops all links and
 * queued work, and further events are ignored; enabling again does not rebuild anything.
 */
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

/**
 * GeomProximity maps near objects for each object given a domain. When not
 * enabled, does nothing. When enabled, accumulates add, update, and remove
 * events, which are applied by {@link #update() }.
 */
public class GeomProximity {

    private boolean d_enabled = true;
    private final PyroMod d_domain;
    /**
     * Symmetric adjacency: if B is in A's set, A is in B's. An entry is removed once its set
     * becomes empty.
     */
    private final Map<IGeomSource, LWIdentityHashSet<IGeomSource>> d_proximityMap;
    /**
     * Objects waiting for update() to recompute their neighbours, kept in the order they were
     * queued.
     */
    private Set<IGeomSource> d_dirty;

    public GeomProximity(PyroMod domain) {
        d_domain = domain;
        d_proximityMap = new IdentityHashMap<IGeomSource, LWIdentityHashSet<IGeomSource>>();
        d_dirty = newDirtySet();
    }

    private static Set<IGeomSource> newDirtySet() {
        return new LinkedIdentityHashSet<IGeomSource>();
    }

    public void setEnabled(boolean enabled) {
        if (enabled == d_enabled) {
            return;
        }
        d_enabled = enabled;
        if (!d_enabled) {
            d_proximityMap.clear();
            d_dirty = newDirtySet();
        }
    }

    public void add(IGeomSource geom) {
        if (!d_enabled) {
            return;
        }
        d_dirty.add(geom);
    }

    public void remove(IGeomSource geom) {
        if (!d_enabled) {
            return;
        }
        // Drops the object from the dirty set as well, so the next update() does not relink an
        // object that has been removed.
        disconnect(geom);
        d_dirty.remove(geom);
    }

    public void update(IGeomSource geom) {
        if (!d_enabled) {
            return;
        }
        // Old links are cut now, while new ones are found only at the next update(), so
        // getNearObjs returns nothing for this object in between.
        disconnect(geom);
        d_dirty.add(geom);
    }

    private void disconnect(IGeomSource geom) {
        LWIdentityHashSet<IGeomSource> coll = d_proximityMap.get(geom);
        if (coll == null) {
            return;
        }
        // Removes the back-link from each neighbour and notifies it, since its set of nearby
        // objects has shrunk.
        for (final IGeomSource nearObj : coll) {
            final LWIdentityHashSet nearColl = d_proximityMap.get(nearObj);
            assert nearColl != null;
            nearColl.remove(geom);
            if (nearColl.isEmpty()) {
                d_proximityMap.remove(nearObj);
            }
            fireUpdate(nearObj);
        }
        d_proximityMap.remove(geom);
        fireUpdate(geom);
    }

    private void fireUpdate(IGeomSource geom) {
        // Only obstructions receive an appearance event; holes and other geometry are not
        // notified.
        if (geom instanceof IObstruction)
            ((IObstruction) geom).changedEvt(PyroMod.EVT_APPEARANCE);
    }

    public void update() {
        if (d_dirty.isEmpty()) {
            return;
        }
        // The locator's dirty entries are refreshed first so the spatial queries below see current
        // bounds.
        d_domain.getGeomLocator().updateDirty();
        theTimer timer = new theTimer();
        d_domain.pauseUpdates();
        for (final IGeomSource geom : d_dirty) {
            // Only FDSObjects are linked; any other geometry in the dirty set is dropped without
            // links.
            if (!(geom instanceof FDSObject)) {
                continue;
            }
            final FDSObject obj = (FDSObject) geom;
            Collection<? extends IGeomSource> nearObjs = null;
            if (obj instanceof IHole) {
                nearObjs = findHoleTargets(obj);
            } else if (obj instanceof IObstruction) {
                nearObjs = findNearHoles(obj);
            }
            // Holes are linked to nearby obstructions and obstructions to nearby holes. Any other
            // FDSObject leaves nearObjs null and gets no links.
            if (nearObjs != null && (!nearObjs.isEmpty())) {
                final LWIdentityHashSet coll = getNearObjsForAdd(obj);
                coll.addAll(nearObjs);
                for (final IGeomSource nearObj : nearObjs) {
                    getNearObjsForAdd(nearObj).add(obj);
                    fireUpdate(nearObj);
                }
                fireUpdate(obj);
            }
        }
        // Replaced with a new set, not cleared, after the loop has finished iterating over the old
        // one.
        d_dirty = newDirtySet();
        System.out.println("updated geom prox " + timer.curr());
        d_domain.resumeUpdates();
    }
    /**
     * Returns true for every object that is not an IObstruction; findHoleTargets passes it to the
     * locator query.
     */
    private static final IObjectFilter<FDSObject> s_holeTargetFilter = new IObjectFilter<FDSObject>() {

        @Override
        public boolean shouldFilter(FDSObject o) {
            return !(o instanceof IObstruction);
        }
    };

    private Collection<? extends IGeomSource> findHoleTargets(IGeomSource obj) {
        return findNearObjs(obj, s_holeTargetFilter);
    }
    /**
     * Returns true for every object that is not an IHole; findNearHoles passes it to the locator
     * query.
     */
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
        // The query uses the object's bounding box, converted to float, so nearness here means
        // what the locator finds for that box.
        final AABox bounds = GeomUtil.getBounds(obj);
        final GeomLocator.Collector<FDSObject> collector =
                new GeomLocator.Collector<FDSObject>(FDSObject.class, filter);
        d_domain.getGeomLocator().findf(bounds.toAABoxf(), collector, true);
        return collector.coll;
    }

    /**
     * Creates and stores an empty set the first time an object gains a neighbour.
     */
    private LWIdentityHashSet getNearObjsForAdd(IGeomSource obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null) {
            coll = new LWIdentityHashSet();
            d_proximityMap.put(obj, coll);
        }
        return coll;
    }

    /**
     * Returns the live set for a linked object and an empty list for an unknown one, so callers
     * never receive null.
     */
    public Collection<? extends IGeomSource> getNearObjs(IGeomSource obj) {
        final LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null) {
            return Collections.EMPTY_LIST;
        }
        return coll;
    }
}
