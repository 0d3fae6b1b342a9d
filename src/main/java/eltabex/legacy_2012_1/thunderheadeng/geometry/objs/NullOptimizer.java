/*
 * Returns each 2D or 3D point unchanged, so optimizing against it keeps all geometry as is;
 * NGon.optimize tests for this type to return at once.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * <code>NullOptimizer</code> is an <code>IPointOptimizer</code> implementation
 * that performs no operation.
 */
public class NullOptimizer implements IPointOptimizer {
	public static final NullOptimizer INSTANCE = new NullOptimizer();

	@Override
	public Point3d getExisting(final Point3d p) {
		return p;
	}

	@Override
	public Point2d getExisting(final Point2d p) {
		return p;
	}
}
