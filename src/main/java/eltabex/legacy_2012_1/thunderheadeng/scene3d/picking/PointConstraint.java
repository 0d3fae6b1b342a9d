/*
 * Snaps everything to one fixed point: snapPoint ignores its argument and returns that point, and
 * snapRay pairs the nearest point on the ray's line with it.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class PointConstraint implements ISnapConstraint 
{
	public final Point3d p;

	public PointConstraint(Point3d p) {
		super();
		this.p = p;
	}

	@Override
	public Point3d snapPoint(Point3d p) {
		// The stored instance itself is returned, so a caller that modifies it changes this
		// constraint.
		return this.p;
	}
	
	@Override
	public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
		Point3d nearest = Inter3D.nearestPointOnLine( rayBegin, rayDir, p );
		return new Pair<Point3d,Point3d>( nearest, p );
	}
	
	@Override
	public ISnapConstraint transform(Matrix4d xform) {
		return new PointConstraint( Util3D.xform( xform, p ) );
	}	
}
