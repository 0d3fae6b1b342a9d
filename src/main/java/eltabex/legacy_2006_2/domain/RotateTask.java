/*
 * Rotates objects about a fixed base point and axis as a TransformTask, supplying an angle for
 * each iteration and building each object's rotation task from it.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class RotateTask extends TransformTask {
	private final UnitPoint3D d_base;
	private final Vector3d d_rotateAxis;
	private final Unit d_angleUnit = SI.RADIAN;
	private final double d_angle;
	
	public RotateTask(PyroMod mediator, Collection<? extends FDSObject> objects, int mode, int n,
			UnitPoint3D base, Vector3d rotateAxis, UnitDouble angle) {
		super(mediator, objects, mode, n);
		d_base = (UnitPoint3D)base.clone();
		d_rotateAxis = new Vector3d(rotateAxis);
		// Stored in radians and multiplied by the iteration number in getXFormForIteration: a 90
		// degree angle becomes about 1.5708, so iteration 3 rotates by about 4.712 radians, while
		// iteration 0 gives no rotation.
		d_angle = angle.getValue(d_angleUnit);
	}

	private static class Transform {
		private UnitDouble d_angle;
	}
	
	protected Object getXFormForIteration(int i) {
		Transform xform = new Transform();
		xform.d_angle = new UnitDouble(d_angle*i, d_angleUnit);
		return xform;
	}
	
	protected Task taskTransformObject(FDSObject o, Object xform) {
		assert xform instanceof Transform;
		return o.taskRotateObject(d_base, d_rotateAxis, ((Transform)xform).d_angle);
	}
}
