// Stand-in for the maker's thunderheadeng geometry library (not available): helpers for the non-manifold Model: group ids, loop areas and planes, and the plane/segment math the Model uses.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

public class NmtUtil
{
	/**
	 * Appends the ids from groupIds2 not already in groupIds1.
	 */
	public static int[] mergeGroupIds( int[] groupIds1, int... groupIds2 )
	{
		int[] result = null;
		int n = groupIds1.length;
		for (int id : groupIds2)
		{
			if (findGroup(groupIds1, id) || (result != null && findGroup(result, n, id)))
				continue;
			if (result == null)
				result = java.util.Arrays.copyOf(groupIds1, groupIds1.length + groupIds2.length);
			result[n++] = id;
		}
		return result == null ? groupIds1 : java.util.Arrays.copyOf(result, n);
	}

	private static boolean findGroup( int[] ids, int count, int id )
	{
		for (int i = 0; i < count; i++)
			if (ids[i] == id)
				return true;
		return false;
	}

	public static boolean findGroup( int[] groupids, int groupid )
	{
		for (int id : groupids)
			if (id == groupid)
				return true;
		return false;
	}

	/**
	 * @return a filter for Model.isect that accepts hits inside a face or on its boundary
	 */
	public static Predicate<Model.FaceClassify> acceptPointsOnFace()
	{
		return c -> c != Model.FaceClassify.OUTSIDE;
	}

	/**
	 * @return 1 for positive signed area about the plane normal, 2 for negative, 0 for none
	 */
	static int getFaceOrient( List<EdgeUse> loop, Plane3d plane )
	{
		double area = loopArea(loop, plane);
		return area > 0 ? 1 : area < 0 ? 2 : 0;
	}

	/**
	 * Signed area of the loop about the plane normal, from each use's start vertex.
	 */
	public static double loopArea( List<EdgeUse> loop, Plane3d plane )
	{
		List<Point3d> verts = new ArrayList<>(loop.size());
		for (EdgeUse eu : loop)
			verts.add(eu.v1().loc);
		return polygonArea(verts, unitNormal(plane));
	}

	////////////////////////////////////////////////////////
	// Math used by the Model
	////////////////////////////////////////////////////////

