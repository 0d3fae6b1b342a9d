// Stand-in for the maker's thunderheadeng geometry library (not available): 3D vector and
// polygon helpers (vectors between points, transforms, polygon normals and planes).
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static 3D helpers. Unless noted, they return new objects and leave their arguments unchanged.
 */
public class Util3D
{
	public static final int X_AXIS = 0, Y_AXIS = 1, Z_AXIS = 2;

	/** New vector p2 - p1. */
	public static Vector3d vector(Point3d p1, Point3d p2)
	{
		return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
	}

	/** New normalized vector p2 - p1. */
	public static Vector3d vectorN(Point3d p1, Point3d p2)
	{
		Vector3d vec = vector(p1, p2);
		vec.normalize();
		return vec;
	}

	/** New normalized copy of vec. */
	public static Vector3d normalize(Vector3d vec)
	{
		Vector3d result = new Vector3d(vec);
		result.normalize();
		return result;
	}

	/**
	 * Normalizes vec in place unless its length is at most tol (then vec is left unchanged).
	 * @return the length before normalizing, or 0 if it was at most tol
	 */
	public static double safeNormalize(Vector3d vec, double tol)
	{
		double len = vec.length();
		if (len <= tol || len == 0)
			return 0;
		vec.scale(1.0 / len);
		return len;
	}

	public static Vector3d cross(Vector3d v1, Vector3d v2)
	{
		Vector3d cross = new Vector3d();
		cross.cross(v1, v2);
		return cross;
	}

	public static Point3d add(Point3d a, Tuple3d b)
	{
		return new Point3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vector3d scale(Vector3d a, double s)
	{
		return new Vector3d(a.x * s, a.y * s, a.z * s);
	}

	public static Vector3d negate(Vector3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2)
	{
		return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
	}

	/** Point l1 + t * vec. */
	public static Point3d linePoint(Point3d l1, Vector3d vec, double t)
	{
		return new Point3d(l1.x + vec.x * t, l1.y + vec.y * t, l1.z + vec.z * t);
	}

	/** Point p1 + t * (p2 - p1). */
	static Point3d lerp(Point3d p1, Point3d p2, double t)
	{
		if (t == 1)
			return new Point3d(p2); // exact end point
		return new Point3d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t, p1.z + (p2.z - p1.z) * t);
	}

	/** Parameter t of the point lp + t * ldir nearest to p (ldir need not be unit length). */
	public static double tOnLine(Point3d lp, Vector3d ldir, Point3d p)
	{
		double dot = ldir.x * (p.x - lp.x) + ldir.y * (p.y - lp.y) + ldir.z * (p.z - lp.z);
		return dot / ldir.lengthSquared();
	}

	/** New point with each coordinate rounded to a multiple of tol (a copy if tol <= 0). */
	public static Point3d round(Point3d p, double tol)
	{
		if (tol <= 0)
			return new Point3d(p);
		return new Point3d(Math.round(p.x / tol) * tol, Math.round(p.y / tol) * tol, Math.round(p.z / tol) * tol);
	}

	/** New transformed point. */
	public static Point3d xform(Matrix4d xform, Point3d pIn)
	{
		Point3d p = new Point3d(pIn);
		xform.transform(p);
		return p;
	}

	/** New transformed vector (no translation). */
	public static Vector3d xform(Matrix4d xform, Vector3d vIn)
	{
		Vector3d v = new Vector3d(vIn);
		xform.transform(v);
		return v;
	}

	/**
	 * The world axis (X_AXIS, Y_AXIS or Z_AXIS) most parallel to vec, either way. Ties go to Y
	 * before X, and to X or Y before Z.
	 */
	public static int getClosestAxis(Vector3d vec)
	{
		Vector3d n = normalize(vec);
		double xdiff = Math.abs(Math.abs(n.x) - 1.0);
		double ydiff = Math.abs(Math.abs(n.y) - 1.0);
		double zdiff = Math.abs(Math.abs(n.z) - 1.0);
		int axis = xdiff < ydiff ? X_AXIS : Y_AXIS;
		return zdiff < Math.min(xdiff, ydiff) ? Z_AXIS : axis;
	}

