// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): constrains snapping to a plane.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

public class PlanarConstraint implements ISnapConstraint {

	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane) {
		this.plane = plane;
	}

	@Override
	public Pair<Point3d, Point3d> snapRay(Point3d rayBegin, Vector3d rayDir) {
		// A ray parallel to the plane yields no snap; otherwise both ends are the hit.
		Point3d p = Inter3D.linePlaneIntersection(rayBegin, rayDir, plane, 1e-9);
		return p == null ? null : new Pair<Point3d, Point3d>(p, p);
	}

	@Override
	public Point3d snapPoint(Point3d p) {
		return plane.projectOntoPlane(p);
	}
}
