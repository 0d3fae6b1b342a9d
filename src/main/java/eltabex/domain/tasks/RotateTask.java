/*
 * Supplies TransformTask with a rotation about an axis through a base point, where iteration i
 * turns objects by i times the step angle. The base point and angle are converted once, to
 * geometry length units and radians.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class RotateTask extends TransformTask
{
   private final Point3d d_base;
   private final Vector3d d_rotateAxis;
   private final double d_angle;

   public RotateTask(PyroMod mediator,
         Collection<? extends IPyroObject> objects, 
         int n, UnitPoint3D base, Vector3d rotateAxis, UnitDouble angle)
   {
      super(mediator, objects, n);
      d_base = base.getPoint3dValue(Geometry.LU);
      d_rotateAxis = new Vector3d(rotateAxis);
      d_angle = angle.getValue(SI.RADIAN);
   }

   @Override
   public ITransform getXFormForIteration(int i)
   {
      // The angle grows linearly: a 30 degree step gives 0 for i = 0 and 60 degrees for i = 2.
      double angle = d_angle * i;

      // Translating by the base, rotating, then translating back pivots the rotation on the base
      // point instead of the origin.
      ITransform xform = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
      xform = xform.concatenate(TransformUtil.rotate(
            d_rotateAxis.x, d_rotateAxis.y, d_rotateAxis.z, angle));
      xform = xform.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
      return xform;
   }
}
