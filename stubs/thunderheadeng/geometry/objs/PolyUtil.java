// Stand-in for the maker's thunderheadeng geometry library (not available): helpers to build, compare and read polygons.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Static polygon helpers.
 */
public class PolyUtil
{
	/** Three points give a Triangle, four convex points a Quad, others an NGon. */
	public static IPolygon newPoly(Point3d... points)
	{
		if (points.length == 3)
			return new Triangle(points[0], points[1], points[2]);
		if (points.length == 4 && isConvex(points))
			return new Quad(points[0], points[1], points[2], points[3]);
		return new NGon(points);
	}

	/** One loop as newPoly(Point3d...), more loops (holes) as a GeneralPoly. */
	public static IPolygon newPoly(Point3d[][] loops)
	{
		if (loops.length == 0)
			return new NGon();
		if (loops.length == 1)
			return newPoly(loops[0]);
		return new GeneralPoly(loops);
	}

	private static boolean isConvex(Point3d[] pts)
	{
		Vector3d n = GMath.newell(pts);
		if (n.lengthSquared() == 0)
			return false;
		int len = pts.length;
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), c = new Vector3d();
		for (int i = 0; i < len; i++) {
			e1.sub(pts[(i + 1) % len], pts[i]);
			e2.sub(pts[(i + 2) % len], pts[(i + 1) % len]);
			c.cross(e1, e2);
			if (c.dot(n) < -1e-9 * n.length())
				return false;
		}
		return true;
	}

	/** Loops equal up to a cyclic shift of their points. */
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2)
	{
		int loopCount = poly1.getNumLoops();
		if (loopCount != poly2.getNumLoops())
			return false;
		for (int l = 0; l < loopCount; l++) {
			int count = poly1.getNumPoints(l);
			if (count != poly2.getNumPoints(l))
				return false;
			if (count == 0)
				continue;
			Point3d first = poly1.getPoint(l, 0);
			boolean found = false;
			for (int s = 0; s < count && !found; s++) {
				if (!first.equals(poly2.getPoint(l, s)))
					continue;
				found = true;
				for (int i = 1; i < count && found; i++)
					found = poly1.getPoint(l, i).equals(poly2.getPoint(l, (s + i) % count));
			}
			if (!found)
				return false;
		}
		return true;
	}

	/** The total number of points over all loops. */
	public static int getNumVerts(IPolygon poly)
	{
		int n = 0;
		for (int l = 0; l < poly.getNumLoops(); l++)
			n += poly.getNumPoints(l);
		return n;
	}

	/** All points of all loops; without copy, the polygon's own array may be returned. */
	public static Point3d[] getAllVerts(IPolygon poly, boolean copy)
	{
		if (!copy && poly instanceof NGon)
			return ((NGon) poly).points;
		if (!copy && poly instanceof GeneralPoly)
			return ((GeneralPoly) poly).points;
		Point3d[] pts = new Point3d[getNumVerts(poly)];
		int ix = 0;
		for (int l = 0; l < poly.getNumLoops(); l++)
			for (int i = 0; i < poly.getNumPoints(l); i++)
				pts[ix++] = poly.getPoint(l, i);
		return pts;
	}

	public static Point3d[][] getLoops(IPolygon poly, boolean copy)
	{
		Point3d[][] loops = new Point3d[poly.getNumLoops()][];
		for (int l = 0; l < loops.length; l++)
			loops[l] = getLoop(poly, l, copy);
		return loops;
	}

	/** The points of one loop; without copy, the polygon's own array may be returned. */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy)
	{
		if (!copy && poly instanceof NGon)
			return ((NGon) poly).points;
		Point3d[] pts = new Point3d[poly.getNumPoints(loop)];
		for (int i = 0; i < pts.length; i++)
			pts[i] = poly.getPoint(loop, i);
		return pts;
	}
}
