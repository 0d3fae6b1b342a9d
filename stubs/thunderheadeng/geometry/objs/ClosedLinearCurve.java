// Stand-in for the maker's thunderheadeng geometry library (not available): a linear curve closed back from its last vertex to its first.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The closed version of a linear curve. A repeated last vertex (equal to the first) is dropped,
 * the closing segment is implied.
 */
public class ClosedLinearCurve extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	public final ILinearCurve curve;

	public ClosedLinearCurve(ILinearCurve curve)
	{
		this.curve = curve;
	}

	@Override
	public int getNumVerts()
	{
		int n = curve.getNumVerts();
		return n > 1 && curve.getVert(0).equals(curve.getVert(n - 1)) ? n - 1 : n;
	}

	@Override
	public Point3d getVert(int ix)
	{
		return curve.getVert(ix);
	}

	@Override
	public boolean isClosed()
	{
		return true;
	}

	@Override
	public ClosedLinearCurve optimize(IPointOptimizer pool)
	{
		IGeom ncurve = curve.optimize(pool);
		return ncurve == curve || !(ncurve instanceof ILinearCurve) ? this : new ClosedLinearCurve((ILinearCurve) ncurve);
	}

	@Override
	public ClosedLinearCurve transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new ClosedLinearCurve((ILinearCurve) curve.transform(ti, options));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ClosedLinearCurve && ((ClosedLinearCurve) obj).curve.equals(curve));
	}

	@Override
	public int hashCode()
	{
		return curve.hashCode() + 3;
	}
}
