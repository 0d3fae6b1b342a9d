/*
 * Tracks which holes and obstructions lie near each other, using a bounding-box search, and
 * computes those links lazily. add, remove and update queue geometry in a dirty set and drop its
 * old links, and the synchronized update() later recomputes links for each queued item by
 * searching a GeomLocator. The locator is one passed in, one this instance creates and feeds
 * itself (no-arg constructor), or the domain's locator, fetched on each call. Links are kept in
 * both directions in one identity map. When a domain is present, obstructions whose links change
 * get an appearance event, and domain updates are paused during the batch recompute.
 */
package eltabex.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.IGeomSource;
import eltabex.util.LWIdentityHashSet;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

/**
 * Keeps track of which holes and obstructions are near each other.
 * Obstructions whose neighbors change get an appearance event when a domain is present.
 */
public class GeomProximity {
    /**
     * While false, add, remove and update only feed an owned locator, so no links or queued
     * entries build up.
     */
    private boolean d_enabled = true;
    
    private final Optional<PyroMod> d_domain;
    private final Supplier<GeomLocator> d_getLocator;
    /**
     * Identity-keyed links, written from both sides; a key is removed once its set empties, so an
     * absent key means no neighbors.
     */
    private final Map<IGeomSource, LWIdentityHashSet<IGeomSource>> d_proximityMap;
    /**
     * Geometry waiting for update(); replaced by a new set after each batch rather than cleared.
     */
    private Set<IGeomSource> d_dirty;
    // set when the locator is private to this instance, which then feeds it itself
    private boolean d_ownsLocator;
    
    public GeomProximity() {
       // The flag is set after the delegating call because the private constructor leaves it
       // false.
       this(Optional.empty(), Optional.of(new GeomLocator()));
       d_ownsLocator = true;
    }
    
    public GeomProximity(PyroMod domain) {
        this(Optional.of(domain), Optional.empty());
    }
    
    public GeomProximity(GeomLocator locator) {
        this(Optional.empty(), Optional.of(locator));
    }
    
    //without an explicit locator, the domain's locator is used
    private GeomProximity(Optional<PyroMod> domain, Optional<GeomLocator> locator) {
        d_domain = domain;
        d_proximityMap = new IdentityHashMap<>();
        d_dirty = newDirtySet();
        if (locator.isPresent()) {
            // Suppliers defer the lookup; in the domain case getLocator() asks the domain for its
            // current locator on every call, and that branch is only taken when a domain was
            // given.
            d_getLocator = () -> locator.get();
        } else {
            d_getLocator = () -> d_domain.get().getGeomLocator();
        }
    }
    
    private static Set<IGeomSource> newDirtySet() {
        return new LinkedIdentityHashSet();
    }
    
