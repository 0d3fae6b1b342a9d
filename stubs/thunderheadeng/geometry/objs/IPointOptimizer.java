// Stand-in for the maker's thunderheadeng geometry library (not available): shares equal points between geometries to save memory.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A pool of points. Geometries replace their points by the pooled equal ones.
 */
public interface IPointOptimizer
{
	/** @return the pooled point equal to p, or p itself (then pooled) if there is none. */
	public Point3d getExisting(Point3d p);
}
