/*
 * Builds one fixed mirror transform from up to three axis-aligned planes and gives TransformTask
 * that same transform for every iteration. Each non-null plane coordinate, converted to geometry
 * length units, adds a reflection across a plane normal to that axis; null coordinates are
 * skipped.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;

public class MirrorTask extends TransformTask
{
   private final ITransform d_xform;

   public MirrorTask(PyroMod mediator,
         Collection<? extends IPyroObject> objects, 
         int n, UnitDouble xPlane, UnitDouble yPlane, UnitDouble zPlane)
   {
      super(mediator, objects, n);

      // Starting from the identity means a task with all three planes null leaves objects where
      // they are.
      ITransform xform = TransformUtil.IDENTITY;

      if(zPlane != null)
         xform = xform.concatenate(TransformUtil.mirror(new Plane3d(0, 0, 1,
               -zPlane.getValue(Geometry.LU))));
      if(yPlane != null)
         xform = xform.concatenate(TransformUtil.mirror(new Plane3d(0, 1, 0,
               -yPlane.getValue(Geometry.LU))));
      if(xPlane != null)
         xform = xform.concatenate(TransformUtil.mirror(new Plane3d(1, 0, 0,
               -xPlane.getValue(Geometry.LU))));
      d_xform = xform;
   }

   @Override
   public ITransform getXFormForIteration(int i)
   {
      return d_xform;
   }
}
