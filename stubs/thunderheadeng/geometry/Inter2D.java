// Stand-in for the maker's thunderheadeng geometry library (not available): 2D proximity tests
// between points, lines and line segments.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/**
 * 2D intersection and proximity utilities.
 */
public class Inter2D
{
	/**
	 * Point of the segment p1-p2 nearest to tp: its projection if that falls within the segment,
	 * else the nearer end point (p1 for a zero length segment).
	 */
	public static Point2d nearestToLineSeg(Point2d tp, Point2d p1, Point2d p2)
	{
		double vx = p2.x - p1.x;
		double vy = p2.y - p1.y;
		double lensq = vx * vx + vy * vy;
		double t = lensq == 0.0 ? 0.0 : Util.clampT((vx * (tp.x - p1.x) + vy * (tp.y - p1.y)) / lensq, 0.0, 1.0);
		if (t == 1.0)
			return new Point2d(p2);
		return new Point2d(p1.x + vx * t, p1.y + vy * t);
	}

	/** Squared distance from (px, py) to the infinite line through (l1x, l1y) and (l2x, l2y). */
	public static double distSqToNearestPtOnLine2(double l1x, double l1y, double l2x, double l2y, double px, double py)
	{
		double vx = l2x - l1x;
		double vy = l2y - l1y;
		double dx = px - l1x;
		double dy = py - l1y;
		double dot = vx * dx + vy * dy;
		return dx * dx + dy * dy - dot * dot / (vx * vx + vy * vy);
	}
}
