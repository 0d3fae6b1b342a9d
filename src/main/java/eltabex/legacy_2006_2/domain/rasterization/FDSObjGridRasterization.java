/*
 * Keeps one object's rasterization on one grid's 3D raster. The cells are split into one
 * ObjectRasterization per face plus, for solid objects only, one for the interior. rasterize
 * rebuilds them only while the dirty flag is set; gridChanged and objChanged set that flag, and
 * objChanged first removes the old cells through unrasterize. Every cell edit calls back into
 * fireChanged, which forwards to the parent FDSObjectRasterization unless updates are paused. As a
 * result, a bulk rasterize sends one notification at its end, and unrasterize sends none.
 */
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

public class FDSObjGridRasterization
{
   private final Grid d_grid;
   private final FDSObject d_obj;
   private final FDSObjectRasterization d_parentRast;
   private final Raster3D<FDSObject> d_raster;
   /**
    * True when the stored rasterizations may not match the object or grid. It starts true, so the
    * first rasterize call builds them.
    */
   private boolean d_rasterDirty;
   /**
    * While true, fireChanged drops the notifications that cell edits would send.
    */
   private boolean d_updatesPaused;
   /**
    * Null for non-solid objects and whenever nothing is currently rasterized.
    */
   private ObjectRasterization d_interiorRasterization = null;
   /**
    * Indexed like the object's faces. Null until rasterize runs, and again after gridChanged or
    * unrasterize.
    */
   private ObjectRasterization[] d_faceRasterizations = null;

   public FDSObjGridRasterization(FDSObject obj, Grid g, FDSObjectRasterization parentRast, Raster3D<FDSObject> raster)
   {
      super();
      d_rasterDirty = true;
      d_updatesPaused = false;

      d_parentRast = parentRast;
      d_grid = g;
      d_raster = raster;
      d_obj = obj;
   }

   /**
    * Unlike objChanged, this only forgets the current rasterizations; it does not call
    * removeRasterization on the raster.
    */
   protected void gridChanged()
   {
      d_rasterDirty = true;
      d_faceRasterizations = null;
      d_interiorRasterization = null;
   }

   protected void objChanged()
   {
      // Old cells leave the raster now, so the next rasterize starts from no cells for this
      // object.
      unrasterize();
      d_rasterDirty = true;
   }

   protected void rasterize()
   {
      if (d_rasterDirty)
      {
         Unit lu = Geometry.GEOM_LENGTH_UNIT;
         // Pausing stops each added cell from firing its own notification; a single fireChanged
         // follows once the rebuild finishes.
         d_updatesPaused = true;
         d_faceRasterizations = new ObjectRasterization[d_obj.getNumFaces()];

         // rasterize a solid obj.
         if (d_obj.isSolid())
         {
            // create array of faces that define the hull of the object.
            Point3d[][] polys = new Point3d[d_obj.getNumFaces()][];
            // Every face gets its rasterization before the solid is processed, because
            // rasterizeSolid takes them as the targets for cells lying on the hull.
            for (int m = 0; m < d_obj.getNumFaces(); m++)
            {
               IFace face = d_obj.getFace(m);
               d_faceRasterizations[m] = new ObjectRasterization(face.getFDSFragGenerator());
               UnitPoint3D[] unitVerts = face.getVerts();
               // Vertices become plain doubles in the geometry length unit, the same unit the
               // generators use to rebuild fragment corners.
               polys[m] = Util.convertArray(lu, unitVerts);
            }
            // rasterize the solid. Cells on the faces are rasterized to the
            // corresponding face rasterization.
            d_interiorRasterization = new ObjectRasterization(d_obj.getInteriorFragGenerator());
            d_raster.rasterizeSolid(d_interiorRasterization, d_faceRasterizations, polys);
         }
         // rasterize a non-solid obj.
         else
         {
            // simply rasterize all the faces of the object.
            for (int m = 0; m < d_obj.getNumFaces(); m++)
            {
               IFace face = d_obj.getFace(m);
               d_faceRasterizations[m] = new ObjectRasterization(face.getFDSFragGenerator());
               UnitPoint3D[] unitVerts = face.getVerts();
               Point3d verts[] = Util.convertArray(lu, unitVerts);
               // Each face of a non-solid object is rasterized on its own as a convex polygon, so
               // no cells between faces are filled.
               d_raster.rasterizeConvexPolygon(d_faceRasterizations[m], verts);
            }
            d_interiorRasterization = null;
         }

         d_updatesPaused = false;

         // Cleared only after the whole rebuild, so a call that throws partway leaves the flag
         // set.
         d_rasterDirty = false;

         // Called after unpausing, otherwise this notification would be dropped too.
         fireChanged();
      }
   }

   protected void unrasterize()
   {
      // Nothing to remove when no rasterizations are held.
      if (d_faceRasterizations == null)
         return;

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

   public ObjectRasterization[] getFaceRasterizations()
   {
      if (d_faceRasterizations == null)
         return new ObjectRasterization[0];

      return d_faceRasterizations;
   }

   public Collection<FDSObject> getFrags(boolean mergeCells)
   {
      ObjectRasterization[] rasts = getFaceRasterizations();
      ObjectRasterization interiorRast = getInteriorRasterization();
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
      // interior rasterization may need appending.
      List<ObjectRasterization> allRasts = new ArrayList<ObjectRasterization>(Arrays.asList(rasts));
      if (interiorRast != null)
         allRasts.add(interiorRast);
      return Arrays.asList(d_raster.getFrags(allRasts, mergeCells));
   }

   /**
    * Sums the cell counts of all held rasterizations. For example, faces with 4, 4 and 2 cells
    * plus an interior with 10 give 20; the result is 0 before rasterize runs.
    */
   public int getNumCells()
   {
      int totalNumCells = 0;
      for (ObjectRasterization rast : getFaceRasterizations())
         totalNumCells += rast.getCells().size();
      ObjectRasterization interiorRast = getInteriorRasterization();
      if (interiorRast != null)
         totalNumCells += interiorRast.getCells().size();
      return totalNumCells;
   }

   private void fireChanged()
   {
      if (d_updatesPaused)
         return;

      d_parentRast.fireChanged();
   }

   /**
    * Cell set for one face or the interior, paired with the generator that turns its cells into
    * fragments. Being an inner class, each add, remove or clear notifies the enclosing grid
    * rasterization.
    */
   public class ObjectRasterization extends ARasterization<FDSObject>
   {
      private final IFDSFragGenerator d_fragGenerator;

      public ObjectRasterization(IFDSFragGenerator gen)
      {
         d_fragGenerator = gen;
      }

      public IFragGenerator<? extends FDSObject> getFragGenerator()
      {
         return d_fragGenerator;
      }

      /**
       * Same generator as getFragGenerator, typed for callers that need the FDS-specific
       * interface.
       */
      public IFDSFragGenerator getFDSFragGenerator()
      {
         return d_fragGenerator;
      }

      public void addCell(Point3i cell)
      {
         super.addCell(cell);
         FDSObjGridRasterization.this.fireChanged();
      }

      public void removeCell(Point3i cell)
      {
         super.removeCell(cell);
         FDSObjGridRasterization.this.fireChanged();
      }

      public void clear()
      {
         super.clear();
         FDSObjGridRasterization.this.fireChanged();
      }
   }

}
