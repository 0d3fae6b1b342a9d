/*
 * Scales objects about a fixed base point as a TransformTask, giving each iteration its own
 * per-axis factors and building each object's scale task from them.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class ScaleTask extends TransformTask {
	private final UnitPoint3D d_base;
	private final Tuple3d d_scale;
	
	public ScaleTask(PyroMod mediator, Collection<? extends FDSObject> objects, int mode, int n,
			UnitPoint3D base, Tuple3d scale) {
		super(mediator, objects, mode, n);
		
		d_base = (UnitPoint3D)base.clone();
		d_scale = new Vector3d(scale);
	}

	private static class Transform {
		private Tuple3d d_scale;
	}
	
	protected Object getXFormForIteration(int i) {
		Transform xform = new Transform();
		xform.d_scale = new Vector3d();
		// Factors compound with each iteration: a scale of (2, 1, 0.5) at iteration 3 gives (8, 1,
		// 0.125), and iteration 0 gives (1, 1, 1).
		xform.d_scale.x = Math.pow(d_scale.x, i);
		xform.d_scale.y = Math.pow(d_scale.y, i);
		xform.d_scale.z = Math.pow(d_scale.z, i);
		return xform;
	}
	
	protected Task taskTransformObject(FDSObject o, Object xform) {
		assert(xform instanceof Transform);
		return o.taskScaleObject(d_base, ((Transform)xform).d_scale);
	}
}
