// Stand-in for the maker's thunderheadeng geometry library (not available): interpolation of
// vertex attributes over a triangle.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

/**
 * Interpolates values given at the 3 corners of a triangle at a point with parameters
 * {t, u}: v1 + (v2 - v1) * t + (v3 - v1) * u.
 */
public interface ITriInterpolator3d
{
	/** Interpolated point (e.g. texture coordinates). */
	default Point2d interpolate(double[] params, Point2d v1, Point2d v2, Point2d v3)
	{
		return new Point2d(
			v1.x + (v2.x - v1.x) * params[0] + (v3.x - v1.x) * params[1],
			v1.y + (v2.y - v1.y) * params[0] + (v3.y - v1.y) * params[1]);
	}

	/** Interpolated normal, of unit length. */
	default Vector3d interpolateNorm(double[] params, Vector3d v1, Vector3d v2, Vector3d v3)
	{
		Vector3d n = new Vector3d(
			v1.x + (v2.x - v1.x) * params[0] + (v3.x - v1.x) * params[1],
			v1.y + (v2.y - v1.y) * params[0] + (v3.y - v1.y) * params[1],
			v1.z + (v2.z - v1.z) * params[0] + (v3.z - v1.z) * params[1]);
		n.normalize();
		return n;
	}
}
