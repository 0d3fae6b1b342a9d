/*
 * Models a measuring device that reports an integrated quantity through an axis-aligned rectangle.
 * It also keeps a direction code saying whether flow is counted along the positive or negative
 * normal of the rectangle's plane, or both. Geometry leaves the device as a FlowMsrGeom, a
 * rectangle copy that also carries the direction code, so a geometric transform can recompute the
 * code. setGeom reads such a shape back into the rectangle and direction fields.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.domain.devices.IAARectDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.HashPool;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

public class FlowMeasurer extends AMeasuringDevc implements IAARectDevice
   {
static final long serialVersionUID = 1L;

   public static final int FLOWDIR_POS = 0;
   public static final int FLOWDIR_NEG = 1;
   public static final int FLOWDIR_BOTH = 2;

   private AARectangle d_rect;
   private int d_flowDir;

   public FlowMeasurer(String name,IQuantity measurment,AARectangle rect,int flowDir)
      {
      super(name,measurment);
      d_rect = rect;
      d_flowDir = flowDir;
      }

   public boolean equals(Object obj)
      {
      if(!(obj instanceof FlowMeasurer))
         return false;
      FlowMeasurer flow = (FlowMeasurer)obj;
      return (super.equals(obj) && d_flowDir == flow.d_flowDir && d_rect.equals(flow.d_rect));
      }

   /**
    * Gives FLOWDIR_NEG when the vector lies within 1e-9 per component of one of the three negative
    * unit axes, and FLOWDIR_POS otherwise; for example (0,-1,0) maps to NEG, while (1,0,0) or a
    * tilted (0.7,0.7,0) both map to POS.
    */
   private static int toFlowDir(Vector3d vec)
      {
      return (vec.epsilonEquals(GeomConstants.VEC3D_XNEG,1e-9) ||
              vec.epsilonEquals(GeomConstants.VEC3D_YNEG,1e-9) ||
              vec.epsilonEquals(GeomConstants.VEC3D_ZNEG,1e-9)) ?
              FLOWDIR_NEG : FLOWDIR_POS;
      }

   /**
    * Picks the unit axis vector normal to the rectangle's plane, signed by the direction code;
    * returns null for FLOWDIR_BOTH, for any other code, or for a plane value other than X, Y or Z.
    */
   private static Vector3d toFlowVec(AARectangle rect,int dir)
      {
      switch(rect.d_plane)
         {
         case AARectangle.X:
            switch(dir)
               {
               case FLOWDIR_POS:
                  return GeomConstants.VEC3D_XPOS;
               case FLOWDIR_NEG:
                  return GeomConstants.VEC3D_XNEG;
               default:
                  return null;
               }
         case AARectangle.Y:
            switch(dir)
               {
               case FLOWDIR_POS:
                  return GeomConstants.VEC3D_YPOS;
               case FLOWDIR_NEG:
                  return GeomConstants.VEC3D_YNEG;
               default:
                  return null;
               }
         case AARectangle.Z:
            switch(dir)
               {
               case FLOWDIR_POS:
                  return GeomConstants.VEC3D_ZPOS;
               case FLOWDIR_NEG:
                  return GeomConstants.VEC3D_ZNEG;
               default:
                  return null;
               }
         }
      return null;
      }

   /**
    * Rectangle subclass used as the device's editable geometry; its fields are copied from the
    * base rectangle, and flowDir travels with it through transforms.
    */
   private static class FlowMsrGeom extends AARectangle
      {
      private static final long serialVersionUID = 1011009642198541349L;
      public final int flowDir;

      public FlowMsrGeom(AARectangle baseRect,int flowDir)
         {
         super(baseRect.d_plane,baseRect.d_planeVal,
               baseRect.d_minx,baseRect.d_miny,
               baseRect.d_maxx,baseRect.d_maxy);
         this.flowDir = flowDir;
         }

      public FlowMsrGeom optimize(HashPool<Point3d> pool)
         { return this; }

      public IDOF getDOF()
         { return IDOF.ALIGNED; }

      /**
       * Maps the two bounding-box corners through the matrix and builds a new axis-aligned
       * rectangle from them, then carries the direction across: a plane-X rectangle marked POS
       * whose normal (1,0,0) comes out of the matrix as (-1,0,0) becomes NEG.
       */
      public FlowMsrGeom transform(final Matrix4d xform)
         {
         AABox bb = new AABox();
         getBoundingBox(bb);
         final Point3d p1 = Util3D.xform(xform,bb.getMin());
         final Point3d p2 = Util3D.xform(xform,bb.getMax());
         final AARectangle newRect = AARectangle.construct(p1,p2);

         int newFlowDir = flowDir;
         // FLOWDIR_BOTH is kept unchanged, since toFlowVec would give null for it.
         if(flowDir != FLOWDIR_BOTH)
            {
            Vector3d flowVec = toFlowVec(this,flowDir);
            flowVec.normalize();
            flowVec = Util3D.xform(xform,flowVec);
            newFlowDir = toFlowDir(flowVec);
            }

     return new FlowMsrGeom(newRect,newFlowDir);
         }
      }

   public AARectangle getRect()
      { return d_rect; }

   public void setRect(AARectangle rect)
      {
      d_rect = rect;
      changedEvt();
      }

   public int getFlowDir()
      { return d_flowDir; }

   public void setFlowDir(int dir)
      {
      d_flowDir = dir;
      changedEvt();
      }

   static public QuantityType getQuantityType()
      { return QuantityType.INTEGRATED; }

   static public int getOutputType()
      { return 2; }

   public static IObjectFilter<Quantity> getQuantityFilter()
      { return new QuantityUtil.TypeFilter(getOutputType(),getQuantityType()); }

      // RENDERING CAPABILITIES
   private static final IPrimProps s_primProps = 
      new IPrimProps.Face(new Color(1.0f,1.0f,0.0f,0.5f),null,false);

   public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
      { return new DisplayGeom(getGeom(),s_primProps); }

   /**
    * Each call builds a fresh FlowMsrGeom whose coordinates are copied out of d_rect, so edits to
    * the returned shape do not reach the device until setGeom is called.
    */
   public IGeom getGeom()
      { return new FlowMsrGeom(d_rect,d_flowDir); }

   public void setGeom(IGeom geom,boolean optimizeGeom)
      {
      // The finalized shape decides the branch: a FlowMsrGeom updates rectangle and direction, a
      // plain AARectangle updates only the rectangle and keeps the current direction, and anything
      // else is ignored.
      geom = Geometry.finalize(geom,optimizeGeom);
      if(geom instanceof FlowMsrGeom)
         {
         final FlowMsrGeom f = (FlowMsrGeom)geom;
         // Both setters call changedEvt, so they run between pauseUpdates and resumeUpdates; the
         // rectangle is rebuilt as a plain AARectangle so the stored field is not the geometry
         // subclass.
         pauseUpdates();
         setRect(new AARectangle(f.d_plane,f.d_planeVal,
                                 f.d_minx,f.d_miny,
                                 f.d_maxx,f.d_maxy));
         setFlowDir(f.flowDir);
         resumeUpdates();
         }
      else if(geom instanceof AARectangle)
         setRect((AARectangle)geom);
      }
   }
