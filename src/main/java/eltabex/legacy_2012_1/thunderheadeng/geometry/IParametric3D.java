package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A 3D curve parametrised by t from 0 (begin) to 1 (end).
 */
public interface IParametric3D
{
	/** @return true for a straight curve. */
	public boolean isLinear();

	/** @return the point at t. */
	public Point3d get(double t);

	/** @return the (not normalized) tangent at t. */
	public Vector3d getTangent(double t);

	/** @return the t of the curve point nearest to point. */
	public double getClosestT(Point3d point);

	/** @return the t values where the curve crosses the plane. */
	public double[] getIsects(Plane3d plane, double tol);

	/**
	 * Length of the whole curve, from t = 0 to t = 1.
	 */
	public double length();

	/** @return the curve projected onto the plane, in the plane's local 2D frame (wlXform: world to local). */
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);

	/**
	 * Returns the curve with xform applied to it.
	 */
	public IParametric3D transform(Matrix4d xform);

	/** @return the curve transformed, keeping x and y. */
	public IParametric2D transform2D(Matrix4d xform);

	/** @return the curve run from end to begin. */
	public IParametric3D reverse();
}
