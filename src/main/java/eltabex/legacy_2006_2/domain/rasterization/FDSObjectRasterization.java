/*
 * Links one FDSObject to every grid raster of a parent FDSRasterization, holding one
 * FDSObjGridRasterization per Grid. The parent builds it with its current grid-to-raster map and
 * then forwards grid additions, removals and changes, object changes, and rasterize or unrasterize
 * requests. Each request is passed to the per-grid rasterizations, which do the work against the
 * shared Raster3D. Fragments are gathered per grid or across all grids. Removing a grid reports
 * the object as changed through the parent's event object.
 */
package eltabex.legacy_2006_2.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.Raster3D;

public class FDSObjectRasterization
{

    /**
     * Keyed by Grid, so adding the same grid again replaces its per-grid rasterization.
     */
    private final HashMap<Grid, FDSObjGridRasterization> d_gridRasts;

    /**
     * Provides the shared event object that fireChanged reports to.
     */
    private final FDSRasterization d_parentRast;

    private final FDSObject d_obj;

    public FDSObjectRasterization(FDSObject obj,
            Map<Grid, Raster3D<FDSObject>> rasts, FDSRasterization parentRast)
    {
        d_parentRast = parentRast;
        d_gridRasts = new HashMap<Grid, FDSObjGridRasterization>();
        d_obj = obj;

        // Builds one per-grid rasterization for each grid that already has a raster; grids added
        // later arrive through addGrid.
        for (Map.Entry<Grid, Raster3D<FDSObject>> entry : rasts.entrySet())
        {
            addGrid(entry.getKey(), entry.getValue());
        }
    }

    public FDSObject getObject()
    {
        return d_obj;
    }

    /**
     * Fires no event, unlike removeGrid; the parent adds the grid before it syncs rasterizable
     * objects.
     */
    protected void addGrid(Grid g, Raster3D<FDSObject> raster)
    {
        FDSObjGridRasterization objGridRast = new FDSObjGridRasterization(
                d_obj, g, this, raster);
        d_gridRasts.put(g, objGridRast);
    }

    protected void removeGrid(Grid g)
    {
        // Removing a grid that was never added leaves the map unchanged but still fires a change
        // event.
        d_gridRasts.remove(g);
        fireChanged();
    }

    /**
     * The grid must already have been added, because the looked-up rasterization is used without a
     * null check.
     */
    protected void gridChanged(Grid g)
    {
        FDSObjGridRasterization rast = d_gridRasts.get(g);
        rast.gridChanged();
    }

    protected void objChanged()
    {
        for (FDSObjGridRasterization rast : d_gridRasts.values())
        {
            rast.objChanged();
        }
    }

    protected void fireChanged()
    {
        d_parentRast.getEvents().objectChanged(this);
    }

    protected void rasterize()
    {
        for (FDSObjGridRasterization rast : d_gridRasts.values())
        {
            rast.rasterize();
        }
    }

    protected void unrasterize()
    {
        for (FDSObjGridRasterization rast : d_gridRasts.values())
        {
            rast.unrasterize();
        }
    }

    /**
     * Returns the internal map itself, so changes made by callers alter this rasterization's
     * state.
     */
    public Map<Grid, FDSObjGridRasterization> getObjGridRasterizations()
    {
        return d_gridRasts;
    }

    /**
     * Needs a grid that has been added to this object; mergeCells is passed on to the per-grid
     * rasterization.
     */
    public Collection<FDSObject> getFrags(Grid g, boolean mergeCells)
    {
        FDSObjGridRasterization objGridRast = d_gridRasts.get(g);
        return objGridRast.getFrags(mergeCells);
    }

    /**
     * Collects fragments grid by grid in the map's iteration order; with no grids the result is
     * empty.
     */
    public Collection<FDSObject> getFrags(boolean mergeCells)
    {
        Collection<FDSObject> frags = new ArrayList<FDSObject>();
        for (Grid g : d_gridRasts.keySet())
        {
            frags.addAll(getFrags(g, mergeCells));
        }
        return frags;
    }
}
