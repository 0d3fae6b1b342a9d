// Stand-in for the maker's thunderheadeng geometry library (not available): a mesh of points, line segments, triangles or quads indexing a shared vertex array.
package thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Primitives of one type (points, segments, triangles or quads), each given by indices into
 * the vertex array.
 */
public class Mesh implements IGeom, IManipulatable
{
	static final long serialVersionUID = 1;

	/** Primitive types; a mesh holds one type. */
	public static final byte
		PT_POINTS = 0,
		PT_LINESEGS = 1,
		PT_TRIANGLES = 2,
		PT_QUADS = 3;

	/** Rendering should detect and smooth normals. */
	public static final int FLAG_SMOOTHNORMALS = 1 << 1;
	/** The mesh is a closed shape with a meaningful inside. */
	public static final int FLAG_SOLID = 1 << 2;

	public final byte primtype;
	public final Point3d[] vertices;
	public final int[] indices;
	public final int flags;

	public Mesh(Point3d[] vertices, int[] vixes, byte primtype)
	{
		this(vertices, vixes, primtype, 0);
	}

	public Mesh(Point3d[] vertices, int[] vixes, byte primtype, int flags)
	{
		this.vertices = vertices;
		this.indices = vixes;
		this.primtype = primtype;
		this.flags = flags;
	}

	public boolean testFlag(int f)
	{
		return (flags & f) == f;
	}

	/** @return this mesh flagged as a closed solid. */
	public Mesh toSolid()
	{
		return testFlag(FLAG_SOLID) ? this : new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
	}

	@Override
	public boolean canBeMadeManifold()
	{
		return primtype == PT_TRIANGLES || primtype == PT_QUADS;
	}

	/** A face mesh in which every edge joins exactly two faces is a solid. */
	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold()
	{
		if (!canBeMadeManifold() || indices.length == 0)
			return null;
		int per = getNumVertsPerPrim();
		// vertices at the same place count as one
		Map<Point3d, Integer> canon = new HashMap<Point3d, Integer>();
		int[] vix = new int[vertices.length];
		for (int i = 0; i < vertices.length; i++)
			vix[i] = canon.computeIfAbsent(vertices[i], p -> canon.size());
		Map<Long, Integer> edges = new HashMap<Long, Integer>();
		for (int f = 0; f < indices.length; f += per)
			for (int k = 0; k < per; k++) {
				int a = vix[indices[f + k]], b = vix[indices[f + (k + 1) % per]];
				if (a == b)
					continue;
				long key = Math.min(a, b) * 0x100000000L + Math.max(a, b);
				edges.merge(key, 1, Integer::sum);
			}
		for (int n : edges.values())
			if (n != 2)
				return null;
		return new Pair<IGeom, IntUnaryOperator>(toSolid(), i -> i);
	}

	/** The number of vertices of one primitive. */
	public int getNumVertsPerPrim()
	{
		return primtype + 1;
	}

	/** The type bit (1 face, 2 curve, 4 point) of this mesh's primitives. */
	private int typeBit()
	{
		return primtype == PT_POINTS ? 4 : (primtype == PT_LINESEGS ? 2 : 1);
	}

	private int count()
	{
		return indices.length / getNumVertsPerPrim();
	}

