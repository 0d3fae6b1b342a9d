// Stand-in for the maker's thunderheadeng geometry library (not available): a closed solid prepared for inside/outside tests of points.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The faces of a closed geometry as triangles, for classifying points against the enclosed
 * volume (by counting crossings of a ray).
 */
public class ManifoldSolid
{
	/** Where a point lies relative to the solid. */
	public static enum PointClassify
	{
		INSIDE,
		ON_BOUNDARY,
		OUTSIDE
	}

	private static final Vector3d RAY = new Vector3d(0.5773502691896258, 0.5773502691896257, 0.5773502691896259);
	static {
		RAY.add(new Vector3d(0.0123, -0.0071, 0.0037));
		RAY.normalize();
	}

	private final List<Point3d[]> d_tris = new ArrayList<Point3d[]>();
	private final AABox d_bounds = new AABox();
	private final boolean d_inverted;

	/**
	 * @param solid a closed geometry
	 * @param inverted true to swap inside and outside
	 */
	public ManifoldSolid(IGeom solid, boolean inverted)
	{
		d_inverted = inverted;
		for (IFace face : GeomUtil.explode(solid, IFace.class)) {
			Mesh m = face.triangulate(1e-6);
			for (int i = 0; i + 2 < m.indices.length; i += 3)
				d_tris.add(new Point3d[] { m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
					m.vertices[m.indices[i + 2]] });
		}
		for (Point3d[] t : d_tris)
			d_bounds.add(t);
	}

	public PointClassify classify(Point3d p, double tol)
	{
		for (Point3d[] t : d_tris)
			if (distToTri(p, t) <= tol)
				return PointClassify.ON_BOUNDARY;
		boolean inside = false;
		if (d_bounds.isValid() && d_bounds.contains(p, tol))
			for (Point3d[] t : d_tris)
				if (rayHitsTri(p, RAY, t))
					inside = !inside;
		if (d_inverted)
			inside = !inside;
		return inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** Moller-Trumbore: does the ray from o along d cross triangle t (t > 0)? */
	private static boolean rayHitsTri(Point3d o, Vector3d d, Point3d[] t)
	{
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), h = new Vector3d(), s = new Vector3d(), q = new Vector3d();
		e1.sub(t[1], t[0]);
		e2.sub(t[2], t[0]);
		h.cross(d, e2);
		double a = e1.dot(h);
		if (Math.abs(a) < 1e-14)
			return false;
		double f = 1.0 / a;
		s.sub(o, t[0]);
		double u = f * s.dot(h);
		if (u < 0 || u > 1)
			return false;
		q.cross(s, e1);
		double v = f * d.dot(q);
		if (v < 0 || u + v > 1)
			return false;
		return f * e2.dot(q) > 0;
	}

	/** Distance from p to triangle t. */
	private static double distToTri(Point3d p, Point3d[] t)
	{
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d(), w = new Vector3d();
		e1.sub(t[1], t[0]);
		e2.sub(t[2], t[0]);
		n.cross(e1, e2);
		double len = n.length();
		if (len > 0) {
			n.scale(1 / len);
			w.sub(p, t[0]);
			double dist = w.dot(n);
			Point3d proj = new Point3d(p);
			proj.scaleAdd(-dist, n, proj);
			if (GMath.classify(proj, new Point3d[][] { t }, n, 0) != IFace.PointClassify.OUTSIDE)
				return Math.abs(dist);
		}
		return Math.min(segDist(p, t[0], t[1]), Math.min(segDist(p, t[1], t[2]), segDist(p, t[2], t[0])));
	}

	private static double segDist(Point3d p, Point3d a, Point3d b)
	{
		Vector3d ab = new Vector3d(), ap = new Vector3d();
		ab.sub(b, a);
		ap.sub(p, a);
		double l2 = ab.lengthSquared();
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ap.dot(ab) / l2));
		Point3d c = new Point3d(a);
		c.scaleAdd(t, ab, a);
		return c.distance(p);
	}
}
