/*
 * Static helpers for polygons read through loop and point indices: picking a concrete polygon
 * class for a point list, comparing polygons, flattening vertices and loops, testing convexity,
 * box and ray picking, plane lookup, reversing winding, classifying points, and building edit
 * handles. Most methods use only getNumLoops, getNumPoints and getPoint, but with copy false the
 * vertex, loop and offset getters may return the internal arrays of NGon or GeneralPoly, so
 * writing into those arrays changes the polygon itself. The handles never edit a polygon in place;
 * they build replacements through newPoly or transform.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.PlanarConstraint;

public class PolyUtil {
	public static IPolygon newPoly(Point3d ... points) {
		// Convexity is tested with tolerance 1e-09, and the result only matters when there are
		// exactly four points.
		return newPoly(Util3D.isConvex(1e-09, points), points);
	}
	
	public static IPolygon newPoly(boolean isConvex, Point3d ... points) {
		// Three points always give a Triangle, even if isConvex is false; four give a Quad only
		// when convex, and every other count, including concave quads, becomes an NGon.
		if(points.length == 3)
			return new Triangle(points[0], points[1], points[2]);
		else if(points.length == 4 && isConvex)
			return new Quad(points[0], points[1], points[2], points[3]);
		else
			return new NGon(points);
	}
	
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
		// Zero or one offset means a single loop, so the points are treated as one outline and
		// convexity is recomputed.
		if(loopOffsets.length <= 1) return newPoly(points);
		return new GeneralPoly(points, loopOffsets);
	}
	
	public static IPolygon newPoly(Point3d[][] points) {
		// No loops yields an empty NGon; a single loop goes through the point-count dispatch.
		if(points.length == 0) return new NGon();
		if(points.length == 1) return newPoly(points[0]);
		return new GeneralPoly(points);
	}
	
	/**
	 * Loops are matched in the same order, but each loop may start at a different vertex: for
	 * loops A,B,C and B,C,A the first point A is found at index 2 of the second loop, then B and C
	 * are compared against indices 0 and 1. Reversed winding compares unequal.
	 */
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2) {
		int loopCount = poly1.getNumLoops();
		if(loopCount != poly2.getNumLoops()) return false;
		for(int loopix = 0;loopix < loopCount;loopix++) {
			int count = poly1.getNumPoints(loopix);
			if(count != poly2.getNumPoints(loopix)) return false;
			if(count == 0) return true;
			int startIx2 = -1;
			Point3d p1 = poly1.getPoint(loopix, 0);
			for(int i = 0;i < count;i++) {
				if(p1.equals(poly2.getPoint(loopix, i))) {
					startIx2 = i;
					break;
				}
			}
			if(startIx2 == -1) return false;
			for(int i = 1, j = (startIx2 + 1) % count;i < count;i++, j = (j + 1) % count) {
				Point3d ppoly1 = poly1.getPoint(loopix, i);
				Point3d ppoly2 = poly2.getPoint(loopix, j);
				if(!ppoly1.equals(ppoly2)) return false;
			}
		}
		return true;
	}
	
	/**
	 * Each loop is appended as a closed PolyLine that repeats its first vertex, so a triangle loop
	 * yields four points.
	 */
	public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
		for(int loop = 0;loop < poly.getNumLoops();loop++) {
			Point3d[] verts = new Point3d[poly.getNumPoints(loop) + 1];
			for(int vert = 0;vert < verts.length - 1;vert++)
				verts[vert] = poly.getPoint(loop, vert);
			verts[verts.length - 1] = verts[0];
			boundary.add(new PolyLine(verts));
		}
	}

	/**
	 * With copy true, or for other polygon classes, a new array is filled with the loops laid end
	 * to end in loop order.
	 */
	public static Point3d[] getAllVerts(IPolygon poly, boolean copy) {
		if(!copy && poly instanceof NGon) return ((NGon)poly).points;
		if(!copy && poly instanceof GeneralPoly) return ((GeneralPoly)poly).points;
		int numPoints = 0;
		for(int i = 0;i < poly.getNumLoops();i++)
			numPoints += poly.getNumPoints(i);
		int ix = 0;
		Point3d[] points = new Point3d[numPoints];
		for(int i = 0;i < poly.getNumLoops();i++) {	
			int numVerts = poly.getNumPoints(i);
			for(int j = 0;j < numVerts;j++)
				points[ix++] = poly.getPoint(i, j);
		}
		return points;
	}
	
	public static Point3d[][] getLoops(IPolygon poly, boolean copy) {
		if(!copy && poly instanceof NGon) return new Point3d[][] { ((NGon)poly).points };
		Point3d[][] loops = new Point3d[poly.getNumLoops()][];
		for(int i = 0;i < loops.length;i++) {
			loops[i] = getLoop(poly, i, copy);
		}
		return loops;
	}
	
	/**
	 * Each offset is the start index of its loop in the flattened vertex array; loops of 4 and 3
	 * points give offsets 0 and 4.
	 */
	public static int[] getLoopOffsets(IPolygon poly, boolean copy) {
		if(!copy && poly instanceof GeneralPoly) return ((GeneralPoly)poly).loopOffsets;
		int[] offsets = new int[poly.getNumLoops()];
		int offset = 0;
		for(int i = 0;i < offsets.length;i++) {
			offsets[i] = offset;
			offset += poly.getNumPoints(i);
		}
		return offsets;
	}
	
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy) {
		// An NGon holds exactly one loop, so its point array is the loop.
		if(!copy && poly instanceof NGon) {
			assert(loop == 0);
			return ((NGon)poly).points;
		}
		int numVerts = poly.getNumPoints(loop);
		Point3d[] verts = new Point3d[numVerts];
		for(int i = 0;i < numVerts;i++)
			verts[i] = poly.getPoint(loop, i);
		return verts;
	}
	
	public static boolean isConvex(IPolygon poly) {
		// Polygons with holes, or with no loops, are never reported convex; this check uses
		// tolerance 1e-06, unlike the 1e-09 used in newPoly.
		if(poly.getNumLoops() != 1) return false;
		if(poly instanceof Triangle || poly.getNumPoints(0) == 3)
			return true;
		Point3d[] verts = getLoop(poly, 0, false);
		return Util3D.isConvex(1e-06, verts);
	}
	
	public static boolean intersectsBox(Object source, IPolygon poly, IIsectFilter filter, ConvexHull box) {
		// Only the first accepted geometry type is tested: edges are checked only when faces are
		// rejected, and vertices only when both faces and edges are rejected.
		if(filter.acceptGeomType(source, GeomType.FACE)) {
			if(isConvex(poly)) {
				assert(poly.getNumLoops() == 1);
				int numVerts = poly.getNumPoints(0);
				Point3d[] verts = new Point3d[numVerts];
				for(int i = 0;i < numVerts;i++)
					verts[i] = poly.getPoint(0, i);
				if(box.intersectsConvexPoly(1e-06, verts)) return true;
			}
			else {
				Mesh tris = poly.triangulate(1e-06);
				Point3d tri[] = new Point3d[3];
				// The mesh indices are read three at a time, one triangle each, and the tri array
				// is reused for every triangle.
				for(int i = 0;i < tris.indices.length;) {
					tri[0] = tris.vertices[tris.indices[i++]];
					tri[1] = tris.vertices[tris.indices[i++]];
					tri[2] = tris.vertices[tris.indices[i++]];
					if(box.intersectsConvexPoly(1e-06, tri)) return true;
				}
			}
		}
		else if(filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
			int numLoops = poly.getNumLoops();
			for(int loop = 0;loop < numLoops;loop++) {
				int numVerts = poly.getNumPoints(loop);
				for(int i = 0;i < numVerts;i++) {
					Point3d p1 = poly.getPoint(loop, i);
					// The modulo adds the closing edge from the last vertex back to the first.
					Point3d p2 = poly.getPoint(loop, (i + 1) % numVerts);
					if(box.intersectsLineSeg(p1, p2, 1e-06)) return true;
				}
			}
		}
		else if(filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
			int numLoops = poly.getNumLoops();
			for(int loop = 0;loop < numLoops;loop++) {
				int numVerts = poly.getNumPoints(loop);
				for(int i = 0;i < numVerts;i++) {
					if(box.contains(poly.getPoint(loop, i), 1e-06)) return true;
				}
			}
		}
		return false;
	}
	
	public static void pickPoints(IPolygon poly, IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd,
			Vector3d rayDirN, ITest<AABox> tester) {
		// Unlike intersectsBox, every accepted geometry type adds its own hits, so a single call
		// can report a face point, every vertex and edge points.
		if(filter.acceptGeomType(source, GeomType.FACE)) {
			Point3d isect = getFaceIsect(poly, source, rayBegin, rayEnd, rayDirN);
			if(isect != null) isects.add(source, isect, GeomType.FACE, poly);
		}
		if(filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
			getFaceVertices(poly, source, isects);
		}
		if(filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
			getClosestToEdges(poly, source, isects, rayBegin, rayEnd, rayDirN);
		}
	}
	
	private static void getFaceVertices(IPolygon poly, Object source, IIsectCollector isects) {
		int numLoops = poly.getNumLoops();
		for(int loop = 0;loop < numLoops;loop++) {
			int numVerts = poly.getNumPoints(loop);
			for(int i = 0;i < numVerts;i++) {
				Point3d p = poly.getPoint(loop, i);
				isects.add(source, p, GeomType.FACE_VERTEX, poly);
			}
		}
	}
	
	private static void getClosestToEdges(IPolygon poly, Object source, IIsectCollector isects, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) {
		// The closest-point result is written into this shared buffer, so each hit is copied
		// before it is stored.
		Point3d isect = new Point3d();
		int numLoops = poly.getNumLoops();
		for(int loop = 0;loop < numLoops;loop++) {
			int numVerts = poly.getNumPoints(loop);
			if(numVerts == 0) continue;
			Point3d p1 = poly.getPoint(loop, 0);
			// The loop runs to numVerts so the last step pairs the final vertex with vertex 0,
			// covering the closing edge.
			for(int i = 1;i <= numVerts; i++) {
				Point3d p2 = poly.getPoint(loop, i % numVerts);
				// Edges that lineLineSegProximity reports as parallel to the ray add nothing.
				boolean nonParallel = Inter3D.lineLineSegProximity(null, isect, rayBegin, rayDirN, p1, p2);
				if(nonParallel) isects.add(source, new Point3d(isect), GeomType.FACE_EDGE, poly);
				p1 = p2;
			}
		}
	}
	
	/**
	 * The ray segment is cut against the polygon's plane, and the hit is kept only when classify
	 * returns a result whose positive flag is set.
	 */
	private static Point3d getFaceIsect(IPolygon poly, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) {
		Plane3d plane = getPlane(poly);
		if(!plane.isValid()) return null;
		Point3d isect = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, plane, 1e-06);
		if(isect == null) return null;
		return (poly.classify(isect, 1e-06).positive ? isect : null);
	}
	
	public static Plane3d getPlane(IPolygon poly) {
		// An empty polygon has no normal or anchor point, so a fixed plane is returned instead.
		if(poly.getNumLoops() == 0 || poly.getNumPoints(0) == 0)
			return new Plane3d(0.0, 0.0, 1.0, 0.0);
		Vector3d normal = poly.getNormal();
		Point3d p = poly.getPoint(0, 0);
		return new Plane3d(normal, p);
	}
	
	/**
	 * Given a front face, this method is used to determine a back face
	 */
	public static IPolygon reverse(IPolygon poly) {
		// Each loop's vertex order is reversed while the loop order is kept, so A,B,C,D becomes
		// D,C,B,A; the result is rebuilt through newPoly, which chooses its class anew.
		int numLoops = poly.getNumLoops();
		Point3d[][] loops = new Point3d[numLoops][];
		for(int loop = 0;loop < numLoops;loop++) {
			int numVerts = poly.getNumPoints(loop);
			Point3d[] points = new Point3d[numVerts];
			for(int i = 0;i < numVerts;i++) {
				points[numVerts - 1 - i] = poly.getPoint(loop, i);
			}
			loops[loop] = points;
		}
		return newPoly(loops);
	}
	
	protected static IFace.PointClassify classify(IPolygon poly, Point3d p, double tol) {
		// Empty polygons are classified as outside before any vertex is read.
		if(poly.getNumLoops() == 0 || poly.getNumPoints(0) == 0)
			return IFace.PointClassify.OUTSIDE;
		if(poly.getNumLoops() == 1) {
			int numVerts = poly.getNumPoints(0);
			// Triangles use the convex test with the caller's tolerance; every other shape uses
			// the simple-polygon test against the plane of the first vertex with tolerance 1e-06.
			if(numVerts == 3)
				return convert(Inter3D.classifyConvexPolyPoint(tol, p, poly.getPoint(0, 0), poly.getPoint(0, 1), poly.getPoint(0, 2)));
		}
		Plane3d plane = new Plane3d(poly.getNormal(), poly.getPoint(0, 0));
		Point3d[][] loops = PolyUtil.getLoops(poly, false);
		return convert(Inter3D.classifySimplePolyPoint(1e-06, p, plane, loops));
	}
	
	private static IFace.PointClassify convert(Inter3D.PointClassify pc) {
		switch(pc) {
		case INSIDE: return IFace.PointClassify.INSIDE;
		case ON_BOUNDARY: return IFace.PointClassify.ON_BOUNDARY;
		// Any result other than INSIDE or ON_BOUNDARY maps to OUTSIDE.
		default: return IFace.PointClassify.OUTSIDE;
		}
	}

	/**
	 * One vertex handle is made per vertex in loop order, then a single offset handle is added
	 * last.
	 */
	public static Collection<? extends IHandle> generateManipHandles(IPolygon poly) {
		List<IHandle> handles = new ArrayList<IHandle>();
		int numLoops = poly.getNumLoops();
		for(int loop = 0;loop < numLoops;loop++) {
			int numVerts = poly.getNumPoints(loop);
			for(int vert = 0;vert < numVerts;vert++) {
				handles.add(new VertHandle(poly, loop, vert));
			}
		}
		handles.add(new OffsetHandle(poly));
		return handles;
	}
	
	/**
	 * Drags one vertex: begin takes a copy of the loops, each modify writes the new location into
	 * that copy and rebuilds the polygon, and end drops the copy. modify before begin fails
	 * because loops is still null.
	 */
	private static class VertHandle implements IHandle {
		private IPolygon geom;
		private final int loop, vert;
		private Point3d[][] loops;
		
		public VertHandle(IPolygon geom, int loop, int vert) {
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
		}

		/**
		 * Equality looks only at the loop and vertex indices, not at the polygon.
		 */
		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			else if(!(obj instanceof VertHandle))
				return false;
			VertHandle thandle = (VertHandle) obj;
			return thandle.loop == loop && thandle.vert == vert;
		}
		
		public IIsectFilter getPickFilter() {
			return null;
		}
		
		public IGeom getGeom() {
			return new Point(getLocation());
		}
		
		protected Point3d getLocation() {
			return geom.getPoint(loop, vert);
		}
		
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// The drag is constrained to the polygon's current plane, keeping the moved vertex
			// coplanar with the rest.
			Plane3d editPlane = PolyUtil.getPlane(geom);
			return new PlanarConstraint(editPlane);
		}
		
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			loops = getLoops(geom, true);
		}
		
		public IPolygon modify(Point3d newLoc) throws Exception {
			// The same copied loops are reused across modify calls, and geom is replaced so
			// getLocation reads the rebuilt polygon.
			loops[loop][vert] = newLoc;
			geom = PolyUtil.newPoly(loops);
			return geom;
		}

		public Object end() {
			loops = null;
			return geom;
		}
	}
	
	/**
	 * Moves the whole polygon along its normal by the plane offset from the base handle.
	 */
	private static class OffsetHandle extends APlaneHandle<IPolygon> {
		public OffsetHandle(IPolygon geom) {
			super(geom);
		}

		public boolean equals(Object obj) {
			return super.equals(obj) && obj instanceof OffsetHandle;
		}

		@Override
		public IGeom getGeom() {
			return getManipGeom();
		}

		@Override
		protected Vector3d getPlaneNormal(IPolygon geom) {
			return geom.getNormal();
		}
		
		@Override
		protected IPolygon modify(IPolygon origGeom, double offset) {
			// The shift is the normal scaled by offset: a normal of 0,0,1 and an offset of 2
			// translate every vertex by 0,0,2.
			Vector3d normal = origGeom.getNormal();
			Matrix4d xform = Util.translateMat(normal.x * offset, normal.y * offset, normal.z * offset);
			return origGeom.transform(xform);
		}
	}
}
