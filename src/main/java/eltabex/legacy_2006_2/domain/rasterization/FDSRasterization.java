/*
 * Keeps the rasterized state of a model: one Raster3D per Grid, one FDSObjectRasterization per
 * rasterizable FDSObject, and a set of objects that cannot be rasterized now. Domain events enter
 * through respondToEvents and go to the add, remove and update methods for grids and objects,
 * while a model change rebuilds everything from the mediator. Each grid add, remove or non-empty
 * update ends in syncRasterizableObjects, which moves objects between the map and the set as
 * isRasterizable changes. Changes are reported through the shared FDSRasterDomainEvent, and
 * rasterizeObjects makes every object rasterization write into its rasters.
 */
package eltabex.legacy_2006_2.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.FDSRasterDomainEvent;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Util;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.Raster3D;
import eltabex.legacy_2006_2.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2006_2.thunderheadeng.util.TypeFilter;

public class FDSRasterization
{

    /**
     * Each raster is passed to the object rasterizations, so updating it in place reaches all of
     * them.
     */
    private final Map<Grid, Raster3D<FDSObject>> d_gridRasterMap =
        new HashMap<Grid, Raster3D<FDSObject>>();

    private final Map<FDSObject, FDSObjectRasterization> d_objRasters =
        new HashMap<FDSObject, FDSObjectRasterization>();

    /**
     * Holds objects that were seen but not rasterizable, so later syncs can add them once they
     * become rasterizable.
     */
    private final Set<FDSObject> d_unrastObjs = new HashSet<FDSObject>();

    private final FDSRasterDomainEvent d_events = new FDSRasterDomainEvent();

    /**
     * May be null when built with the no-argument constructor; reset then only clears state and
     * reloads nothing.
     */
    private final PyroMod d_mediator;

    public FDSRasterization()
    {
        this(null);
    }

    public FDSRasterization(PyroMod mediator)
    {
        d_mediator = mediator;
    }

    /*
     * Priority of a cell by its kind: faces and interiors of objects that do
     * not permit holes get 0 and 1, holes get 2, faces and interiors of
     * objects that permit holes get 3 and 4.
     */
    public static int getCellPriority(boolean isHoleAndNotObj,
            boolean isFaceAndNotInterior, boolean permitsHoles)
    {
        if(isHoleAndNotObj)
        {
            return 2;
        }

        if(!permitsHoles)
        {
            if(isFaceAndNotInterior)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            if(isFaceAndNotInterior)
            {
                return 3;
            }
            else
            {
                return 4;
            }
        }

    }

    public FDSRasterDomainEvent getEvents()
    {
        return d_events;
    }

    /**
     * Events of any other type are ignored.
     */
    public void respondToEvents(IDomainEvent evt)
    {
        if (evt instanceof FDSObjectDomainEvent)
        {
            respondToEvent((FDSObjectDomainEvent) evt);
        }
        else if (evt instanceof GridDomainEvent)
        {
            respondToEvent((GridDomainEvent) evt);
        }
        else if (evt instanceof PyroModDomainEvent)
        {
            respondToEvent((PyroModDomainEvent) evt);
        }
    }

    private void respondToEvent(PyroModDomainEvent evt)
    {
        if (evt.isModelChanged())
        {
            reset();
        }
    }

    /**
     * Other event types on grids, such as selection, are ignored here.
     */
    private void respondToEvent(GridDomainEvent evt)
    {
        switch (evt.getEventType())
        {
        case PyroDomainEvent.OBJECT_ADDED:
        {
            addRasters(evt.getObjects());
            break;
        }
        case PyroDomainEvent.OBJECT_REMOVED:
        {
            removeRasters(evt.getObjects());
            break;
        }
        case PyroDomainEvent.OBJECT_CHANGED:
        {
            updateRasters(evt.getObjects());
            break;
        }
        }
    }

    private void respondToEvent(FDSObjectDomainEvent evt)
    {
        // Wraps the event's objects in a FDSObject type filter whose shouldFilter flags
        // FDSComposite instances, so composites are screened apart from plain objects before any
        // case below runs.
        final Collection<FDSObject> shallowObjs = new FilteredCollection<FDSObject>(
                evt.getObjects(), new TypeFilter<FDSObject>(FDSObject.class)
                {
                    @Override
                    public boolean shouldFilter(Object o)
                    {
                        return (o instanceof FDSComposite);
                    }
                });
        switch (evt.getEventType())
        {
        case PyroDomainEvent.SELECTION_CHANGED:
        {
            // Only objects that already have a rasterization are reported; selection changes use
            // code 2 and visibility changes below use code 4.
            getEvents()
                    .objectsChanged((byte) 2,
                            getRasterizations(shallowObjs));
            break;
        }
        case PyroDomainEvent.VISIBILITY_CHANGED:
        {
            getEvents()
                    .objectsChanged((byte) 4,
                            getRasterizations(shallowObjs));
            break;
        }
        case PyroDomainEvent.OBJECT_ADDED:
        {
            addObjects(shallowObjs);
            break;
        }
        case PyroDomainEvent.OBJECT_REMOVED:
        {
            removeObjects(shallowObjs);
            break;
        }
        case PyroDomainEvent.OBJECT_CHANGED:
        {
            updateObjects(shallowObjs);
            break;
        }
        }
    }

