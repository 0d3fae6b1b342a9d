// Stand-in for the maker's thunderheadeng geometry library (not available): a polygon with an outer loop and hole loops.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A polygon with holes: all loop points in one array, loopOffsets[i] is where loop i starts.
 */
public class GeneralPoly extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] points;
	public final int[] loopOffsets;

	public GeneralPoly(Point3d[] points, int[] loopOffsets)
	{
		this.points = points;
		this.loopOffsets = loopOffsets;
	}

	public GeneralPoly(Point3d[][] loops)
	{
		int total = 0;
		loopOffsets = new int[loops.length];
		for (int i = 0; i < loops.length; i++) {
			loopOffsets[i] = total;
			total += loops[i].length;
		}
		points = new Point3d[total];
		for (int i = 0; i < loops.length; i++)
			System.arraycopy(loops[i], 0, points, loopOffsets[i], loops[i].length);
	}

	@Override
	public int getNumLoops()
	{
		return loopOffsets.length;
	}

	@Override
	public int getNumPoints(int loop)
	{
		int end = loop + 1 < loopOffsets.length ? loopOffsets[loop + 1] : points.length;
		return end - loopOffsets[loop];
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		return points[loopOffsets[loop] + ix];
	}

	@Override
	public GeneralPoly optimize(IPointOptimizer pool)
	{
		Point3d[] np = new Point3d[points.length];
		boolean changed = false;
		for (int i = 0; i < np.length; i++) {
			np[i] = pool.getExisting(points[i]);
			changed |= np[i] != points[i];
		}
		return changed ? new GeneralPoly(np, loopOffsets) : this;
	}

	@Override
	public GeneralPoly transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new GeneralPoly(GMath.xform(ti.getMatrix(), points), loopOffsets);
	}
}
