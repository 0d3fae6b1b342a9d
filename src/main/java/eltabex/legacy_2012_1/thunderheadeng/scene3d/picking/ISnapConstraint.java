package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Restricts snapped positions to a point, a line or a plane. Implementations return new
 * constraints rather than changing themselves.
 */
public interface ISnapConstraint {
	
	/** 
	 * Snap a given ray to the constraint. During a ray ray cast,
	 * this would correspond to the end points of a screen casted ray.  
	 * The end points returned could be the same 
	 * corresponding to projecting on the constraint. End points will also
	 * be equal for constraints like planes.
	 */
	public Pair<Point3d,Point3d> snapRay( Point3d rayBegin, Vector3d rayDir );
	
	/**
	 * Snap the point to the constraint, this corrersponds to projection.
	 */
	public Point3d snapPoint( Point3d p );
	
	/**
	 * Return a new snap constraint for the transformed matrix.
	 */
	public ISnapConstraint transform( Matrix4d xform );
}
