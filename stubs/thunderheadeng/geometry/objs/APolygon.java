// Stand-in for the maker's thunderheadeng geometry library (not available): shared behaviour of planar polygons (normal, plane, area, triangulation, point classification, picking, vertex handles).
package thunderheadeng.geometry.objs;

import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * Base of the polygon classes; everything works from getNumLoops/getNumPoints/getPoint.
 */
abstract class APolygon extends APrimitive implements IPolygon, IManipulatable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getPrimType()
	{
		return 1;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (int l = 0; l < getNumLoops(); l++)
			for (int i = 0; i < getNumPoints(l); i++)
				aabb.add(getPoint(l, i));
		return aabb;
	}

	@Override
	public Vector3d getNormal(boolean normalize)
	{
		if (getNumLoops() == 0)
			return new Vector3d(0, 0, 1);
		Vector3d n = GMath.newell(PolyUtil.getLoop(this, 0, false));
		n.scale(0.5);
		if (normalize && n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	@Override
	public Plane3d getPlane(boolean normalize)
	{
		if (getNumLoops() == 0 || getNumPoints(0) == 0)
			return new Plane3d(new Vector3d(0, 0, 1), new Point3d());
		return new Plane3d(getNormal(normalize), getPoint(0, 0));
	}

	@Override
	public double getArea()
	{
		double area = 0;
		for (int l = 0; l < getNumLoops(); l++) {
			double a = GMath.newell(PolyUtil.getLoop(this, l, false)).length() / 2;
			area += l == 0 ? a : -a;
		}
		return area;
	}

	@Override
	public Mesh triangulate(double errorTol)
	{
		Point3d[][] loops = PolyUtil.getLoops(this, false);
		Point3d[] verts = PolyUtil.getAllVerts(this, true);
		int[] ixes = GMath.triangulate(loops, getNormal(true));
		return new Mesh(verts, ixes, Mesh.PT_TRIANGLES);
	}

	@Override
	public Point3d project(Point3d p)
	{
		Vector3d n = getNormal(true);
		Vector3d d = new Vector3d();
		d.sub(p, getPoint(0, 0));
		Point3d r = new Point3d(p);
		r.scaleAdd(-n.dot(d), n, r);
		return r;
	}

	@Override
	public PointClassify classify(Point3d p, double tol)
	{
		if (getNumLoops() == 0 || getNumPoints(0) == 0)
			return PointClassify.OUTSIDE;
		return GMath.classify(p, PolyUtil.getLoops(this, false), getNormal(false), tol);
	}

	@Override
	public IPolygon flipOrient()
	{
		Point3d[][] loops = PolyUtil.getLoops(this, true);
		for (Point3d[] loop : loops)
			for (int i = 0, j = loop.length - 1; i < j; i++, j--) {
				Point3d t = loop[i];
				loop[i] = loop[j];
				loop[j] = t;
			}
		return PolyUtil.newPoly(loops);
	}

	@Override
	public void getBoundary(List<ICurve> boundary)
	{
		for (int l = 0; l < getNumLoops(); l++) {
			int n = getNumPoints(l);
			Point3d[] verts = new Point3d[n + 1];
			for (int i = 0; i < n; i++)
				verts[i] = getPoint(l, i);
			verts[n] = verts[0];
			boundary.add(new PolyLine(verts));
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		pickPoly(this, 0, isects, filter, source, rayBegin, rayDirN, maxDist);
	}

	/** Adds the ray's hits on a polygon (face, its edges, its vertices) to the collector. */
	static void pickPoly(IPolygon poly, int primIx, IIsectCollector isects, IIsectFilter filter,
		Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist)
	{
		if (filter.acceptGeomType(source, GeomType.FACE) && poly.getNumLoops() > 0) {
			Vector3d n = poly.getNormal(true);
			double t = GMath.rayPlane(rayBegin, rayDirN, n, poly.getPoint(0, 0));
			if (!Double.isNaN(t) && t >= 0 && t <= maxDist * rayDirN.length()) {
				Point3d p = new Point3d();
				p.scaleAdd(t, rayDirN, rayBegin);
				if (poly.classify(p, 1e-6).positive)
					isects.addFace(source, p, primIx, () -> poly, () -> n, IPrimElements.NONE, IPrimProps.DEF);
			}
		}
		if (filter.acceptGeomType(source, GeomType.FACE_VERTEX))
			for (int l = 0; l < poly.getNumLoops(); l++)
				for (int i = 0; i < poly.getNumPoints(l); i++)
					isects.addNonFace(source, poly.getPoint(l, i), GeomType.FACE_VERTEX, primIx, IPrimElements.NONE);
		if (filter.acceptGeomType(source, GeomType.FACE_EDGE))
			for (int l = 0; l < poly.getNumLoops(); l++) {
				int n = poly.getNumPoints(l);
				for (int i = 0; i < n; i++) {
					Point3d p = GMath.closestOnSeg(rayBegin, rayDirN, maxDist, poly.getPoint(l, i), poly.getPoint(l, (i + 1) % n));
					if (p != null)
						isects.addNonFace(source, p, GeomType.FACE_EDGE, primIx, IPrimElements.NONE);
				}
			}
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		GeomType type = boxHit(this, filter, source, region);
		if (type != null)
			isects.add(source, type, 0);
	}

	/** The kind of geometry of the polygon that touches the region, or null. */
	static GeomType boxHit(IPolygon poly, IIsectFilter filter, Object source, ConvexHull region)
	{
		if (filter.acceptGeomType(source, GeomType.FACE)) {
			Mesh tris = poly.triangulate(1e-6);
			for (int i = 0; i + 2 < tris.indices.length; i += 3)
				if (region.intersectsConvexPoly(1e-6, tris.vertices[tris.indices[i]],
					tris.vertices[tris.indices[i + 1]], tris.vertices[tris.indices[i + 2]]))
					return GeomType.FACE;
		} else if (filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
			for (int l = 0; l < poly.getNumLoops(); l++) {
				int n = poly.getNumPoints(l);
				for (int i = 0; i < n; i++)
					if (region.intersectsLineSeg(poly.getPoint(l, i), poly.getPoint(l, (i + 1) % n), 1e-6))
						return GeomType.FACE_EDGE;
			}
		} else if (filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
			for (int l = 0; l < poly.getNumLoops(); l++)
				for (int i = 0; i < poly.getNumPoints(l); i++)
					if (region.contains(poly.getPoint(l, i), 1e-6))
						return GeomType.FACE_VERTEX;
		}
		return null;
	}

	/** A handle per vertex (moving in the plane), then one moving the polygon along its normal. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int l = 0; l < getNumLoops(); l++)
			for (int i = 0; i < getNumPoints(l); i++)
				handles.accept(new VertHandle(this, l, i));
		handles.accept(new OffsetHandle(this));
	}

	/** Moves the whole polygon along its normal. */
	private static class OffsetHandle extends APlaneHandle<IPolygon>
	{
		OffsetHandle(IPolygon geom)
		{
			super(geom);
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof OffsetHandle;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(getManipGeom());
		}

		@Override
		protected Vector3d getPlaneNormal(IPolygon geom)
		{
			return geom.getNormal(true);
		}

		@Override
		protected IPolygon modify(IPolygon geom, double offset)
		{
			Vector3d n = geom.getNormal(true);
			return geom.transform(TransformUtil.translate(n.x * offset, n.y * offset, n.z * offset).getInfo(), 0);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass() && PolyUtil.polysEqual(this, (IPolygon) obj));
	}

	@Override
	public int hashCode()
	{
		int h = getClass().hashCode();
		for (int l = 0; l < getNumLoops(); l++)
			for (int i = 0; i < getNumPoints(l); i++)
				h += getPoint(l, i).hashCode();
		return h;
	}

	/** Drags one vertex of a polygon, rebuilding the polygon on every move. */
	private static class VertHandle implements IHandle
	{
		private IPolygon d_geom;
		private final int d_loop, d_vert;
		private Point3d[][] t_loops;

		VertHandle(IPolygon geom, int loop, int vert)
		{
			d_geom = geom;
			d_loop = loop;
			d_vert = vert;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof VertHandle && ((VertHandle) obj).d_loop == d_loop
				&& ((VertHandle) obj).d_vert == d_vert);
		}

		@Override
		public int hashCode()
		{
			return d_loop * 1009 + d_vert;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.getPoint(d_loop, d_vert)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return new PlanarConstraint(d_geom.getPlane(true));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			t_loops = PolyUtil.getLoops(d_geom, true);
		}

		@Override
		public Object modify(Point3d newLoc) throws ManipException
		{
			t_loops[d_loop][d_vert] = new Point3d(newLoc);
			Point3d[][] loops = new Point3d[t_loops.length][];
			for (int l = 0; l < loops.length; l++)
				loops[l] = t_loops[l].clone();
			d_geom = PolyUtil.newPoly(loops);
			return d_geom;
		}

		@Override
		public Object end()
		{
			t_loops = null;
			return d_geom;
		}
	}
}
