// Stand-in for the maker's thunderheadeng geometry library (not available): transform matrix
// builders and parameter clamping.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * General geometry helpers.
 */
public class Util
{
	/** t limited to [min, max]. */
	public static double clampT(double t, double min, double max)
	{
		return t < min ? min : t > max ? max : t;
	}

	/**
	 * t if within [min, max], the nearer bound if outside it by at most tolerance, else NaN.
	 */
	static double clampTIfValid(double t, double min, double max, double tolerance)
	{
		if (t >= max && t - max <= tolerance)
			return max;
		if (t <= min && min - t <= tolerance)
			return min;
		return t < min || t > max ? Double.NaN : t;
	}

	/** Rotation by angle (radians) about the axis (x, y, z). */
	public static Matrix4d rotMat(double x, double y, double z, double angle)
	{
		Matrix4d mat = new Matrix4d();
		mat.set(new AxisAngle4d(x, y, z, angle));
		return mat;
	}

	public static Matrix4d scaleMat(double sx, double sy, double sz)
	{
		Matrix4d mat = new Matrix4d();
		mat.m00 = sx;
		mat.m11 = sy;
		mat.m22 = sz;
		mat.m33 = 1;
		return mat;
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.m03 = x;
		mat.m13 = y;
		mat.m23 = z;
		return mat;
	}

	/** See {@link Util3D#getClosestAxis(Vector3d)}. */
	public static int getClosestAxis(Vector3d vec)
	{
		return Util3D.getClosestAxis(vec);
	}

	/**
	 * Sets the transforms between world space and the local space of a plane, where the plane is
	 * z = 0 and its normal (unit length expected) is +z.
	 * @param worldToLocal set to the world to local transform
	 * @param localToWorld set to its inverse
	 */
	public static void getPlaneTransforms(Plane3d plane, Matrix4d worldToLocal, Matrix4d localToWorld)
	{
		Vector3d lz = plane.getNormal();
		Vector3d lx = new Vector3d();
		// any axis not parallel to the normal gives the local x axis
		if (Math.abs(lz.x) < 1.0 / 64 && Math.abs(lz.y) < 1.0 / 64)
			lx.cross(new Vector3d(0, 1, 0), lz);
		else
			lx.cross(new Vector3d(0, 0, 1), lz);
		lx.normalize();
		Vector3d ly = Util3D.cross(lz, lx);
		ly.normalize();

		// the local origin is the point of the plane nearest the world origin, -w * n
		localToWorld.set(new Matrix4d(
			lx.x, ly.x, lz.x, -lz.x * plane.w,
			lx.y, ly.y, lz.y, -lz.y * plane.w,
			lx.z, ly.z, lz.z, -lz.z * plane.w,
			0, 0, 0, 1));
		worldToLocal.invert(localToWorld);
	}
}
