/*
 * Snaps rays and points onto an infinite line given by a point and a direction. For a ray it finds
 * the closest-approach parameters between the ray and the line, t[0] on the ray and t[1] on the
 * line, and returns the point at each.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class LineConstraint implements ISnapConstraint {

	public final Point3d p;
	public final Vector3d dir;
	
	public LineConstraint(Point3d p, Vector3d dir) {
		super();
		this.p = p;
		this.dir = dir;
	}

	@Override
	public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
		double[] t = Inter3D.lineLineProximityT( rayBegin, rayDir, p, dir, 1e-9 );
		// No pair is returned when the proximity parameters are missing or NaN.
		if( t == null || Double.isNaN( t[1] ) || Double.isNaN( t[0] ) ) { return null; }
		
		if( t[0] < 0 ) {
			// closest point lies behind the ray start, clamp to the start
			t[0] = 0;
			// With the ray point pinned to rayBegin, the line parameter is recomputed as the line
			// point nearest rayBegin, so the pair stays consistent.
			t[1] = Inter3D.nearestTOnLine( p, dir, rayBegin );
		}
		
		return new Pair<Point3d, Point3d>( 
				Util3D.linePoint( rayBegin, rayDir, t[0] ),
				Util3D.linePoint( p, dir, t[1] ) 
		); 
	}
	
	@Override
	public Point3d snapPoint(Point3d p) {
		return Inter3D.nearestPointOnLine( this.p, dir, p );
	}

	@Override
	public ISnapConstraint transform(Matrix4d xform) {
		Point3d pa = Util3D.xform( xform, p );
		Vector3d da = Util3D.xform( xform, dir );
		return new LineConstraint( pa, da );
	}

}
