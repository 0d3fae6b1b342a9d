// Stand-in for the maker's thunderheadeng geometry library (not available): a straight line segment curve.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The segment from p1 to p2.
 */
public class LineSeg extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public int getNumVerts()
	{
		return 2;
	}

	@Override
	public Point3d getVert(int ix)
	{
		return ix == 0 ? p1 : p2;
	}

	@Override
	public boolean isClosed()
	{
		return false;
	}

	/** @return the segment running the other way. */
	public LineSeg negate()
	{
		return new LineSeg(p2, p1);
	}

	@Override
	public LineSeg optimize(IPointOptimizer pool)
	{
		Point3d n1 = pool.getExisting(p1), n2 = pool.getExisting(p2);
		return n1 == p1 && n2 == p2 ? this : new LineSeg(n1, n2);
	}

	@Override
	public LineSeg transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new LineSeg(GMath.xform(ti.getMatrix(), p1), GMath.xform(ti.getMatrix(), p2));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass()
			&& ((LineSeg) obj).p1.equals(p1) && ((LineSeg) obj).p2.equals(p2));
	}

	@Override
	public int hashCode()
	{
		return p1.hashCode() * 31 + p2.hashCode();
	}
}
