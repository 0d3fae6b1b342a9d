package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * An <code>IPointOptimizer</code> that keeps every point it is given, so equal points asked for
 * later come back as the first instance.
 */
public class PoolOptimizer implements IPointOptimizer
{
	/**
	 * A pooled point must not change after it is stored: a changed key no longer matches the
	 * points equal to it.
	 */
	private final Map<Point3d, Point3d> d_pool3d = new HashMap<Point3d, Point3d>();
	private final Map<Point2d, Point2d> d_pool2d = new HashMap<Point2d, Point2d>();

	@Override
	public synchronized Point3d getExisting(Point3d p)
	{
		// putIfAbsent returns the earlier equal point, or null when p is new and has been stored
		// as its own entry.
		Point3d existing = d_pool3d.putIfAbsent(p, p);
		return existing != null ? existing : p;
	}

	@Override
	public synchronized Point2d getExisting(Point2d p)
	{
		Point2d existing = d_pool2d.putIfAbsent(p, p);
		return existing != null ? existing : p;
	}
}
