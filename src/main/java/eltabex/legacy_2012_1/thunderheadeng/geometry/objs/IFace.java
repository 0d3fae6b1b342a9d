package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * A bounded surface.
 */
public interface IFace extends IPrimitive
{
	/** Where a point lies with respect to a face. */
	public static enum PointClassify
	{
		/**
		 * Both INSIDE and ON_BOUNDARY are positive, so a test on positive counts boundary points
		 * as on the face.
		 */
		INSIDE(true),
		ON_BOUNDARY(true),
		OUTSIDE(false);

		/** True for a point on the face (inside or on its boundary). */
		public final boolean positive;

		PointClassify(boolean positive)
		{
			this.positive = positive;
		}
	}

	/**
	 * Narrowed to IFace, so an optimized or transformed face stays a face.
	 */
	@Override
	public IFace optimize(IPointOptimizer pool);

	@Override
	public IFace transform(Matrix4d xform);

	/** @return triangles covering the face, within the given error for curved faces. */
	public Mesh triangulate(double errorTol);

	/** @return the point projected onto the face's surface. */
	public Point3d project(Point3d p);

	/** @return where the point (on the surface) lies relative to the face boundary. */
	public PointClassify classify(Point3d p, double tol);

	/** Adds the boundary loops of the face as curves. */
	public void getBoundary(List<ICurve> boundary);
}
