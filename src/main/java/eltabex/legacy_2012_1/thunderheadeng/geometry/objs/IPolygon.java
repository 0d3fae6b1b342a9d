package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A planar polygon. Loop 0 is the outer boundary; any further loops are holes.
 */
public interface IPolygon extends IFace
{
	public int getNumLoops();

	/**
	 * Points of a loop run from 0 to getNumPoints(loop) - 1.
	 */
	public int getNumPoints(int loop);

	public Point3d getPoint(int loop, int ix);

	/** The unit normal of the polygon's plane (the zero vector if it has none). */
	public Vector3d getNormal();

	/**
	 * Narrowed to IPolygon, so optimizing or transforming keeps a polygon.
	 */
	@Override
	public IPolygon optimize(IPointOptimizer pool);

	@Override
	public IPolygon transform(Matrix4d xform);
}