    private void reset()
    {
        // Listeners are told of the removals before the maps are cleared, while the rasterizations
        // still exist.
        d_events.objectsRemoved(d_objRasters.values());

        d_gridRasterMap.clear();
        d_objRasters.clear();
        d_unrastObjs.clear();

        System.gc();

        if (d_mediator != null)
        {
            // Grids are loaded before obstructions so that each new object rasterization is built
            // over the full grid-to-raster map.
            addRasters(d_mediator.getGridManager().toCollection());
            addObjects(d_mediator.getObstructions().toCollection(FDSObject.class, true));
        }
    }

    /**
     * Unlike reset, keeps the grids and their rasters but empties each raster's contents, and
     * rebuilds nothing.
     */
    public void clearObjs()
    {
        getEvents().objectsRemoved(d_objRasters.values());

        d_objRasters.clear();
        for (Raster3D<FDSObject> raster : d_gridRasterMap.values())
        {
            raster.clear();
        }
        d_unrastObjs.clear();
    }

    private void syncRasterizableObjects()
    {

        // Iterates over a copy because removeObject changes d_objRasters during the loop.
        Collection<FDSObject> oldRastObjs =
            new ArrayList<FDSObject>(d_objRasters.keySet());
        for (FDSObject oldRastObj : oldRastObjs)
        {
            if (!oldRastObj.isRasterizable())
            {
                removeObject(oldRastObj);
                d_unrastObjs.add(oldRastObj);
            }
        }

        // The second pass also copies its set, since addObject can change it; an object moved out
        // by the first pass is not rasterizable, so this pass leaves it in the set.
        Collection<FDSObject> oldUnrastObjs =
            new ArrayList<FDSObject>(d_unrastObjs);
        for (FDSObject oldUnrastObj : oldUnrastObjs)
        {
            if (oldUnrastObj.isRasterizable())
            {
                d_unrastObjs.remove(oldUnrastObj);
                addObject(oldUnrastObj);
            }
        }
    }

    /**
     * Positions are converted to the geometry length unit before the raster is built; re-adding a
     * known grid replaces its raster in the map and in every object rasterization.
     */
    public void addRasters(Collection<? extends Grid> grids)
    {
        Unit lu = Geometry.GEOM_LENGTH_UNIT;

        for (Grid g : grids)
        {
            // initialize the raster
            double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
            double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
            double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);

            Raster3D<FDSObject> raster = new Raster3D<FDSObject>(
                    FDSObject.class, xDiv, yDiv, zDiv);
            d_gridRasterMap.put(g, raster);

            // add to the obj rasterizations
            for (FDSObjectRasterization objRaster : d_objRasters.values())
            {
                // Existing object rasterizations gain the new grid; objects added later pick it up
                // through the constructor.
                objRaster.addGrid(g, raster);
            }
        }

