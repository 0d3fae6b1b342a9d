// Stand-in for the maker's thunderheadeng geometry library (not available): a four-sided face.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The quadrilateral p1, p2, p3, p4 (counter-clockwise seen from its normal).
 */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;
	public final Point3d p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		switch (ix) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		case 3: return p4;
		default: return null;
		}
	}

	@Override
	public Quad flipOrient()
	{
		return new Quad(p4, p3, p2, p1);
	}

	@Override
	public Quad optimize(IPointOptimizer pool)
	{
		Point3d n1 = pool.getExisting(p1), n2 = pool.getExisting(p2);
		Point3d n3 = pool.getExisting(p3), n4 = pool.getExisting(p4);
		return n1 == p1 && n2 == p2 && n3 == p3 && n4 == p4 ? this : new Quad(n1, n2, n3, n4);
	}

	@Override
	public Quad transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new Quad(GMath.xform(ti.getMatrix(), p1), GMath.xform(ti.getMatrix(), p2),
			GMath.xform(ti.getMatrix(), p3), GMath.xform(ti.getMatrix(), p4));
	}
}
