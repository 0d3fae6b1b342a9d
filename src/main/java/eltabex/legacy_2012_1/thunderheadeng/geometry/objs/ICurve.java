package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * A curve, parametrised from 0 (start) to 1 (end).
 */
public interface ICurve extends IPrimitive
{
	/** Direction of travel along a curve. */
	public static enum Orient
	{
		POSITIVE,
		NEGATIVE
	}

	/**
	 * Narrowed to ICurve, so an optimized or transformed curve can be used as a curve without a
	 * cast.
	 */
	@Override
	public ICurve optimize(IPointOptimizer pool);

	@Override
	public ICurve transform(Matrix4d xform);

	/** @return the point of the curve nearest to p, within tol. */
	public Point3d project(Point3d p, double tol);

	/** @return line segments approximating the curve within the given error. */
	public Mesh getSegments(double errorTol);
}