        syncRasterizableObjects();
    }

    public void removeRasters(Collection<? extends Grid> grids)
    {
        for (Grid g : grids)
        {
            d_gridRasterMap.remove(g);

            // remove from the obj rasterizations
            for (FDSObjectRasterization objRaster : d_objRasters.values())
            {
                // Each object rasterization fires its own change event for every removed grid.
                objRaster.removeGrid(g);
            }
        }

        syncRasterizableObjects();
    }

    public void updateRasters(Collection<? extends Grid> grids)
    {
        // An empty collection returns before syncRasterizableObjects, so no sync runs.
        if (grids.isEmpty())
        {
            return;
        }

        Unit lu = Geometry.GEOM_LENGTH_UNIT;

        for (Grid g : grids)
        {
            Raster3D<FDSObject> raster = d_gridRasterMap.get(g);

            // shouldn't be able to add a rasterization without adding a
            // raster
            assert (raster != null);

            // update the raster
            double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
            double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
            double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);
            // Changes the divisions of the existing raster rather than replacing it, so references
            // held by per-grid rasterizations stay valid; gridChanged then tells each one to
            // refresh.
            raster.setDivisions(xDiv, yDiv, zDiv);

            // the raster has been updated, so notify obj rasterizations
            // that they need to be updated
            for (FDSObjectRasterization objRaster : d_objRasters.values())
            {
                objRaster.gridChanged(g);
            }
        }

        syncRasterizableObjects();
    }

    public void addObjects(Collection<? extends FDSObject> objs)
    {
        for (FDSObject obj : objs)
            addObject(obj);
    }

    /**
     * Returns false and parks the object in d_unrastObjs when it is not rasterizable; otherwise
     * builds its rasterization over every current grid and fires an added event.
     */
    public boolean addObject(FDSObject obj)
    {
        if (!obj.isRasterizable())
        {
            d_unrastObjs.add(obj);
            return false;
        }

        FDSObjectRasterization objRaster = new FDSObjectRasterization(obj,
                d_gridRasterMap, this);
        d_objRasters.put(obj, objRaster);

        d_events.objectAdded(objRaster);

        return true;
    }

    public void removeObjects(Collection<? extends FDSObject> objs)
    {
        for (FDSObject obj : objs)
            removeObject(obj);
    }

    public void removeObject(FDSObject obj)
    {
        // An object with no rasterization is only dropped from the unrasterized set, and no event
        // is fired.
        FDSObjectRasterization objRaster = d_objRasters.remove(obj);
        if (objRaster != null)
        {
            // The object's cells are removed from the rasters before listeners hear of the
            // removal.
            objRaster.unrasterize();
            d_events.objectRemoved(objRaster);
        }
        else
        {
            d_unrastObjs.remove(obj);
        }
    }

    /**
     * Handles three cases per object: unrasterized and now rasterizable is added, rasterized and
     * still rasterizable is refreshed, rasterized and no longer rasterizable is moved to the
     * unrasterized set. An object with no rasterization that is still not rasterizable is left
     * alone.
     */
    public void updateObjects(Collection<? extends FDSObject> objs)
    {
        for (FDSObject obj : objs)
        {
            FDSObjectRasterization objRaster = d_objRasters.get(obj);

            if (objRaster == null)
            {
                // if the obj has become rasterizable, add it
                if (obj.isRasterizable())
                {
                    d_unrastObjs.remove(obj);
                    addObject(obj);
                }
            }
            else if (obj.isRasterizable())
            {
                objRaster.objChanged();
            }
            else
            {
                // the obj is no longer rasterizable, so move it to the
                // unrasterized set
                removeObject(obj);
                d_unrastObjs.add(obj);
            }
        }
    }

    /**
     * Returns the shared event object so the caller can read the changes built up during
     * rasterization.
     */
    public FDSRasterDomainEvent rasterizeObjects()
    {
        for (FDSObjectRasterization rast : d_objRasters.values())
        {
            rast.rasterize();
        }

        return d_events;
    }

    /**
     * The grid must have a raster; the assert only checks this when assertions are enabled.
     */
    public FDSObject[] getFrags(Grid g, boolean mergeCells)
    {
        Raster3D<FDSObject> raster = d_gridRasterMap.get(g);

        assert (raster != null);

        return raster.getFrags(mergeCells);
    }

    /**
     * Gathers the raster fragments of every grid in key-set order.
     */
    public Collection<FDSObject> getFrags(boolean mergeCells)
    {
        Collection<FDSObject> frags = new ArrayList<FDSObject>();

        for (Grid g : d_gridRasterMap.keySet())
        {
            FDSObject[] gridFrags = getFrags(g, mergeCells);
            frags.addAll(Arrays.asList(gridFrags));
        }

        return frags;
    }

    /**
     * Builds the full fragment list first, then wraps it in a view filtered by type.
     */
    public Collection<FDSObject> getFrags(Class type, boolean mergeCells)
    {
        Collection<FDSObject> frags = getFrags(mergeCells);
        return new FilteredCollection<FDSObject>(frags, type);
    }

    /**
     * Returns the live key set of the grid map, which follows later adds and removes.
     */
    public Collection<Grid> getRasterGrids()
    {
        return d_gridRasterMap.keySet();
    }

    public Collection<FDSObject> getRasterObjects()
    {
        return d_objRasters.keySet();
    }

    public FDSObjectRasterization getRasterization(FDSObject obj)
    {
        return d_objRasters.get(obj);
    }

    /**
     * Objects without a rasterization, such as unrasterizable ones or those never added, are left
     * out, so the result can be shorter than objs.
     */
    public Collection<FDSObjectRasterization> getRasterizations(
            Collection<? extends FDSObject> objs)
    {
        Collection<FDSObjectRasterization> rasts =
            new ArrayList<FDSObjectRasterization>(objs.size());
        for (FDSObject obj : objs)
        {
            FDSObjectRasterization rast = d_objRasters.get(obj);

            if (rast != null)
            {
                rasts.add(rast);
            }
        }

        return rasts;
    }

}