    /**
     * Re-enabling does not rebuild anything: geometry added while disabled was never queued, so it
     * gets linked only by a later add or update call.
     */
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
        if (d_ownsLocator) getLocator().add(geom);
        if (!d_enabled) {
            return;
        }
        // Only queued; neighbors are not searched until update() runs.
        d_dirty.add(geom);
    }
    
    public void remove(IGeomSource geom) {
        if (d_ownsLocator) getLocator().remove(geom);
        if (!d_enabled) {
            return;
        }
        // Links are dropped at once, with events to former neighbors. The pending entry is also
        // discarded so the next update() cannot relink removed geometry.
        disconnect(geom);
        d_dirty.remove(geom);
    }
    
    public void update(IGeomSource geom) {
        if (d_ownsLocator) getLocator().update(geom);
        if (!d_enabled) {
            return;
        }
        // Old links are removed first because the geometry may have moved. Former neighbors are
        // not queued again; the moved geometry's own search writes the link back in both
        // directions.
        disconnect(geom);
        d_dirty.add(geom);
    }
    
    /**
     * Removes geom from each neighbor's set, drops neighbor entries that become empty, then
     * removes geom's own entry; each former neighbor and geom itself get an update event.
     */
    private void disconnect(IGeomSource geom) {
        LWIdentityHashSet<IGeomSource> nearSet = d_proximityMap.get(geom);
        if (nearSet == null) {
            return;
        }
        for (IGeomSource nearObj : nearSet) {
            LWIdentityHashSet<IGeomSource> otherSet = d_proximityMap.get(nearObj);
            assert otherSet != null;
            otherSet.remove(geom);
            if (otherSet.isEmpty()) {
                d_proximityMap.remove(nearObj);
            }
            fireUpdate(nearObj);
        }
        d_proximityMap.remove(geom);
        fireUpdate(geom);
    }
    
    /**
     * No events without a domain, and holes are never notified; only obstructions receive the
     * appearance event.
     */
    private void fireUpdate(IGeomSource geom) {
        if (!d_domain.isPresent()) {
            return;
        }
        if (geom instanceof IObstruction) {
            ((IObstruction)geom).changedEvt(PyroMod.EVT_APPEARANCE);
        }
    }
    
    private GeomLocator getLocator() {
        return d_getLocator.get();
    }
    
    //recomputes the neighbors of all dirty geometry
    public synchronized void update() {
        if (d_dirty.isEmpty()) {
            return;
        }
        
        //update the bounding box cache
        getLocator().updateDirty();
        
        theTimer t = new theTimer();
        
        if (d_domain.isPresent()) {
            d_domain.get().pauseUpdates();
        }
        
        // Only FDSObjects are linked, and other queued geometry is dropped with the old set. A
        // hole searches for obstructions and an obstruction searches for holes; the hole test
        // comes first.
        for (IGeomSource geom : d_dirty) {
            if (!(geom instanceof FDSObject)) {
                continue;
            }
            FDSObject obj = (FDSObject)geom;
            Collection<? extends IGeomSource> nearObjs = null;
            if (obj instanceof IHole) {
                nearObjs = findHoleTargets(obj);
            } else if (obj instanceof IObstruction) {
                nearObjs = findNearHoles(obj);
            }
            if (nearObjs == null || nearObjs.isEmpty()) {
                continue;
            }

            // The link is stored on both sides, and both ends get an event.
            LWIdentityHashSet<IGeomSource> coll = getNearObjsForAdd(obj);
            coll.addAll(nearObjs);
            for (IGeomSource nearObj : nearObjs) {
                getNearObjsForAdd(nearObj).add(obj);
                fireUpdate(nearObj);
            }
            fireUpdate(obj);
        }

        // A fresh set is made only after iteration over the old one has finished.
        d_dirty = newDirtySet();
        // Timing output appears only when the "dev" system property is set.
        if (System.getProperty("dev") != null) {
            System.out.println("updated geom prox "+t.curr());
        }

        if (d_domain.isPresent()) {
            d_domain.get().resumeUpdates();
        }
    }

    private static final Predicate<FDSObject> s_holeTargetFilter = 
                new Predicate<FDSObject>() {
        public boolean test(FDSObject o) {
            return o instanceof IObstruction;
        }
    };
    private Collection<? extends IGeomSource> findHoleTargets(IGeomSource obj) {
        return findNearObjs(obj, s_holeTargetFilter);
    }
    
    private static final Predicate<FDSObject> s_holeFilter = new Predicate<FDSObject>() {
        public boolean test(FDSObject o) {
            return o instanceof IHole;
        }
    };
    private Collection<? extends IGeomSource> findNearHoles(IGeomSource obj) {
        return findNearObjs(obj, s_holeFilter);
    }
    
    /**
     * Converts the geometry's bounds to a float box, runs the locator's search with it, and
     * returns the FDSObjects the collector accepted through the filter.
     */
    private Collection<FDSObject> findNearObjs(IGeomSource obj, Predicate<FDSObject> filter) {
        //bounding box search against the locator
        AABox bounds = GeomUtil.getBounds(obj);

        GeomLocator.Collector<FDSObject> collector = 
                new GeomLocator.Collector<FDSObject>(FDSObject.class, filter);
        getLocator().findf((ITest) bounds.toAABoxf(), collector, true, true);
        return collector.coll;
    }
    
    /**
     * Creates the entry on demand, so it is only used when a link is being added; reads go through
     * getNearObjs so that no empty entries are created.
     */
    private LWIdentityHashSet getNearObjsForAdd(IGeomSource obj) {
        LWIdentityHashSet<IGeomSource> coll = d_proximityMap.get(obj);
        if (coll == null) {
            coll = new LWIdentityHashSet<IGeomSource>();
            d_proximityMap.put(obj, coll);
        }
        return coll;
    }
    
    /**
     * Returns the stored set itself, not a copy, so changing it changes the map; gives an empty
     * list when there are no links.
     */
    public Collection<? extends IGeomSource> getNearObjs(IGeomSource obj) {
        LWIdentityHashSet<IGeomSource> coll = d_proximityMap.get(obj);
            if (coll == null) {
                return Collections.EMPTY_LIST;
            }
            return coll;
    }
}
