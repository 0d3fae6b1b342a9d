// Stand-in for the maker's thunderheadeng geometry library (not available): linear interpolation over a triangle, used for the vertex attributes of a Model.
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ITriInterpolator3d;

/**
 * The library's linear triangle interpolation, and the parameters {t, u} of a point in a triangle
 * for it.
 */
class TriInterpolator implements ITriInterpolator3d
{
	static final TriInterpolator INSTANCE = new TriInterpolator();

	/**
	 * @return the parameters {t, u} of p (projected along the normal) in triangle a-b-c, so that
	 * p = a + (b - a) t + (c - a) u, or null for a degenerate triangle
	 */
	static double[] params( Point3d a, Point3d b, Point3d c, Point3d p, Vector3d normal )
	{
		Vector3d ab = new Vector3d(), ac = new Vector3d(), ap = new Vector3d(), n = new Vector3d(), tmp = new Vector3d();
		ab.sub(b, a);
		ac.sub(c, a);
		ap.sub(p, a);
		n.cross(ab, ac);
		double area2 = n.dot(normal);
		if (Math.abs(area2) < 1e-18)
			return null;
		tmp.cross(ap, ac);
		double t = tmp.dot(normal) / area2;
		tmp.cross(ab, ap);
		double u = tmp.dot(normal) / area2;
		return new double[] { t, u };
	}
}