	/**
	 * Sum of the fan cross products (p[i] - p[0]) x (p[i+1] - p[0]): twice the vector area, in
	 * the direction of the right hand winding. A closing point equal to the first is ignored.
	 * @return null for fewer than 3 points
	 */
	private static Vector3d simplePolygonCross(List<Point3d> verts)
	{
		if (verts.size() < 3)
			return null;
		Point3d first = verts.get(0);
		int end = first.equals(verts.get(verts.size() - 1)) ? verts.size() - 1 : verts.size();
		Vector3d sum = new Vector3d();
		Vector3d v1 = vector(first, verts.get(1));
		Vector3d v2 = new Vector3d();
		Vector3d cross = new Vector3d();
		for (int m = 2; m < end; m++) {
			v2.sub(verts.get(m), first);
			cross.cross(v1, v2);
			sum.add(cross);
			v1.set(v2);
		}
		return sum;
	}

	/** Area of a planar simple polygon. */
	public static double simplePolygonArea(List<Point3d> verts)
	{
		Vector3d cross = simplePolygonCross(verts);
		return cross == null ? 0.0 : 0.5 * cross.length();
	}

	/**
	 * Normal of a simple polygon (right hand winding), or null if it has no area.
	 * @param normalize true for a unit normal, false for one whose length is twice the area
	 */
	public static Vector3d simplePolygonNormal(List<Point3d> verts, boolean normalize)
	{
		Vector3d normal = simplePolygonCross(verts);
		if (normal == null || normal.lengthSquared() == 0)
			return null;
		if (normalize)
			normal.normalize();
		return normal;
	}

	/** See {@link #simplePolygonPlane(List, boolean, double)} with tolerance 0. */
	public static Plane3d simplePolygonPlane(List<Point3d> verts, boolean throughFirst)
	{
		return simplePolygonPlane(verts, throughFirst, 0);
	}

	/**
	 * Plane of a simple polygon, with the unit normal of its right hand winding.
	 * @param throughFirst true for the plane through the first point, false for the plane through
	 *     the mean of the points (the better fit for points that are only nearly coplanar)
	 * @param tol the polygon has no plane if twice its area is at most tol
	 * @return the plane, or null if the polygon has no area
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> verts, boolean throughFirst, double tol)
	{
		Vector3d normal = simplePolygonCross(verts);
		if (normal == null || normal.lengthSquared() <= tol * tol)
			return null;
		normal.normalize();
		if (throughFirst)
			return new Plane3d(normal, verts.get(0));
		Point3d mean = new Point3d();
		for (Point3d p : verts)
			mean.add(p);
		mean.scale(1.0 / verts.size());
		return new Plane3d(normal, mean);
	}

	/**
	 * Whether all points lie within tol of the plane of the polygon they form. Fewer than 3
	 * points are coplanar; points without a plane (no area) are not.
	 */
	public static boolean areCoplanar(double tol, Point3d... points)
	{
		if (points.length < 3)
			return true;
		return getNonCoplanar(tol, points).length == 0;
	}

	/**
	 * Indexes of the points farther than tol from the plane of the polygon they form: none for
	 * fewer than 3 points, all if the polygon has no plane.
	 */
	public static int[] getNonCoplanar(double tol, Point3d... points)
	{
		if (points.length < 3)
			return new int[0];
		Plane3d plane = simplePolygonPlane(Arrays.asList(points), true);
		List<Integer> invalid = new ArrayList<>();
		for (int m = 0; m < points.length; m++)
			if (plane == null || plane.distance(points[m]) > tol)
				invalid.add(m);
		return invalid.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Drops each point within distTol of the last point kept (with wrap, the first point is also
	 * compared with the last one).
	 * @return points itself if nothing was dropped, else a new array
	 */
	public static Point3d[] deleteDupPoints(double distTol, boolean wrap, Point3d... points)
	{
		if (points.length == 0)
			return points;
		double tolSq = distTol * distTol;
		List<Point3d> kept = new ArrayList<>(points.length);
		Point3d prev = wrap ? points[points.length - 1] : points[0];
		for (int m = 0; m < points.length; m++) {
			Point3d p = points[m];
			if ((m > 0 || wrap) && prev.distanceSquared(p) <= tolSq)
				continue;
			kept.add(p);
			prev = p;
		}
		return kept.size() == points.length ? points : kept.toArray(new Point3d[kept.size()]);
	}
}
