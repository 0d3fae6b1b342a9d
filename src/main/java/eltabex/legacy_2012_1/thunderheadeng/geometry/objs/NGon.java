/*
 * Models a closed polygon as a single loop of shared Point3d vertices. It converts to the
 * non-legacy NGon type, swaps vertices for pooled instances, and maps them through a transform to
 * build a new polygon. triangulate projects the vertices into the polygon's own plane, builds a
 * closed edge loop for MeshBuilder, runs even-odd triangulation and maps the resulting 2D points
 * back to world space. Boundary, picking, box tests, classification and handles are handed to
 * PolyUtil, which reads the polygon through getNumLoops, getNumPoints and getPoint.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.MeshBuilder;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.TriangulatorInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

public class NGon extends AFace implements IPolygon, IManipulatable {
	static final long serialVersionUID = 1;

	/**
	 * Vertex loop in order. The varargs constructor stores the caller's array itself, so edits to
	 * that array show through in this polygon.
	 */
	public final Point3d[] points;

	public NGon(final Collection<Point3d> points) {
		this(points.toArray(new Point3d[points.size()]));
	}

	public NGon(final Point3d... points) {
		// Needs at least three vertices, but this is checked only when assertions are enabled.
		assert (points.length >= 3);
		this.points = points;
	}

	public Object fromLegacy(final LegacyDictionary_2012_1 dict) {
		return new thunderheadeng.geometry.objs.NGon(this.points);
	}

	@Override
	public NGon optimize(final IPointOptimizer pool) {
		// The null pool hands every point back unchanged, so the copy loop is skipped and no array
		// is allocated.
		if (pool instanceof NullOptimizer) {
			return this;
		}
		boolean changed = false;
		Point3d[] npoints = new Point3d[this.points.length];
		for (int i = 0; i < this.points.length; ++i) {
			npoints[i] = pool.getExisting(this.points[i]);
			// Compares by identity, so only a pool that returns a different instance counts as a
			// change.
			changed |= (npoints[i] != this.points[i]);
		}
		// Returns this when nothing changed, so callers can tell an unchanged polygon by reference
		// equality.
		return changed ? new NGon(npoints) : this;
	}

	@Override
	public AABox getBoundingBox(final AABox aabb) {
		// Grows the caller's box in place and returns it, so calls over several geometries can be
		// chained.
		aabb.add(this.points);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public NGon transform(final Matrix4d xform) {
		Point3d[] newPoints = new Point3d[this.points.length];
		for (int i = 0; i < this.points.length; ++i) {
			newPoints[i] = Util3D.xform(xform, this.points[i]);
		}
		return new NGon(newPoints);
	}

	@Override
	public void getBoundary(final List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	public int getNumLoops() {
		return 1;
	}

	public int getNumPoints(final int loop) {
		return this.points.length;
	}

	public Point3d getPoint(final int loop, final int ix) {
		return this.points[ix];
	}

	public Vector3d getNormal() {
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(this.points), 1e-06);
		// A null result from the normal computation becomes the shared zero vector, so callers
		// never get null.
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}

	public Mesh triangulate(final double errorTol) {
		Map<Point2d, Point3d> localVertMap = new HashMap<Point2d, Point3d>();
		// If no plane fits the vertices within 1e-06, the method returns null instead of a mesh.
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(this.points), 1e-06);
		if (plane == null) {
			return null;
		}
		Matrix4d wlXform = Util.getWorldToLocalXform(plane);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);
		Point2d[] p2ds = new Point2d[this.points.length];
		MeshBuilder mb = new MeshBuilder(1e-06);
		// Accumulate the vertexes into localVertMap to track the LW mapping.
		// Will need this later to convert LW values back into the world space.
		for (int i = 0; i < this.points.length; ++i) {
			Point2d xformed = Util3D.xform2d(wlXform, this.points[i]);
			// The key is a Point2d, so lookups match by coordinate value. Only triangulator points
			// with exactly the same 2D coordinates map back to the original 3D vertex.
			localVertMap.put(xformed, this.points[i]);
			p2ds[i] = xformed;
		}
		// Add edges to the Mesh builder
		for (int i = 0; i < this.points.length; ++i) {
			Point2d p1 = p2ds[i];
			// The modulo closes the loop. With 4 vertices, i = 3 adds the edge p2ds[3] to p2ds[0].
			Point2d p2 = p2ds[(i + 1) % this.points.length];
			mb.addEdge(p1, p2);
		}
		eltabex.legacy_2012_1.thunderheadeng.delaunay.Mesh mesh = mb.build();
		boolean triangulated = mesh.triangulateEvenOdd(0, 0);
		// A failed triangulation yields null, just as a missing plane does.
		if (!triangulated) {
			return null;
		}
		// Insertion order sets each point's index, so the keySet array built at the end lines up
		// with the indexes stored here.
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
		TriangulatorInfo result = mesh.getOutput();
		// Construct a mapping of triangulator results to the results
		// information expected of the caller in world coordinate space.
		int[] localWorldIxes = new int[result.points.length];
		for (int i = 0; i < result.points.length; ++i) {
			Point2d p2d = result.points[i];
			Point3d p3d = localVertMap.get(p2d);
			// Triangulator points that are not among the input vertexes are
			// transformed back into world space.
			if (p3d == null) {
				// Points the triangulator added lie at local z = 0, so they are lifted back
				// through the local-to-world transform.
				p3d = Util3D.xform(lwXform, new Point3d(p2d.x, p2d.y, 0));
			}
			Integer ix = pointIxMap.get(p3d);
			// Duplicate world points share the first index handed out, so the output has no
			// repeated vertices.
			if (ix == null) {
				ix = pointIxMap.size();
				pointIxMap.put(p3d, ix);
			}
			localWorldIxes[i] = ix;
		}
		// Based on the LWIx mapping remap the tris.
		for (int i = 0; i < result.triangles.length; ++i) {
			// Rewrites the triangulator's triangle array in place, turning local point indexes
			// into world indexes.
			result.triangles[i] = localWorldIxes[result.triangles[i]];
		}
		return new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), result.triangles, (byte) 2);
	}

	@Override
	public boolean intersectsBox(final Object source, final IIsectFilter filter, final ConvexHull region) {
		return PolyUtil.intersectsBox(source, this, filter, region);
	}

	@Override
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source,
			final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public Point3d project(final Point3d p) {
		// Projects onto the plane PolyUtil derives from this polygon, not onto its bounded area.
		return PolyUtil.getPlane(this)
				.projectOntoPlane(p);
	}

	public PointClassify classify(final Point3d p, final double tol) {
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}
}