	static Vector3d newellNormal( List<Point3d> verts )
	{
		Vector3d n = new Vector3d();
		int count = verts.size();
		for (int i = 0; i < count; i++)
		{
			Point3d a = verts.get(i), b = verts.get((i + 1) % count);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** Signed polygon area about the unit axis. */
	static double polygonArea( List<Point3d> verts, Vector3d axis )
	{
		return newellNormal(verts).dot(axis) * 0.5;
	}

	static double triNormalDot( Point3d a, Point3d b, Point3d c, Vector3d normal )
	{
		Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
		ab.sub(b, a);
		ac.sub(c, a);
		n.cross(ab, ac);
		return n.dot(normal);
	}

	static Vector3d unitNormal( Plane3d plane )
	{
		Vector3d n = plane.getNormal();
		double len = n.length();
		if (len > 0)
			n.scale(1.0 / len);
		return n;
	}

	/** Signed distance of p from the plane. */
	static double distance( Plane3d plane, Point3d p )
	{
		double len = plane.getNormal().length();
		return plane.dot(p) / len;
	}

	static Point3d project( Plane3d plane, Point3d p )
	{
		Vector3d n = unitNormal(plane);
		Point3d result = new Point3d(p);
		result.scaleAdd(-distance(plane, p), n, result);
		return result;
	}

	/**
	 * Fills world-to-local and local-to-world transforms for the plane: local z runs along the unit
	 * normal and local z = 0 is the plane, so counterclockwise in local xy is counterclockwise about
	 * the normal.
	 */
	static void planeXforms( Plane3d plane, Matrix4d wl, Matrix4d lw )
	{
		Vector3d n = unitNormal(plane);
		Point3d origin = project(plane, new Point3d());
		Vector3d axis = Math.abs(n.x) <= Math.abs(n.y) && Math.abs(n.x) <= Math.abs(n.z) ? new Vector3d(1, 0, 0)
				: Math.abs(n.y) <= Math.abs(n.z) ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
		Vector3d u = new Vector3d();
		u.cross(axis, n);
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(n, u);
		lw.setIdentity();
		lw.setColumn(0, u.x, u.y, u.z, 0);
		lw.setColumn(1, v.x, v.y, v.z, 0);
		lw.setColumn(2, n.x, n.y, n.z, 0);
		lw.setColumn(3, origin.x, origin.y, origin.z, 1);
		wl.invert(lw);
	}

	static Point3d midPoint( Point3d p1, Point3d p2 )
	{
		Point3d p = new Point3d();
		p.interpolate(p1, p2, 0.5);
		return p;
	}

	/** Parameter of the point of segment a-b closest to p, clamped to [0,1]. */
	static double closestTOnSeg( Point3d a, Point3d b, Point3d p )
	{
		Vector3d ab = new Vector3d(), ap = new Vector3d();
		ab.sub(b, a);
		ap.sub(p, a);
		double lenSq = ab.lengthSquared();
		if (lenSq == 0)
			return 0;
		return Math.max(0, Math.min(1, ap.dot(ab) / lenSq));
	}

	/** Parameter of the point of the line a-b closest to p, unclamped. */
	static double tOnLine( Point3d a, Vector3d dir, Point3d p )
	{
		Vector3d ap = new Vector3d();
		ap.sub(p, a);
		return ap.dot(dir) / dir.lengthSquared();
	}

	/**
	 * Counterclockwise angle in [0, 2pi) from v1 to v2 about axis.
	 */
	static double angle0To2PI( Vector3d v1, Vector3d v2, Vector3d axis )
	{
		Vector3d cross = new Vector3d();
		cross.cross(v1, v2);
		double angle = Math.atan2(cross.dot(axis) / axis.length(), v1.dot(v2));
		return angle < 0 ? angle + 2 * Math.PI : angle;
	}

	/**
	 * Intersection of two segments: parameters on each within [0,1], where the closest points are
	 * within tol. Parallel segments give null.
	 */
	static double[] segSegIsect( Point3d a1, Point3d b1, Point3d a2, Point3d b2, double tol )
	{
		Vector3d d1 = new Vector3d(), d2 = new Vector3d(), r = new Vector3d();
		d1.sub(b1, a1);
		d2.sub(b2, a2);
		r.sub(a1, a2);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
		double c = d1.dot(r), b = d1.dot(d2);
		double denom = a * e - b * b;
		// parallel (or degenerate) segments have no single crossing
		if (a == 0 || e == 0 || denom <= 1e-12 * a * e)
			return null;
		double s = (b * f - c * e) / denom;
		s = Math.max(0, Math.min(1, s));
		double t = (b * s + f) / e;
		if (t < 0)
		{
			t = 0;
			s = Math.max(0, Math.min(1, -c / a));
		}
		else if (t > 1)
		{
			t = 1;
			s = Math.max(0, Math.min(1, (b - c) / a));
		}
		Point3d p1 = new Point3d(), p2 = new Point3d();
		p1.interpolate(a1, b1, s);
		p2.interpolate(a2, b2, t);
		return p1.distance(p2) <= tol ? new double[] { s, t } : null;
	}

	/**
	 * Crossing of the coplanar ray p + s*dir with segment a-b: st[0] = s, st[1] = t on the segment.
	 * Returns false for parallel lines or when t is outside [0,1] by more than tTol.
	 */
	static boolean copRaySeg( Point3d p, Vector3d dir, Point3d a, Point3d b, double[] st, double tTol )
	{
		Vector3d segDir = new Vector3d(), c = new Vector3d(), axb = new Vector3d(), tmp = new Vector3d();
		segDir.sub(b, a);
		c.sub(a, p);
		axb.cross(dir, segDir);
		double lenSq = axb.lengthSquared();
		if (lenSq <= 1e-24 * dir.lengthSquared() * segDir.lengthSquared())
			return false;
		tmp.cross(c, segDir);
		st[0] = tmp.dot(axb) / lenSq;
		tmp.cross(c, dir);
		st[1] = tmp.dot(axb) / lenSq;
		if (st[1] < -tTol || st[1] > 1 + tTol)
			return false;
		st[1] = Math.max(0, Math.min(1, st[1]));
		return true;
	}

	/**
	 * Ray (p + t*dir) against an axis-aligned box; returns the entry and exit t (entry clamped to
	 * 0), or null if the ray misses.
	 */
	static double[] rayBoxIsect( Point3d p, Vector3d dir, Point3d min, Point3d max, double tol )
	{
		double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
		double[] ps = { p.x, p.y, p.z }, ds = { dir.x, dir.y, dir.z };
		double[] mins = { min.x - tol, min.y - tol, min.z - tol }, maxs = { max.x + tol, max.y + tol, max.z + tol };
		for (int i = 0; i < 3; i++)
		{
			if (ds[i] == 0)
			{
				if (ps[i] < mins[i] || ps[i] > maxs[i])
					return null;
				continue;
			}
			double ta = (mins[i] - ps[i]) / ds[i], tb = (maxs[i] - ps[i]) / ds[i];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
		}
		if (t0 > t1 || t1 < 0)
			return null;
		return new double[] { Math.max(0, t0), t1 };
	}

	/**
	 * @return the intersection line of two planes as {point, direction}, or null if parallel
	 */
	static Object[] planePlaneIsect( Plane3d plane1, Plane3d plane2, double tol )
	{
		Vector3d n1 = unitNormal(plane1), n2 = unitNormal(plane2);
		Vector3d dir = new Vector3d();
		dir.cross(n1, n2);
		double lenSq = dir.lengthSquared();
		if (lenSq < tol * tol)
			return null;
		double d1 = -distance(plane1, new Point3d()), d2 = -distance(plane2, new Point3d());
		// point = (d1 (n2 x dir) + d2 (dir x n1)) / |dir|^2, on both planes n.p = d
		Vector3d a = new Vector3d(), b = new Vector3d();
		a.cross(n2, dir);
		a.scale(d1);
		b.cross(dir, n1);
		b.scale(d2);
		a.add(b);
		a.scale(1.0 / lenSq);
		return new Object[] { new Point3d(a), dir };
	}

	/**
	 * Removes consecutive points closer than distTol (and the last point if it matches the first,
	 * when wrap is set).
	 */
	static Point3d[] deleteDupPoints( double distTol, boolean wrap, Point3d... points )
	{
		List<Point3d> result = new ArrayList<>(points.length);
		for (Point3d p : points)
			if (result.isEmpty() || result.get(result.size() - 1).distance(p) >= distTol)
				result.add(p);
		while (wrap && result.size() > 1 && result.get(0).distance(result.get(result.size() - 1)) < distTol)
			result.remove(result.size() - 1);
		return result.toArray(new Point3d[result.size()]);
	}

	/**
	 * True if the planar polygon turns the same way at every vertex (collinear corners allowed).
	 */
	static boolean isConvex( double tol, Point3d... points )
	{
		List<Point3d> list = java.util.Arrays.asList(points);
		Vector3d n = newellNormal(list);
		if (n.length() < tol)
			return false;
		int count = points.length;
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), cross = new Vector3d();
		double turning = 0;
		for (int i = 0; i < count; i++)
		{
			e1.sub(points[(i + 1) % count], points[i]);
			e2.sub(points[(i + 2) % count], points[(i + 1) % count]);
			cross.cross(e1, e2);
			if (cross.dot(n) < -tol * e1.length() * e2.length())
				return false;
			turning += angle0To2PI(e1, e2, n) > Math.PI ? 0 : angle0To2PI(e1, e2, n);
		}
		// A star polygon turns the same way at every corner but winds around more than once.
		return Math.abs(turning - 2 * Math.PI) < 1e-3;
	}
}
