package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.util.TaskProgress;

/**
 * Collector of intersection tests.
 */
public interface IIsectCollector {
	
	/**
	 * Add an intersection.  We provide the object that tested positive
	 * for intersecting, the point of intersection, the geometry type
	 * that was searched for, and the primitive that contains
	 * the point of intersection.
	 */
	public void add( Object obj, Point3d isectPoint, GeomType type, IPrimitive prim );

	
	/**
	 * Add an intersection on unbounded geometry, such as an infinite line.
	 * We provide the object that tested positive
	 * for intersecting, the point of intersection, the geometry type
	 * that was searched for, and the primitive that contains
	 * the point of intersection.
	 */
	public void addInfinite( Object obj, Point3d isectPoint, GeomType type, IPrimitive prim );
	
	/** get a progress reporter, can be null  */
	public TaskProgress getProgress(); 
}
