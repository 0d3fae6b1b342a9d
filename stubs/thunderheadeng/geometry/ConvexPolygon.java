// Stand-in for the maker's thunderheadeng geometry library (not available): convex polygon with
// its plane, used to clip shapes to the mesh volume when rasterizing.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * Convex polygon and its plane (normal from the right hand winding of the points).
 */
public class ConvexPolygon
{
	public final Point3d[] d_points;
	public final Plane3d d_plane;

	/**
	 * @param normalize true for a plane with a unit normal
	 * @param points at least 3 points
	 */
	public ConvexPolygon(boolean normalize, Point3d... points)
	{
		d_points = points;
		d_plane = new Plane3d(normalize, points);
	}
}
