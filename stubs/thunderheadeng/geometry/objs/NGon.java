// Stand-in for the maker's thunderheadeng geometry library (not available): a polygon with one loop of any number of points.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A simple polygon (one loop, no holes).
 */
public class NGon extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] points;

	public NGon(Point3d... points)
	{
		this.points = points;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return points.length;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		return points[ix];
	}

	@Override
	public NGon optimize(IPointOptimizer pool)
	{
		Point3d[] np = new Point3d[points.length];
		boolean changed = false;
		for (int i = 0; i < np.length; i++) {
			np[i] = pool.getExisting(points[i]);
			changed |= np[i] != points[i];
		}
		return changed ? new NGon(np) : this;
	}

	@Override
	public NGon transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new NGon(GMath.xform(ti.getMatrix(), points));
	}
}
