// Stand-in for the maker's thunderheadeng geometry library (not available): a triangle face.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The triangle p1, p2, p3 (counter-clockwise seen from its normal).
 */
public class Triangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 3;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		switch (ix) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		default: return null;
		}
	}

	@Override
	public Mesh triangulate(double errorTol)
	{
		return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, Mesh.PT_TRIANGLES);
	}

	@Override
	public Triangle flipOrient()
	{
		return new Triangle(p3, p2, p1);
	}

	@Override
	public Triangle optimize(IPointOptimizer pool)
	{
		Point3d n1 = pool.getExisting(p1), n2 = pool.getExisting(p2), n3 = pool.getExisting(p3);
		return n1 == p1 && n2 == p2 && n3 == p3 ? this : new Triangle(n1, n2, n3);
	}

	@Override
	public Triangle transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new Triangle(GMath.xform(ti.getMatrix(), p1), GMath.xform(ti.getMatrix(), p2),
			GMath.xform(ti.getMatrix(), p3));
	}
}
