/*
 * Builds repeated translation transforms. The offset is converted to Geometry.LU once, at
 * construction. The matrix for each iteration moves by the offset times the iteration number.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class TranslateTask extends TransformTask{
	
	private final Point3d d_offset;
	
	@Override
	public Matrix4d getXFormForIteration(int iteration){
		// Scaling a copy keeps d_offset unchanged; for example, an offset of (2,0,1) at iteration
		// 3 gives a translation of (6,0,3).
		Point3d offset = new Point3d(d_offset); offset.scale(iteration);
		return Util.translateMat(offset.x, offset.y, offset.z);
	}
	
	public TranslateTask(PyroMod mediator, Collection<? extends IPyroObject> objs, int n, UnitPoint3D offset){
		super(mediator, objs, n);
		this.d_offset = offset.getPoint3dValue(Geometry.LU);
	}

}
