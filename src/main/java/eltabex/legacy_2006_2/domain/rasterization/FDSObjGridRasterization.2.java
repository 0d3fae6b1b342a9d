package eltabex.legacy_2006_2.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.IFace;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Util;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.ARasterization;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.IFragGenerator;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.Raster3D;

/**
 * Rasterization of one object on one grid; it owns the face and interior rasterizations it adds to
 * the shared raster.
 */
public class FDSObjGridRasterization
{

    private final Grid d_grid;
    
    private final FDSObject d_obj;
    
    private final FDSObjectRasterization d_parentRast;
    
    private final Raster3D<FDSObject> d_raster;
    
    private ObjectRasterization d_interiorRasterization = null;
    
    private ObjectRasterization[] d_faceRasterizations = null;
    
    private boolean d_rasterDirty = true;
    
    private boolean d_updatesPaused = false;
    
    public FDSObjGridRasterization(FDSObject obj, Grid g,
            FDSObjectRasterization parentRast, Raster3D<FDSObject> raster)
    {
        d_parentRast = parentRast;
        d_grid = g;
        d_raster = raster;
        d_obj = obj;
    }

    /**
     * The raster is marked dirty so the next rasterize call rebuilds both the face and interior
     * rasterizations.
     */
    protected void gridChanged()
    {
        d_rasterDirty = true;
        
        // drop the rasterizations without removing them from the raster
        d_faceRasterizations = null;
        d_interiorRasterization = null;
    }
    
    /**
     * Cells are removed from the raster before the data is marked dirty, so stale cells of the old
     * shape never stay behind.
     */
    protected void objChanged()
    {
        unrasterize();
        d_rasterDirty = true;
    }
    
    protected void rasterize()
    {
        // Does nothing when the raster is not dirty, so repeated calls are cheap.
        if(d_rasterDirty)
        {
            Unit lu = Geometry.GEOM_LENGTH_UNIT;
            
            // Cell changes made while the raster is filled are held back, and one change event is
            // sent at the end instead.
            d_updatesPaused = true;
            
            d_faceRasterizations = new ObjectRasterization[d_obj.getNumFaces()];
            
            // A solid object is rasterized as a whole, with its interior and faces, while a
            // non-solid one has each face rasterized as a separate convex polygon and has no
            // interior.
            if(d_obj.isSolid())
            {
                Point3d[][] polys = new Point3d[d_obj.getNumFaces()][];
                for(int m=0; m<d_obj.getNumFaces(); m++)
                {
                    IFace face = d_obj.getFace(m);
                    
                    d_faceRasterizations[m] = new ObjectRasterization(
                            face.getFDSFragGenerator());
                    
                    UnitPoint3D[] unitVerts = face.getVerts();
                    polys[m] = Util.convertArray(lu, unitVerts);
                }
                
                d_interiorRasterization = new ObjectRasterization(
                        d_obj.getInteriorFragGenerator());
                
                d_raster.rasterizeSolid(d_interiorRasterization,
                        d_faceRasterizations, polys);
            }
            else
            {
                for(int m=0; m<d_obj.getNumFaces(); m++)
                {
                    IFace face = d_obj.getFace(m);
                    
                    d_faceRasterizations[m] =
                        new ObjectRasterization(face.getFDSFragGenerator());
                    UnitPoint3D[] unitVerts = face.getVerts();
                    Point3d[] verts = Util.convertArray(lu, unitVerts);
                    d_raster.rasterizeConvexPolygon(d_faceRasterizations[m],
                            verts);
                }
                
                
                d_interiorRasterization = null;
            }
            
            // Updates are resumed before the dirty flag is cleared and the event is sent, so
            // fireChanged is not skipped.
            d_updatesPaused = false;
            
            d_rasterDirty = false;
            
            fireChanged();
        }
    }
    
    protected void unrasterize()
    {
        /*
         * if the obj has already been unrasterized, return. This check also
         * covers this var being null
         */
        if(d_faceRasterizations == null)
        {
            return;
        }
        
        // Removing cells raises cell events, which are held back here and no change event is sent
        // afterwards.
        d_updatesPaused = true;
        
        for (ObjectRasterization rast : d_faceRasterizations)
        {
            d_raster.removeRasterization(rast);
        }
        
        if (d_interiorRasterization != null)
        {
            d_raster.removeRasterization(d_interiorRasterization);
        }
        
        d_faceRasterizations = null;
        d_interiorRasterization = null;
        
        d_updatesPaused = false;
    }
    
    public ObjectRasterization getInteriorRasterization()
    {
        return d_interiorRasterization;
    }

    /**
     * Returns an empty array while not rasterized, so callers can loop without a null check.
     */
    public ObjectRasterization[] getFaceRasterizations()
    {
        if (d_faceRasterizations == null)
        {
            return new ObjectRasterization[0];
        }
        return d_faceRasterizations;
    }

    /**
     * Collects frags for every face rasterization and, for solid objects, the interior one too.
     */
    public Collection<FDSObject> getFrags(boolean mergeCells)
    {
        ObjectRasterization[] rasts = getFaceRasterizations();
        ObjectRasterization interiorRast = getInteriorRasterization();
        
        List<ObjectRasterization> allRasts =
            new ArrayList<ObjectRasterization>(Arrays.asList(rasts));
        
        if(interiorRast != null)
        {
            allRasts.add(interiorRast);
        }
        
        return Arrays.asList(
                (FDSObject[]) d_raster.getFrags(allRasts, mergeCells));
    }
    
    public int getNumCells()
    {
        int totalNumCells = 0;
        
        for(ObjectRasterization rast : getFaceRasterizations())
        {
            totalNumCells += rast.getCells().size();
        }
        
        ObjectRasterization interiorRast = getInteriorRasterization();
        if(interiorRast != null)
        {
            totalNumCells += interiorRast.getCells().size();
        }
        
        return totalNumCells;
    }
    
    /**
     * Cell changes made while updates are paused are dropped, not queued.
     */
    private void fireChanged()
    {
        if(d_updatesPaused)
        {
            return;
        }
        
        d_parentRast.fireChanged();
    }
    
    /**
     * Rasterization of one face or interior, tied to the enclosing grid rasterization so its cell
     * changes go up to it.
     */
    public class ObjectRasterization extends ARasterization<FDSObject>
    {

        private final IFDSFragGenerator d_fragGenerator;

        public ObjectRasterization(IFDSFragGenerator gen)
        {
            d_fragGenerator = gen;
        }

        @Override
        public IFragGenerator<? extends FDSObject> getFragGenerator()
        {
            return d_fragGenerator;
        }

        public IFDSFragGenerator getFDSFragGenerator()
        {
            return d_fragGenerator;
        }

        /*
         * cell changes are reported through the enclosing grid rasterization,
         * which holds them back while updates are paused
         */
        @Override
        public void addCell(Point3i cell)
        {
            super.addCell(cell);
            FDSObjGridRasterization.this.fireChanged();
        }

        @Override
        public void removeCell(Point3i cell)
        {
            super.removeCell(cell);
            FDSObjGridRasterization.this.fireChanged();
        }

        @Override
        public void clear()
        {
            super.clear();
            FDSObjGridRasterization.this.fireChanged();
        }

    }
}
