package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * A convex polygon and its plane (normal from the right hand winding of the points).
 */
public class ConvexPolygon
{
	/** The vertices of the polygon. */
	public final Point3d[] d_points;

	/** The plane of the polygon, with a unit normal. */
	public final Plane3d d_plane;

	/**
	 * @param points at least 3 points, lying in one plane
	 */
	public ConvexPolygon(Point3d... points)
	{
		// Checked only with assertions enabled.
		assert points.length >= 3 : "ConvexPoly must have at least 3 points but had only " + points.length;

		// The array is kept, not copied; changing its points leaves d_plane out of date.
		d_points = points;
		d_plane = new Plane3d(points);
	}
}
