/*
 * Supplies TransformTask with a scale about a base point, compounding the per-axis factors so that
 * iteration i scales by each factor to the power i. The base is converted once to geometry length
 * units, and the factors are copied into the task's own vector.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

public class ScaleTask extends TransformTask
{
   private final Point3d d_base;
   private final Tuple3d d_scale;

   public ScaleTask(PyroMod mediator,
         Collection<? extends IPyroObject> objects, 
         int n, UnitPoint3D base, Tuple3d scale)
   {
      super(mediator, objects, n);
      d_base = base.getPoint3dValue(Geometry.LU);
      d_scale = new Vector3d(scale);
   }

   private static class Transform
   {
      private Tuple3d d_scale;
      private Matrix4d d_matrix;
   }

   @Override
   public ITransform getXFormForIteration(int i)
   {
      // Compounding example: a factor of 2 gives 1 for i = 0, 2 for i = 1 and 8 for i = 3; even a
      // factor of 0 gives 1 for i = 0.
      double scalex = Math.pow(d_scale.x, i);
      double scaley = Math.pow(d_scale.y, i);
      double scalez = Math.pow(d_scale.z, i);

      ITransform xform = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
      xform = xform.concatenate(TransformUtil.scale(scalex, scaley, scalez));
      xform = xform.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
      return xform;
   }
}
