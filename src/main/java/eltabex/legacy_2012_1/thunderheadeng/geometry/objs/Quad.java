/*
 * Represents a four-cornered face as four final corner points, exposed to shared polygon routines
 * as one loop of exactly four points. Most queries (boundary, picking, box tests, classification,
 * projection, handles) hand this polygon view to PolyUtil. The corners are never reassigned:
 * optimize and transform return a new Quad when anything changes. fromLegacy converts it to the
 * Quad type in the thunderheadeng.geometry.objs package.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

public class Quad
extends AFace
implements IPolygon, IManipulatable
{
	static final long serialVersionUID = 1L;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict) {
		// The same four point objects are passed on, not copies.
		return new thunderheadeng.geometry.objs.Quad(p1, p2, p3, p4);
	}

	@Override
	public Quad optimize(IPointOptimizer pool) {
		Point3d np1 = pool.getExisting(p1);
		Point3d np2 = pool.getExisting(p2);
		Point3d np3 = pool.getExisting(p3);
		Point3d np4 = pool.getExisting(p4);
		// Returns this only when the pool hands back the identical instance for all four corners,
		// so a caller can compare by reference to see whether anything changed.
		return ((np1 == p1) && (np2 == p2) && (np3 == p3) && (np4 == p4))
			? this
			: new Quad(np1, np2, np3, np4);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Grows the box passed in and returns that same box, so one box can collect the bounds of
		// several objects.
		aabb.add(p1);
		aabb.add(p2);
		aabb.add(p3);
		aabb.add(p4);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public Quad transform(Matrix4d xform) {
		return new Quad(Util3D.xform(xform, p1),
			          Util3D.xform(xform, p2),
			          Util3D.xform(xform, p3),
			          Util3D.xform(xform, p4));
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		// The loop argument is not consulted, since there is only one loop; any index outside 0 to
		// 3 yields null.
		switch (ix) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		case 3: return p4;
		default: return null;
		}
	}

	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	@Override
	public Vector3d getNormal() {
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(
			new Point3d[] { p1, p2, p3, p4 }),
			1e-06);
		// A null normal from simplePolygonNormal becomes the shared zero vector, so callers never
		// get null.
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}

	@Override
	public Mesh triangulate(double errorTol) {
		final Point3d[] verts = new Point3d[] { p1, p2, p3, p4 };
		// Splits along the diagonal p2 to p4 into triangles (p1, p2, p4) and (p4, p2, p3); both
		// keep the corners' cyclic order.
		final int[] indices = new int[] { 0, 1, 3, 3, 1, 2 };
		return new Mesh(verts, indices, (byte) 2);
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
		return PolyUtil.intersectsBox(source, this, filter, region);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public Point3d project(Point3d p) {
		// The plane is rebuilt from the corners by PolyUtil on every call.
		return PolyUtil.getPlane(this).projectOntoPlane(p);
	}

	@Override
	public PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}

	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;
	public final Point3d p4;
}
