package eltabex.legacy_2012_1.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

/**
 * Transform that scales repeatedly
 */
public class ScaleTask extends TransformTask
{
	private final Point3d d_base;
	private final Tuple3d d_scale;
	

	/**
	 * @see TransformTask#TransformTask(PyroMod, Collection, int)
	 */
	public ScaleTask(PyroMod mediator, 
		Collection<? extends IPyroObject> objects, int n,
		UnitPoint3D base, Tuple3d scale) 
	{
		super(mediator, objects, n);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_scale = new Vector3d(scale);
	}


	/**
	 * Contains the scale tuple and matrix resulting from
	 * a given scaling step using passed exponent
	 */
	private static class Transform
	{
		private Tuple3d d_scale;
		private Matrix4d d_matrix;
	}
	

	/**
	 * @see TransformTask#getXFormForIteration(int)
	 */
	public Matrix4d getXFormForIteration(int i)
	{
		// get repeated scaling values
		double scalex = Math.pow(d_scale.x, i);
		double scaley = Math.pow(d_scale.y, i);
		double scalez = Math.pow(d_scale.z, i);
		
		// get concatenated scaling matrix
		Matrix4d matrix = Util.translateMat(d_base.x, d_base.y, d_base.z);
		matrix.mul(Util.scaleMat(scalex, scaley, scalez));
		matrix.mul(Util.translateMat(-d_base.x, -d_base.y, -d_base.z));
		return matrix;
	}
}
