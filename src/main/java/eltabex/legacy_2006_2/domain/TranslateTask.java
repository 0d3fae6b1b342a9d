package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class TranslateTask extends TransformTask
{
	private static class Transform
	{
		private UnitPoint3D d_offset;
	}
	
	private final UnitPoint3D d_offset;
	
	/**
	 * The offset is cloned, so later changes to the caller's object do not affect this task.
	 */
	public TranslateTask(PyroMod mediator, 
			Collection<? extends FDSObject> objects,
			int mode, int n, 
			UnitPoint3D offset)
	{
		super(mediator, objects, mode, n);
		// take a copy since we may not own it
		d_offset = (UnitPoint3D)offset.clone();
	}

	/**
	 * Scales the offset by i in meters; for example, an offset of (1,0,2) m with i=3 gives (3,0,6)
	 * m.
	 */
	protected Object getXFormForIteration(int i)
	{
		// offset scaled by i
		Point3d offset = d_offset.getValue(SI.METER).getP3d();
		offset.scale(i);
		
		Transform xform = new Transform();
		xform.d_offset = new UnitPoint3D(offset, SI.METER);
		
		// give back a fresh copy rather than d_offset itself
		return xform;
	}
	
	/**
	 * The xform must come from getXFormForIteration of this same class.
	 */
	protected Task taskTransformObject(FDSObject obj, Object xform)
	{
		assert xform instanceof Transform;
		return obj.taskTranslateObject(((Transform)xform).d_offset);
	}
}
