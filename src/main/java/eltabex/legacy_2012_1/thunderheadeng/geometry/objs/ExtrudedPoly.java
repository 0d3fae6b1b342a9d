/*
 * Models a solid formed by a polygon and a copy of it shifted by the extrusion vector. Box tests,
 * picking and searches all explode the solid into three pieces and delegate to each: the base
 * polygon, the shifted top polygon and a quad mesh of side faces. transform, optimize and the
 * manipulation handles return new ExtrudedPoly objects instead of changing the two fields. The
 * handles are one vertex handle per polygon point on each cap, plus one extrusion handle for each
 * cap.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.AExtrudeHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.PlanarConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Extruded (3D) polygon: a base polygon swept along an extrusion vector.
 */
public class ExtrudedPoly implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;
	public final IPolygon poly;
	public final Vector3d extrusion;
	
	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict) {
		// The polygon is converted by lookup in dict, while the extrusion vector object is passed
		// across unchanged.
		return new thunderheadeng.geometry.objs.ExtrudedPoly((thunderheadeng.geometry.objs.IPolygon)dict.get(poly), extrusion);
	}
	
	@Override
	public ExtrudedPoly optimize(IPointOptimizer pool) {
		final IPolygon npoly = poly.optimize(pool);
		// Returns this when optimizing gives back the same polygon object, so callers can detect a
		// no-op with ==.
		return npoly == poly ? this : new ExtrudedPoly(npoly, extrusion);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Both calls grow the same aabb, so the second one must enlarge it rather than reset it.
		// Side faces only join points of the two caps, so they cannot extend past the caps'
		// combined bounds.
		poly.getBoundingBox(aabb);
		new TransformedGeom(Util.translateMat(extrusion.x, extrusion.y, extrusion.z), poly).getBoundingBox(aabb);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op) {
		IPolygon base = poly.transform(xform);
		Vector3d newExt = Util3D.xform(xform, extrusion);
		return new ExtrudedPoly(base, newExt);
	}
	
	@Override
	public boolean canExplode() {
		return true;
	}
	
	@Override
	public int getNumPrims(int primTypes) {
		// Caps count twice (base and top). With the faces bit set, each loop point adds one side
		// quad. For example, a single-loop square reporting 1 face gives 1*2 + 4 = 6.
		int numPrims = poly.getNumPrims(primTypes) * 2;
		//Faces: one side quad per polygon edge
		if ((primTypes & 1) != 0)
			for (int i=0; i<poly.getNumLoops(); i++)
				numPrims += poly.getNumPoints(i);
		return numPrims;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		final IPolygon basePoly = poly;
		// Output order is base polygon, then top polygon, then side mesh.
		prims.add(basePoly); //Base part, do not flip normals
		
		//Generate faces that were extruded.. and connect with mesh
		final int[] offsets = PolyUtil.getLoopOffsets(basePoly, false);

		//Copy edges and extrude to other side of the plane
		int numPolyPoints = 0;
		for (int i=0; i<basePoly.getNumLoops(); i++)
			numPolyPoints += basePoly.getNumPoints(i);

		// The first half of points holds the base points loop by loop, and the second half
		// receives the top points.
		int ix = 0;
		final Point3d[] points = new Point3d[numPolyPoints*2];
		for (int i=0; i<basePoly.getNumLoops(); i++)
			for (int j=0; j<basePoly.getNumPoints(i); j++)
				points[ix++] = basePoly.getPoint(i, j);
			
		final Vector3d ext = extrusion;
		
		final Point3d[] topPolyPoints = new Point3d[numPolyPoints];
		// Top point k+n is base point k plus ext, so the indices of the two caps correspond. With
		// n=4, points[5] = points[1] + ext.
		for (int i=numPolyPoints; i<points.length; i++) {
			Point3d p = new Point3d();
			p.add(points[i-numPolyPoints], ext);
			points[i] = p;
			topPolyPoints[i-numPolyPoints] = p;
		}
		// Reusing the base offsets gives the top polygon the same loop structure.
		prims.add(PolyUtil.newPoly(topPolyPoints, offsets));
		
		// Four indices per base point, because each point starts one edge and so one side quad.
		final int[] ixes = new int[numPolyPoints*4];
		int pix=0;
		for (int i=0; i<offsets.length; i++) {
			final int offset = offsets[i];
			final int numPoints = basePoly.getNumPoints(i);
			for (int j=0; j<numPoints; j++) {
				final int ix1 = offset + j;
				// The modulo wraps the last point to its loop's first point. With numPoints 4 and
				// j=3, ix2 = offset + 0, which closes the loop.
				final int ix2 = offset + (j+1) % numPoints;
				
				// Quad corners go bottom ix1, bottom ix2, top ix2, top ix1, so they walk around
				// the quad without crossing.
				ixes[pix++] = ix1;
				ixes[pix++] = ix2;
				ixes[pix++] = ix2 + numPolyPoints;
				ixes[pix++] = ix1 + numPolyPoints;
			}
		}
		//Side faces as a quad mesh
		prims.add(new Mesh(points, ixes, (byte)3));
		return prims;
	}
	
	/**
	 * The pieces are rebuilt on every call, so each query below pays the full explode cost.
	 */
	private List<IGeom> explode() {
		List<IGeom> list = new ArrayList<IGeom>(3);
		explode(list);
		return list;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}
	
	@Override
	public boolean isShell() {
		return Boolean.FALSE;
	}
	
	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
		// Stops at the first piece that hits the region.
		for (IGeom geom : explode())
			if (geom.intersectsBox(source, filter, region))
				return true;
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
		for (IGeom geom : explode())
			geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		for (IGeom geom : explode())
			geom.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (IGeom geom : explode())
			geom.getAll(result);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		List<IHandle> handles = new ArrayList<IHandle>();
		// The bottom-cap vertex handles are added first (i=0), then the top-cap ones, then the top
		// extrusion handle and finally the bottom one.
		for (int i=0; i<2; i++) {
			final boolean bottom = i == 0;
			final int numLoops = poly.getNumLoops();
			for (int j=0; j<numLoops; j++) {
				final int numVerts = poly.getNumPoints(j);
				for (int k=0; k<numVerts; k++) {
					handles.add(new VertHandle(this, j, k, bottom));
				}
			}
		}
		
		//top handle for extrusion
		handles.add(new ExtrusionHandle(this, true));
		//bottom handle
		handles.add(new ExtrusionHandle(this, false));
		return handles;
	}
	
	private static class ExtrusionHandle extends AExtrudeHandle<ExtrudedPoly> {
		private final boolean top;

		public ExtrusionHandle(ExtrudedPoly geom, boolean top) {
			super(geom);
			this.top = top;
		}
		
		@Override
		public IGeom getGeom() {
			ExtrudedPoly ep = getManipGeom();
			if (top)
				return ep.poly.transform(Util.translateMat(ep.extrusion.x, ep.extrusion.y, ep.extrusion.z));
			return ep.poly;
		}

		@Override
		protected Vector3d getExtrudeDir(ExtrudedPoly geom) {
			// When the extrusion is near zero length (within 1e-6), normalizing is undefined, so
			// the polygon normal is used instead.
			return theUtil.eq0(geom.extrusion.length(), 1e-6) ? geom.poly.getNormal() : Util3D.normalize(geom.extrusion);
		}
		
		@Override
		protected ExtrudedPoly extrude(ExtrudedPoly geom, Vector3d extrudeDir, double t) {
			extrudeDir = Util3D.scale(extrudeDir, t); //Extrude by this amount
			// Top: the base stays fixed and the extrusion grows by the delta. Bottom: the base
			// moves by the delta and the extrusion shrinks by it, so the top cap stays put. For
			// example, extrusion (0,0,5), dir (0,0,1), t=2 on the bottom gives the base raised 2
			// and extrusion (0,0,3).
			if (top) {
				extrudeDir = Util3D.add(geom.extrusion, extrudeDir);
				return new ExtrudedPoly(geom.poly, extrudeDir);
			} else {
				final Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
				IPolygon newPoly = geom.poly.transform(xform);
				extrudeDir = Util3D.sub(geom.extrusion, extrudeDir);
				return new ExtrudedPoly(newPoly, extrudeDir);
			}
		}
	}
	
	//Can be top or bottom loops for ExtrudedPoly
	private static class VertHandle implements IHandle {
		/**
		 * Not final: modify replaces it, so successive drags build on the last result and end
		 * returns the latest shape.
		 */
		private ExtrudedPoly geom;
		private final int loop;
		private final int vert;
		private final boolean bottom;
		
		public VertHandle(ExtrudedPoly geom, int loop, int vert, boolean bottom) {
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
			this.bottom = bottom;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof VertHandle))
				return false;
			VertHandle handle = (VertHandle)obj;
			// Equality compares loop, vert and cap only, so handles of different shapes can be
			// equal.
			return handle.loop == loop && handle.vert == vert && handle.bottom == bottom;
		}
		
		@Override
		public IIsectFilter getPickFilter() {
			return null;
		}
		
		@Override
		public IGeom getGeom() {
			return new Point(getLocation());
		}
		
		@Override
		public Object end() {
			return geom;
		}
		
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			
		}

		protected Point3d getLocation() {
			Point3d p = geom.poly.getPoint(loop, vert);
			// A top vertex is the stored base vertex plus the extrusion.
			if (!bottom)
				p = Util3D.add(p, geom.extrusion);
			return p;
		}
		
		@Override
		public ExtrudedPoly modify(Point3d isect) throws Exception {
			if (!bottom)
				isect = Util3D.sub(isect, geom.extrusion);
			Point3d[][] loops = PolyUtil.getLoops(geom.poly, true);
			loops[loop][vert] = isect;
			// One vertex is replaced in the loop arrays, the polygon is rebuilt, and the extrusion
			// is kept.
			geom = new ExtrudedPoly(PolyUtil.newPoly(loops), geom.extrusion);
			return geom;
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			Plane3d plane;
			// The drag is held to the cap's plane: the polygon plane for bottom vertices, and for
			// top vertices a plane with the same normal through the shifted vertex.
			if (bottom) {
				plane = PolyUtil.getPlane(geom.poly);
			} else {
				Vector3d normal = geom.poly.getNormal();
				Point3d p = Util3D.add(geom.poly.getPoint(loop, vert), geom.extrusion);
				plane = new Plane3d(normal, p);
			}
			return new PlanarConstraint(plane);
		}
	}
}
