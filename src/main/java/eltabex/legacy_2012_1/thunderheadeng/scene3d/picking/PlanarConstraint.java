/*
 * Snaps rays and points onto a plane: a ray snaps to where it meets the plane, and a point snaps
 * to its projection onto it.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class PlanarConstraint implements ISnapConstraint {

	public final Plane3d plane;
	
	public PlanarConstraint(Plane3d plane) {
		super();
		this.plane = plane;
	}

	@Override
	public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
		 Point3d p = 
			 Inter3D.linePlaneIntersection( rayBegin, rayDir, plane,	 1e-9 );
		 // Both ends of the pair are the same point, because a plane gives one snap location per
		 // ray. The result is null when no intersection is found.
		 return p == null ? null : new Pair<Point3d, Point3d>(p,p);
	}
	
	@Override
	public Point3d snapPoint(Point3d p) {
		return plane.projectOntoPlane( p );
	}

	@Override
	public ISnapConstraint transform(Matrix4d xform) {
		return new PlanarConstraint( plane.transformBy( xform ) );
	}
	

}
