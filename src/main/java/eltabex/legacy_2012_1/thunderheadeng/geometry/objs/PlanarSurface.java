/*
 * Wraps a Plane3d as an unbounded face. Its bounding box stays flat along one axis only when the
 * plane is aligned with an axis, and is infinite in all three axes otherwise. It has no boundary,
 * triangulates to an empty mesh, and classifies every point as INSIDE. Picking intersects the pick
 * segment with the plane, and box tests always return false.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A <code>PlanarSurface</code> is a <code>IFace</code> implementation
 * that represents an infinite planar surface.
 */
public class PlanarSurface extends AFace {
	private static final long serialVersionUID = 1;

	public final Plane3d plane;

	public PlanarSurface(final Plane3d plane) {
		this.plane = plane;
	}

	public Object fromLegacy(final LegacyDictionary_2012_1 dict) {
		return new thunderheadeng.geometry.objs.PlanarSurface(
				(thunderheadeng.geometry.Plane3d) dict.get(this.plane));
	}
	
	/**
	 * Shared infinite box used for planes that are not aligned with any axis.
	 */
	private static final AABox s_infBox = new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 
			Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	@Override
	public AABox getBoundingBox(final AABox aabb) {
		boolean x0 = theUtil.eq0(this.plane.x, 1e-9);
		boolean y0 = theUtil.eq0(this.plane.y, 1e-9);
		// With x and y both near zero the box is flat in z at -z*w. For example, plane (0, 0, 1,
		// -5) gives a box pinned at z = 5.
		if (x0 && y0)
		{
			aabb.add(new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, -plane.z * plane.w,
					Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, -plane.z * plane.w));
			return aabb;
		}
		boolean z0 = theUtil.eq0(this.plane.z, 1e-9);	
		// z0 is computed only after the z-aligned case has returned. This branch pins the box at y
		// = -y*w.
		if (x0 && z0)
		{
			aabb.add(new AABox(Double.NEGATIVE_INFINITY, -plane.y * plane.w, Double.NEGATIVE_INFINITY,
							   Double.POSITIVE_INFINITY, -plane.y * plane.w, Double.POSITIVE_INFINITY));
			return aabb;
		}
		// Here x is the only significant component, and the box is pinned at x = -x*w.
		if (y0 && z0)
		{
			aabb.add(new AABox(-plane.x * plane.w, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
					        -plane.x * plane.w, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
			return aabb;
		}
		// Any other plane, including one with two or three significant components, widens the box
		// to infinity.
		aabb.add(s_infBox);
		return aabb;
	}

	@Override
	public void getBoundary(final List<ICurve> boundary) {
		// Cannot represent boundary of infinite surface.
	}

	public IDOF getDOF() {
		return IDOF.FREE;
	}

	public IFace optimize(final IPointOptimizer pool) {
		return this;
	}

	public IFace transform(final Matrix4d xform) {
		return new PlanarSurface(plane.transformBy(xform));
	}

	/**
	 * An infinite surface yields an empty mesh.
	 */
	public Mesh triangulate(final double errorTol) {
		return new Mesh(new Point3d[0], new int[0], (byte) 2);
	}

	public boolean intersectsBox(final Object source, final IIsectFilter filter, final ConvexHull region) {
		// The filter is consulted, but both paths end in returning false.
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			// FIXME Need to worry about the face being inside the hull and
			//   neither edges nor points of the face intersecting.
		}
		return false;
	}

	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source,
			final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			// Records a hit only when the segment from rayBegin to rayEnd crosses the plane within
			// 1e-06.
			Point3d p = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, this.plane, 1e-06);
			if (p != null) {
				isects.add(source, p, GeomType.FACE, this);	
			}
		}
	}

	public Point3d project(final Point3d p) {
		return this.plane.projectOntoPlane(p);
	}

	public PointClassify classify(final Point3d p, final double tol) {
		// Every point counts as inside, whatever the tolerance.
		return PointClassify.INSIDE;
	}

}
