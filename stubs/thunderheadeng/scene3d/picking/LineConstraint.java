// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): constrains snapping to an infinite line.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/** An infinite line through p along dir; the direction's sign does not matter. */
public class LineConstraint implements ISnapConstraint {

	public final Point3d p;
	public final Vector3d dir;

	public LineConstraint(Point3d p, Vector3d dir) {
		this.p = p;
		this.dir = dir;
	}

	@Override
	public Pair<Point3d, Point3d> snapRay(Point3d rayBegin, Vector3d rayDir) {
		Point3d onRay = new Point3d(), onLine = new Point3d();
		// Parallel lines produce no snap.
		if (!Inter3D.lineLineProximity(onRay, onLine, rayBegin, rayDir, p, dir))
			return null;
		if (Util3D.tOnLine(rayBegin, rayDir, onRay) < 0) {
			// closest point lies behind the ray start, clamp to the start
			onRay = new Point3d(rayBegin);
			onLine = Inter3D.nearestPointOnLine(p, dir, rayBegin);
		}
		return new Pair<Point3d, Point3d>(onRay, onLine);
	}

	@Override
	public Point3d snapPoint(Point3d p) {
		return Inter3D.nearestPointOnLine(this.p, dir, p);
	}
}
