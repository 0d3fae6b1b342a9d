package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * The triangle p1, p2, p3 (counter-clockwise seen from its normal).
 */
public class Triangle extends AFace implements IPolygon
{
	static final long serialVersionUID = 1L;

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
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new thunderheadeng.geometry.objs.Triangle(p1, p2, p3);
	}

	@Override
	public Triangle optimize(IPointOptimizer pool)
	{
		Point3d np1 = pool.getExisting(p1);
		Point3d np2 = pool.getExisting(p2);
		Point3d np3 = pool.getExisting(p3);
		// Identity checks: this is returned only if the pool gave back the very same three
		// instances.
		return np1 == p1 && np2 == p2 && np3 == p3 ? this : new Triangle(np1, np2, np3);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(p1);
		aabb.add(p2);
		aabb.add(p3);
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		// Every transform maps vertex by vertex, so a triangle stays a triangle under any
		// transform.
		return IDOF.FREE;
	}

	@Override
	public Triangle transform(Matrix4d xform)
	{
		return new Triangle(Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3));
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
		// The loop argument is ignored because a triangle has only loop 0. An ix outside 0..2
		// gives null.
		switch (ix) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		default: return null;
		}
	}

	@Override
	public void getBoundary(List<ICurve> boundary)
	{
		PolyUtil.getBoundary(boundary, this);
	}

	@Override
	public Vector3d getNormal()
	{
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] { p1, p2, p3 }), 1e-06);
		// A null result from the normal routine becomes the shared zero vector, so callers must
		// not modify the vector returned.
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}

	@Override
	public Mesh triangulate(double errorTol)
	{
		// Indices follow p1, p2, p3, so the winding matches getNormal. errorTol does not matter
		// for a flat face.
		return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, (byte) 2);
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		return PolyUtil.intersectsBox(source, this, filter, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public Point3d project(Point3d p)
	{
		// The point is placed on the triangle's plane but may lie outside the triangle; classify
		// tells which.
		return PolyUtil.getPlane(this).projectOntoPlane(p);
	}

	@Override
	public PointClassify classify(Point3d p, double tol)
	{
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Vertex order matters: the same triangle started at p2 is not equal to this one.
		return obj == this || (obj instanceof Triangle && ((Triangle) obj).p1.equals(p1)
			&& ((Triangle) obj).p2.equals(p2) && ((Triangle) obj).p3.equals(p3));
	}

	@Override
	public int hashCode()
	{
		// The hash depends on vertex order, in line with equals.
		return (p1.hashCode() * 31 + p2.hashCode()) * 31 + p3.hashCode();
	}
}
