// Stand-in for the maker's thunderheadeng geometry library (not available): vector math shared by the geometry classes (normals, point-in-polygon, ray tests, triangulation).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

final class GMath
{
	static final double EPS = 1e-9;

	private GMath() {}

	static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d();
		m.transform(p, r);
		return r;
	}

	static Point3d[] xform(Matrix4d m, Point3d[] pts)
	{
		Point3d[] r = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			r[i] = xform(m, pts[i]);
		return r;
	}

	static Vector3d xform(Matrix4d m, Vector3d v)
	{
		Vector3d r = new Vector3d();
		m.transform(v, r);
		return r;
	}

	/** Determinant of the linear part; negative for mirroring transforms. */
	static double det3(Matrix4d m)
	{
		return m.m00 * (m.m11 * m.m22 - m.m12 * m.m21)
			- m.m01 * (m.m10 * m.m22 - m.m12 * m.m20)
			+ m.m02 * (m.m10 * m.m21 - m.m11 * m.m20);
	}

	/** Newell's normal of a loop; its length is twice the loop's area. */
	static Vector3d newell(Point3d[] loop)
	{
		Vector3d n = new Vector3d();
		int len = loop.length;
		for (int i = 0; i < len; i++) {
			Point3d a = loop[i], b = loop[(i + 1) % len];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** The index (0 x, 1 y, 2 z) of the largest component of v. */
	static int dominantAxis(Vector3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax >= ay && ax >= az ? 0 : (ay >= az ? 1 : 2);
	}

	/** 2d coordinates of p in the plane that drops the given axis, keeping orientation. */
	static double[] to2d(Point3d p, int dropAxis, boolean flip)
	{
		double u, v;
		switch (dropAxis) {
		case 0: u = p.y; v = p.z; break;
		case 1: u = p.z; v = p.x; break;
		default: u = p.x; v = p.y; break;
		}
		return flip ? new double[] { v, u } : new double[] { u, v };
	}

	/** Distance from p to segment ab in 2d. */
	private static double segDist2d(double[] p, double[] a, double[] b)
	{
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		double ex = a[0] + t * dx - p[0], ey = a[1] + t * dy - p[1];
		return Math.sqrt(ex * ex + ey * ey);
	}

	/**
	 * Classifies p (assumed on the polygon's plane) against the loops (first outer, others
	 * holes), by even-odd crossing in the plane's dominant projection.
	 */
	static IFace.PointClassify classify(Point3d p, Point3d[][] loops, Vector3d normal, double tol)
	{
		int axis = dominantAxis(normal);
		double[] q = to2d(p, axis, false);
		boolean inside = false;
		for (Point3d[] loop : loops) {
			int n = loop.length;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double[] a = to2d(loop[i], axis, false), b = to2d(loop[j], axis, false);
				if (segDist2d(q, a, b) <= tol)
					return IFace.PointClassify.ON_BOUNDARY;
				if ((a[1] > q[1]) != (b[1] > q[1])
					&& q[0] < (b[0] - a[0]) * (q[1] - a[1]) / (b[1] - a[1]) + a[0])
					inside = !inside;
			}
		}
		return inside ? IFace.PointClassify.INSIDE : IFace.PointClassify.OUTSIDE;
	}

	/** Ray parameter where the ray meets the plane (n, p0), or NaN if parallel. */
	static double rayPlane(Point3d org, Vector3d dir, Vector3d n, Point3d p0)
	{
		double den = n.dot(dir);
		if (Math.abs(den) < 1e-12)
			return Double.NaN;
		Vector3d d = new Vector3d();
		d.sub(p0, org);
		return n.dot(d) / den;
	}

	/**
	 * The point of segment p1-p2 closest to the ray, or null if the ray is parallel to the
	 * segment or the point is behind the ray start or beyond maxDist.
	 */
	static Point3d closestOnSeg(Point3d org, Vector3d dir, double maxDist, Point3d p1, Point3d p2)
	{
		Vector3d u = new Vector3d(dir);
		Vector3d v = new Vector3d();
		v.sub(p2, p1);
		Vector3d w = new Vector3d();
		w.sub(org, p1);
		double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
		double den = a * c - b * b;
		if (den < 1e-12 * a * c || c == 0)
			return null;
		double s = (b * e - c * d) / den; // on ray
		double t = (a * e - b * d) / den; // on segment
		t = Math.max(0, Math.min(1, t));
		if (s < 0 || s > maxDist * Math.sqrt(a))
			return null;
		Point3d r = new Point3d();
		r.scaleAdd(t, v, p1);
		return r;
	}

	/**
	 * Triangulates a planar polygon (outer loop plus holes) by ear clipping, holes joined to the
	 * outer loop by bridges. Returns vertex indices into the concatenated loops, three per
	 * triangle, wound like the outer loop.
	 */
	static int[] triangulate(Point3d[][] loops, Vector3d normal)
	{
		int axis = dominantAxis(normal);
		double comp = axis == 0 ? normal.x : (axis == 1 ? normal.y : normal.z);
		boolean flip = comp < 0;
		List<double[]> pts = new ArrayList<double[]>();
		int[] offsets = new int[loops.length];
		for (int l = 0; l < loops.length; l++) {
			offsets[l] = pts.size();
			for (Point3d p : loops[l])
				pts.add(to2d(p, axis, flip));
		}
		// outer loop counter-clockwise, holes clockwise (in 2d)
		List<Integer> poly = loopIndices(pts, offsets[0], loops[0].length, true);
		List<int[]> holes = new ArrayList<int[]>();
		for (int l = 1; l < loops.length; l++) {
			List<Integer> h = loopIndices(pts, offsets[l], loops[l].length, false);
			if (h.size() < 3)
				continue;
			int rightmost = 0;
			for (int i = 1; i < h.size(); i++)
				if (pts.get(h.get(i))[0] > pts.get(h.get(rightmost))[0])
					rightmost = i;
			int[] arr = new int[h.size() + 1];
			for (int i = 0; i < h.size(); i++)
				arr[i] = h.get(i);
			arr[h.size()] = rightmost;
			holes.add(arr);
		}
		holes.sort((h1, h2) -> Double.compare(pts.get(h2[h2[h2.length - 1]])[0],
			pts.get(h1[h1[h1.length - 1]])[0]));
		for (int i = 0; i < holes.size(); i++)
			bridge(pts, poly, holes.get(i), holes.subList(i, holes.size()));
		return earClip(pts, poly);
	}

	private static List<Integer> loopIndices(List<double[]> pts, int off, int n, boolean ccw)
	{
		List<Integer> ix = new ArrayList<Integer>(n);
		double area = 0;
		for (int i = 0; i < n; i++) {
			double[] a = pts.get(off + i), b = pts.get(off + (i + 1) % n);
			area += a[0] * b[1] - b[0] * a[1];
		}
		boolean rev = (area > 0) != ccw;
		for (int i = 0; i < n; i++)
			ix.add(off + (rev ? n - 1 - i : i));
		return ix;
	}

	/**
	 * Joins a hole (last entry: index of its rightmost point) into the polygon loop by a bridge
	 * to the nearest polygon vertex that can be reached inside the polygon.
	 */
	private static void bridge(List<double[]> pts, List<Integer> poly, int[] hole, List<int[]> holes)
	{
		int hn = hole.length - 1;
		int hs = hole[hn];
		double[] hp = pts.get(hole[hs]);
		Integer[] order = new Integer[poly.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (i1, i2) -> Double.compare(dist2(hp, pts.get(poly.get(i1))), dist2(hp, pts.get(poly.get(i2)))));
		int best = order.length > 0 ? order[0] : 0;
		for (int i : order) {
			double[] p = pts.get(poly.get(i));
			if (visible(pts, poly, holes, hp, p)) {
				best = i;
				break;
			}
		}
		// a vertex used by an earlier bridge occurs twice: take the occurrence whose corner faces
		// the hole
		int vix = poly.get(best);
		for (int i = 0; i < poly.size(); i++) {
			if (poly.get(i) != vix || i == best)
				continue;
			if (inWedge(pts, poly, i, hp) && !inWedge(pts, poly, best, hp))
				best = i;
		}
		List<Integer> ins = new ArrayList<Integer>();
		for (int k = 0; k <= hn; k++)
			ins.add(hole[(hs + k) % hn]);
		ins.add(poly.get(best));
		poly.addAll(best + 1, ins);
	}

	/** Is p inside the corner of the (counter-clockwise) loop at position i? */
	private static boolean inWedge(List<double[]> pts, List<Integer> poly, int i, double[] p)
	{
		int n = poly.size();
		double[] prev = pts.get(poly.get((i + n - 1) % n)), cur = pts.get(poly.get(i)),
			next = pts.get(poly.get((i + 1) % n));
		if (cross(prev, cur, next) >= 0)
			return cross(prev, cur, p) > 0 && cross(cur, next, p) > 0;
		return cross(prev, cur, p) > 0 || cross(cur, next, p) > 0;
	}

	private static double dist2(double[] a, double[] b)
	{
		return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
	}

	/** Can a bridge from a to b be drawn without crossing any loop and through the inside? */
	private static boolean visible(List<double[]> pts, List<Integer> poly, List<int[]> holes, double[] a, double[] b)
	{
		List<int[]> loops = new ArrayList<int[]>();
		int[] pl = new int[poly.size()];
		for (int i = 0; i < pl.length; i++)
			pl[i] = poly.get(i);
		loops.add(pl);
		for (int[] h : holes)
			loops.add(java.util.Arrays.copyOf(h, h.length - 1));
		double len = Math.sqrt(dist2(a, b));
		for (int[] loop : loops) {
			for (int i = 0; i < loop.length; i++) {
				double[] c = pts.get(loop[i]), d = pts.get(loop[(i + 1) % loop.length]);
				if (properCross(a, b, c, d))
					return false;
				boolean endpoint = (c[0] == a[0] && c[1] == a[1]) || (c[0] == b[0] && c[1] == b[1]);
				if (!endpoint && Math.abs(cross(a, b, c)) <= 1e-12 * len * len
					&& (c[0] - a[0]) * (b[0] - a[0]) + (c[1] - a[1]) * (b[1] - a[1]) > 0
					&& (c[0] - b[0]) * (a[0] - b[0]) + (c[1] - b[1]) * (a[1] - b[1]) > 0)
					return false;
			}
		}
		// the bridge's middle must be inside the region (even-odd over all loops)
		double[] m = { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
		boolean inside = false;
		for (int[] loop : loops)
			for (int i = 0, j = loop.length - 1; i < loop.length; j = i++) {
				double[] p = pts.get(loop[i]), q = pts.get(loop[j]);
				if ((p[1] > m[1]) != (q[1] > m[1]) && m[0] < (q[0] - p[0]) * (m[1] - p[1]) / (q[1] - p[1]) + p[0])
					inside = !inside;
			}
		return inside;
	}

	private static double cross(double[] o, double[] a, double[] b)
	{
		return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
	}

	private static boolean properCross(double[] a, double[] b, double[] c, double[] d)
	{
		double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static int[] earClip(List<double[]> pts, List<Integer> poly)
	{
		List<Integer> v = new ArrayList<Integer>(poly);
		List<Integer> tris = new ArrayList<Integer>();
		int guard = 0, maxIter = v.size() * 2 + 10;
		while (v.size() > 3 && guard < maxIter) {
			boolean clipped = false;
			int n = v.size();
			for (int i = 0; i < n; i++) {
				int ia = v.get((i + n - 1) % n), ib = v.get(i), ic = v.get((i + 1) % n);
				double[] a = pts.get(ia), b = pts.get(ib), c = pts.get(ic);
				double cr = cross(a, b, c);
				if (cr <= 0)
					continue;
				boolean ear = true;
				for (int k = 0; k < n && ear; k++) {
					int ik = v.get(k);
					if (ik == ia || ik == ib || ik == ic)
						continue;
					double[] p = pts.get(ik);
					if (p == a || p == b || p == c)
						continue;
					if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0)
						ear = false;
				}
				if (!ear)
					continue;
				tris.add(ia);
				tris.add(ib);
				tris.add(ic);
				v.remove(i);
				clipped = true;
				break;
			}
			if (!clipped) {
				// degenerate or self-touching rest: drop a collinear/reflex vertex as a fan
				int ia = v.get(v.size() - 1), ib = v.get(0), ic = v.get(1);
				if (cross(pts.get(ia), pts.get(ib), pts.get(ic)) != 0) {
					tris.add(ia);
					tris.add(ib);
					tris.add(ic);
				}
				v.remove(0);
			}
			guard++;
		}
		if (v.size() == 3 && cross(pts.get(v.get(0)), pts.get(v.get(1)), pts.get(v.get(2))) != 0) {
			tris.add(v.get(0));
			tris.add(v.get(1));
			tris.add(v.get(2));
		}
		int[] r = new int[tris.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = tris.get(i);
		return r;
	}
}
