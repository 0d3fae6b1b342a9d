// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): restricts snapped positions to a line or a plane.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Restricts snapped positions to a line or a plane. Implementations return new constraints
 * rather than changing themselves.
 */
public interface ISnapConstraint {

	/**
	 * Snaps a pick ray to the constraint: the point on the ray and the point on the constraint
	 * nearest to each other (equal for planes), or null if the ray cannot meet the constraint.
	 */
	public Pair<Point3d, Point3d> snapRay(Point3d rayBegin, Vector3d rayDir);

	/** Projects the point onto the constraint. */
	public Point3d snapPoint(Point3d p);
}
