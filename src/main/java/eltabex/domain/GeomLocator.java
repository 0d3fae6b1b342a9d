/*
 * Indexes displayable geometry by bounding box for spatial searches. add and update only mark
 * geometry dirty, and updateDirty re-inserts all pending geometry at the start of each search.
 * Finite boxes go into a float R-tree, while geometry with infinite bounds is kept in a plain set
 * and reported as intersecting by every search. Searches can skip invisible geometry and can leave
 * out the finite tree entirely.
 */
package eltabex.domain;

import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxf;
import thunderheadeng.geometry.RTreef;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

/** Maintains an r-tree of geometry */
public class GeomLocator {

    private static final Logger LOGGER = Logger.getLogger(GeomLocator.class.getSimpleName());
    
    /**
     * Geometry waiting to be (re)indexed; searches cannot see it until updateDirty moves it into
     * the tree or infinite set.
     */
    private Set<IDisplayableGeomSrc> d_dirtyGeom = newDirtySet();
    
    private static Set<IDisplayableGeomSrc> newDirtySet() { return(new LinkedIdentityHashSet<IDisplayableGeomSrc>()); }
    
    private final RTreef<IDisplayableGeomSrc> d_finite = new RTreef<>(2, 16);
    /**
     * Unbounded geometry cannot be placed in the tree, so it is listed here and reported by every
     * search whatever the tester.
     */
    private final Set<IDisplayableGeomSrc> d_infinite = new LinkedIdentityHashSet<>();
    
    public void add(IDisplayableGeomSrc geom) { d_dirtyGeom.add(geom); }
    
    /**
     * Also drops it from the dirty set, so geometry removed while pending is not indexed again by
     * the next updateDirty.
     */
    public void remove(IDisplayableGeomSrc geom) { 
        d_finite.remove(geom);
        d_infinite.remove(geom);
        d_dirtyGeom.remove(geom); 
        }
    
    public void update(IDisplayableGeomSrc geom) {
        // TODO optimize, if we know it is currently in the searcher
        d_dirtyGeom.add(geom);
    }

    public synchronized void updateDirty() {
        if (d_dirtyGeom.isEmpty()) { return; }
        theTimer timer = new theTimer();
        for (IDisplayableGeomSrc geom : d_dirtyGeom) {
            // Removes before adding so geometry whose bounds moved is not left in the tree under
            // its old box.
            removeGeometry(geom);
            addGeometry(geom);
        }
        // Replaced rather than cleared, which starts the next batch with a new empty set.
        d_dirtyGeom = newDirtySet();
        LOGGER.log(Level.FINE, () -> String.format("updated geom search %g s", timer.curr()));
    }

    private void addGeometry(IDisplayableGeomSrc geom) {
    	AABox bounds = geom.getBounds();
        // Bounds that are neither infinite nor valid fall through both branches, so that geometry
        // is not indexed and no search finds it.
        if (bounds.isInfinite()) {
            d_infinite.add(geom);
        } else if (bounds.isValid()) {
        	AABoxf boundsFloat = bounds.toAABoxf();
        	// A finite double box whose coordinates exceed float range converts to an infinite
        	// float box. It is logged and skipped, so it is neither in the tree nor in the
        	// infinite set.
        	if (boundsFloat.isInfinite()) {
        		LOGGER.log(Level.WARNING, () -> String.format("GeomLocator.addGeometry(geom=%s) - Error: double-precision bounding box can't fit into float.%n", geom));
        		return;
        	}
            d_finite.insert(boundsFloat, geom);
        }
    }
    
    /**
     * Removes the geometry from the finite and infinite search structures.
     */
    private boolean removeGeometry(IDisplayableGeomSrc geom) {
    	d_finite.remove(geom);
        d_infinite.remove(geom);
        return(true);
    }
    
    //////////////////////
    // Search Interface //
    //////////////////////
    
    /** Utility to collect geometry search results */
    public static class Collector<T extends IDisplayableGeomSrc> extends CollResult<IDisplayableGeomSrc, T> {
    	public Collector(Class<T> type) {
    		this(type, Filters.acceptAll(type));
    	}
    	
    	public Collector(Class<T> type, Predicate<T> filter) {
    		super(type, filter);
    	}
    }
    
    /**
     * Search geometry in the Domain
     * @param tester intersection criteria on dims of (x, y, z)
     * @param result interface for collecting results
     * @param includeInvisible whether to include geometry that is not visible
     * @param includeFinite whether to include geometry w/ finite bounding boxes
     */
    public void find(ITest<AABox> tester, IResult<? super IDisplayableGeomSrc> result, boolean includeInvisible, boolean includeFinite) {
    	// The tree stores float boxes, so the double-precision test is adapted to them before
    	// searching.
    	ITest<AABoxf> testConverter = AABox.toAABoxfTest(tester);
    	findf(testConverter, result, includeInvisible, includeFinite);
    }
    
    /**
     * See {@link #find(ITest, IResult, boolean, boolean)}
     */
    public void findf(ITest<AABoxf> tester, IResult<? super IDisplayableGeomSrc> result, boolean includeInvisible, boolean includeFinite) {
    	updateDirty();  // update the search structures before searching
        // With includeFinite false, only unbounded geometry is reported.
        if (includeFinite) find(tester, result, d_finite, includeInvisible);
        // Unbounded geometry ignores the tester and is always marked INTERSECTS.
        find(result, d_infinite, includeInvisible);
    }
    
    private void find(ITest<AABoxf> test, IResult<? super IDisplayableGeomSrc> result, RTreef<IDisplayableGeomSrc> finiteGeom, boolean includeInvisible) {
        IResult<? super IDisplayableGeomSrc> res = result;
        if (!includeInvisible) {
        	// Wraps the caller's result so that invisible objects are dropped before they reach
        	// it.
        	res = new IResult<IDisplayableGeomSrc>() {
				
				@Override
				public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
					if (!obj.isVisible()) return;
					result.mark(obj, ctmt);
				}
			};
        }
        finiteGeom.find(test, res);
    }
    
    private void find(IResult<? super IDisplayableGeomSrc> result, Set<IDisplayableGeomSrc> infiniteGeom, boolean includeInvisible) {
        for (IDisplayableGeomSrc geom : infiniteGeom) {
            if (includeInvisible || geom.isVisible()) result.mark(geom, Containment.INTERSECTS);
        }
    }
}
