package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A curve made of straight segments joining vertices 0..n-1.
 */
public interface ILinearCurve extends ICurve
{
	/**
	 * Vertices run from 0 to getNumVerts() - 1, so n vertices give n - 1 segments.
	 */
	public int getNumVerts();

	public Point3d getVert(int ix);
}
