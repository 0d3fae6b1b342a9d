package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Shares equal points between geometries: each call returns the pooled instance equal to the
 * given point (the point itself if it is new).
 */
public interface IPointOptimizer
{
	/**
	 * Pooled points are shared between geometries, so a returned point must not be modified.
	 */
	public Point3d getExisting(Point3d p);

	public Point2d getExisting(Point2d p);
}
