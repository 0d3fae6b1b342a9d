/*
 * Supplies the per-iteration matrix for a repeated rotation: iteration i turns the objects about
 * the axis through the base point by i times the step angle, so the base point stays fixed.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

/**
 * Rotate some object N times
 */
public class RotateTask extends TransformTask
{
	private final Point3d d_base;
	private final Vector3d d_rotateAxis;
	private final double d_angle;
	
	
	/**
	 * @see TransformTask#TransformTask(PyroMod, Collection, int)
	 */
	public RotateTask(PyroMod mediator, Collection<? extends IPyroObject> objects,
		int n, UnitPoint3D base, Vector3d rotateAxis, UnitDouble angle)
	{
		super(mediator, objects, n);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_rotateAxis = new Vector3d(rotateAxis);
		// Converted to radians once, so each iteration only has to multiply.
		d_angle = angle.getValue(SI.RADIAN);
	}
	
	
	/**
	 * @see TransformTask#getXFormForIteration(int)
	 */
	public Matrix4d getXFormForIteration(int i)
	{
		// The angle grows linearly, so a π/2 step at i = 3 gives 3π/2, and i = 0 gives the
		// identity.
		double angle = d_angle * i;
		// Composed as T(base)·R·T(-base), so a point is shifted to the origin, rotated, then
		// shifted back.
		Matrix4d matrix = Util.translateMat(d_base.x, d_base.y, d_base.z);
		matrix.mul(Util.rotMat(d_rotateAxis.x, d_rotateAxis.y, d_rotateAxis.z, angle));
		matrix.mul(Util.translateMat(-d_base.x, -d_base.y, -d_base.z));
		return matrix;
	}
}