	@Override
	public IGeom optimize(IPointOptimizer pool)
	{
		Point3d[] nverts = new Point3d[vertices.length];
		boolean changed = false;
		for (int i = 0; i < vertices.length; i++) {
			nverts[i] = pool.getExisting(vertices[i]);
			changed |= nverts[i] != vertices[i];
		}
		return changed ? new Mesh(nverts, indices, primtype, flags) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (int ix : indices)
			aabb.add(vertices[ix]);
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public Mesh transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new Mesh(GMath.xform(ti.getMatrix(), vertices), indices, primtype, flags);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return !testFlag(FLAG_SOLID);
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & typeBit()) != 0 ? count() : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		return Collections.nCopies(Math.max(0, count() - offset), (byte) typeBit()).iterator();
	}

	/** The primitive at the given index. */
	public IPrimitive getPrimitive(int ix)
	{
		int i = ix * getNumVertsPerPrim();
		switch (primtype) {
		case PT_POINTS:
			return new Point(vertices[indices[i]]);
		case PT_LINESEGS:
			return new LineSeg(vertices[indices[i]], vertices[indices[i + 1]]);
		case PT_TRIANGLES:
			return new Triangle(vertices[indices[i]], vertices[indices[i + 1]], vertices[indices[i + 2]]);
		default:
			Point3d[] pts = { vertices[indices[i]], vertices[indices[i + 1]], vertices[indices[i + 2]], vertices[indices[i + 3]] };
			return PolyUtil.newPoly(pts);
		}
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		for (int i = 0, n = count(); i < n; i++)
			prims.add(getPrimitive(i));
		return prims;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		AABox bb = new AABox();
		for (int i = 0, n = count(); i < n; i++) {
			if ((i & 255) == 255)
				isects.validate();
			IPrimitive prim = getPrimitive(i);
			bb.reset();
			if (tester != null && !tester.test(prim.getBoundingBox(bb)).positive
				&& primtype != PT_POINTS)
				continue;
			pickPrim(prim, i, isects, filter, source, rayBegin, rayDirN, maxDist);
		}
	}

	/** Picks one primitive, reporting it under the given index. */
	static void pickPrim(IPrimitive prim, int ix, IIsectCollector isects, IIsectFilter filter,
		Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist)
	{
		if (prim instanceof IPolygon) {
			APolygon.pickPoly((IPolygon) prim, ix, isects, filter, source, rayBegin, rayDirN, maxDist);
		} else if (prim instanceof LineSeg) {
			LineSeg ls = (LineSeg) prim;
			if (filter.acceptGeomType(source, GeomType.VERTEX)) {
				isects.addNonFace(source, ls.p1, GeomType.VERTEX, ix, IPrimElements.NONE);
				isects.addNonFace(source, ls.p2, GeomType.VERTEX, ix, IPrimElements.NONE);
			}
			if (filter.acceptGeomType(source, GeomType.EDGE)) {
				Point3d p = GMath.closestOnSeg(rayBegin, rayDirN, maxDist, ls.p1, ls.p2);
				if (p != null)
					isects.addNonFace(source, p, GeomType.EDGE, ix, IPrimElements.NONE);
			}
		} else if (prim instanceof Point) {
			if (filter.acceptGeomType(source, GeomType.VERTEX))
				isects.addNonFace(source, ((Point) prim).loc, GeomType.VERTEX, ix, IPrimElements.NONE);
		} else {
			prim.pickPoints(isects, filter, source, null, rayBegin, rayDirN, maxDist, null);
		}
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		for (int i = 0, n = count(); i < n; i++) {
			IPrimitive prim = getPrimitive(i);
			GeomType type = null;
			if (prim instanceof IPolygon)
				type = APolygon.boxHit((IPolygon) prim, filter, source, region);
			else if (prim instanceof LineSeg) {
				LineSeg ls = (LineSeg) prim;
				if (filter.acceptGeomType(source, GeomType.EDGE)) {
					if (region.intersectsLineSeg(ls.p1, ls.p2, 1e-6))
						type = GeomType.EDGE;
				} else if (filter.acceptGeomType(source, GeomType.VERTEX)
					&& (region.contains(ls.p1, 1e-6) || region.contains(ls.p2, 1e-6)))
					type = GeomType.VERTEX;
			} else if (prim instanceof Point) {
				if (filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(((Point) prim).loc, 1e-6))
					type = GeomType.VERTEX;
			}
			if (type != null)
				isects.add(source, type, i);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		AABox bb = new AABox();
		for (int i = 0, n = count(); i < n; i++) {
			IPrimitive prim = getPrimitive(i);
			bb.reset();
			Containment c = test.test(prim.getBoundingBox(bb));
			if (c.positive)
				result.mark(new FoundPrimitive(prim, i), c);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (int i = 0, n = count(); i < n; i++)
			result.mark(getPrimitive(i), Containment.INSIDE);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int i = 0; i < vertices.length; i++)
			handles.accept(new VertHandle(this, i));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof Mesh))
			return false;
		Mesh m = (Mesh) obj;
		return m.primtype == primtype && m.flags == flags && Arrays.equals(m.indices, indices)
			&& Arrays.equals(m.vertices, vertices);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(vertices) * 31 + Arrays.hashCode(indices) + primtype;
	}

	/** Moves one vertex of the mesh. */
	private static class VertHandle implements IHandle
	{
		private Mesh d_geom;
		private final int d_vertIx;

		VertHandle(Mesh geom, int vertIx)
		{
			d_geom = geom;
			d_vertIx = vertIx;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof VertHandle && ((VertHandle) obj).d_vertIx == d_vertIx);
		}

		@Override
		public int hashCode()
		{
			return d_vertIx;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.vertices[d_vertIx]));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			Point3d[] verts = d_geom.vertices.clone();
			verts[d_vertIx] = new Point3d(newLoc);
			d_geom = new Mesh(verts, d_geom.indices, d_geom.primtype, d_geom.flags);
			return d_geom;
		}

		@Override
		public Object end()
		{
			return d_geom;
		}
	}
}
