// Stand-in for the maker's thunderheadeng geometry library (not available): an axis-aligned box solid, with a face order (swizzle) that follows quarter turns and mirrors.
package thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * The box from min to max. Its six faces are named MIN_X..MAX_Z; the swizzle records, for a box
 * that was turned or mirrored, which face slot holds each named face (so per-face properties
 * follow the faces). cw is set when the box was mirrored an odd number of times, which reverses
 * the winding of its faces.
 */
public class AABoxGeom implements IGeom, IManipulatable
{
	private static final long serialVersionUID = 1L;

	public static final int MIN_X = 0;
	public static final int MAX_X = 1;
	public static final int MIN_Y = 2;
	public static final int MAX_Y = 3;
	public static final int MIN_Z = 4;
	public static final int MAX_Z = 5;

	/** Swizzle: 4 bits each, the slot of min x (bits 0-3), min y (4-7) and min z (8-11). */
	private static final short NATURAL_SWIZZLE = encodeSwzl(0, 2, 4);
	private static final int[] NATURAL_ORDER = { MIN_X, MAX_X, MIN_Y, MAX_Y, MIN_Z, MAX_Z };
	private static final Vector3d[] AXIS_VECS = {
		new Vector3d(-1, 0, 0), new Vector3d(1, 0, 0),
		new Vector3d(0, -1, 0), new Vector3d(0, 1, 0),
		new Vector3d(0, 0, -1), new Vector3d(0, 0, 1) };

	public final Point3d min;
	public final Point3d max;
	public final short swizzle;
	public final boolean cw;

	public AABoxGeom(AABox box)
	{
		this(box.getMin(), box.getMax());
	}

	public AABoxGeom(Point3d min, Point3d max)
	{
		this(min, max, 0, false);
	}

	/** @param swizzle the face order, 0 for the natural one */
	public AABoxGeom(Point3d min, Point3d max, int swizzle, boolean cw)
	{
		this.min = min;
		this.max = max;
		this.swizzle = swizzle == 0 ? NATURAL_SWIZZLE : (short) swizzle;
		this.cw = cw;
	}

	/** A box of the same class with new corners and face order. */
	protected AABoxGeom newBox(Point3d min, Point3d max, int swizzle, boolean cw)
	{
		return new AABoxGeom(min, max, swizzle, cw);
	}

	private static short encodeSwzl(int minx, int miny, int minz)
	{
		return (short) (minx | (miny << 4) | (minz << 8));
	}

	private static int[] decodeSwzl(short s)
	{
		return new int[] { s & 0xf, (s & 0xf0) >> 4, (s & 0xf00) >> 8 };
	}

	private static int opposite(int ix)
	{
		return ix % 2 == 0 ? ix + 1 : ix - 1;
	}

	public boolean isNaturallyOrdered()
	{
		return swizzle == NATURAL_SWIZZLE;
	}

	/**
	 * For each face name (also the face's primitive index), the slot (side of the box: MIN_X
	 * side .. MAX_Z side) where it lies. The natural order gives a shared array.
	 */
	public int[] getIndexToNameFaceOrder()
	{
		if (isNaturallyOrdered())
			return NATURAL_ORDER;
		int[] mins = decodeSwzl(swizzle);
		int[] result = new int[6];
		for (int a = 0; a < 3; a++) {
			result[2 * a] = mins[a];
			result[2 * a + 1] = opposite(mins[a]);
		}
		return result;
	}

	/**
	 * For each slot (side of the box), the name of the face lying there; the inverse of
	 * getIndexToNameFaceOrder. The natural order gives a shared array.
	 */
	public int[] getNameToIndexFaceOrder()
	{
		if (isNaturallyOrdered())
			return NATURAL_ORDER;
		int[] mins = decodeSwzl(swizzle);
		int[] result = new int[6];
		for (int a = 0; a < 3; a++) {
			result[mins[a]] = 2 * a;
			result[opposite(mins[a])] = 2 * a + 1;
		}
		return result;
	}

	@Override
	public AABoxGeom optimize(IPointOptimizer pool)
	{
		Point3d nmin = pool.getExisting(min);
		Point3d nmax = pool.getExisting(max);
		return nmin == min && nmax == max ? this : newBox(nmin, nmax, swizzle, cw);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(min);
		aabb.add(max);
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
		return IDOF.ALIGNED;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		if (!IDOF.ALIGNED.accept(m))
			return toMesh(m);
		Point3d p1 = GMath.xform(m, min), p2 = GMath.xform(m, max);
		Point3d nmin = new Point3d(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.min(p1.z, p2.z));
		Point3d nmax = new Point3d(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), Math.max(p1.z, p2.z));
		// follow the direction of each named min face to its new slot
		int[] mins = decodeSwzl(swizzle);
		int[] nmins = new int[3];
		for (int a = 0; a < 3; a++)
			nmins[a] = closestSlot(GMath.xform(m, AXIS_VECS[mins[a]]));
		boolean ncw = GMath.det3(m) < 0 ? !cw : cw;
		return newBox(nmin, nmax, encodeSwzl(nmins[0], nmins[1], nmins[2]), ncw);
	}

	private static int closestSlot(Vector3d v)
	{
		int axis = GMath.dominantAxis(v);
		double c = axis == 0 ? v.x : (axis == 1 ? v.y : v.z);
		return 2 * axis + (c > 0 ? 1 : 0);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return parentXform == null || parentXform.isIdentity() || IDOF.ALIGNED.accept(parentXform.getMatrix());
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & 1) != 0 ? 6 : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		return Collections.nCopies(Math.max(0, 6 - offset), (byte) 1).iterator();
	}

	/** Corner indices of each named face (bit 2 max x, bit 1 max y, bit 0 max z), outward CCW. */
	private static final int[][] FACES = {
		{ 0, 1, 3, 2 }, // MIN_X
		{ 4, 6, 7, 5 }, // MAX_X
		{ 0, 4, 5, 1 }, // MIN_Y
		{ 2, 3, 7, 6 }, // MAX_Y
		{ 0, 2, 6, 4 }, // MIN_Z
		{ 1, 5, 7, 3 }, // MAX_Z
	};

	/**
	 * The box as a solid quad mesh, optionally transformed. Mesh face m is the face named m, so
	 * primitive indices (and per-face data) follow the faces through turns and mirrors.
	 */
	public Mesh toMesh(Matrix4d xform)
	{
		Point3d[] verts = new Point3d[8];
		for (int i = 0; i < 8; i++)
			verts[i] = new Point3d((i & 4) != 0 ? max.x : min.x, (i & 2) != 0 ? max.y : min.y,
				(i & 1) != 0 ? max.z : min.z);
		if (xform != null)
			for (Point3d p : verts)
				xform.transform(p);
		boolean reverse = cw;
		int[] order = getIndexToNameFaceOrder();
		int[] ixes = new int[24];
		for (int m = 0; m < 6; m++) {
			int[] f = FACES[order[m]];
			for (int k = 0; k < 4; k++)
				ixes[4 * m + k] = reverse ? f[3 - k] : f[k];
		}
		return new Mesh(verts, ixes, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		return toMesh(null).explode(prims);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		toMesh(null).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects)
	{
		toMesh(null).pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		toMesh(null).find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		toMesh(null).getAll(result);
	}

	@Override
	public int hashCode()
	{
		return 4739 + min.hashCode() + max.hashCode() + swizzle + (cw ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AABoxGeom b = (AABoxGeom) obj;
		return b.min.equals(min) && b.max.equals(max) && b.swizzle == swizzle && b.cw == cw;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + min + " - " + max + "]";
	}

	/** Corner handles (8), then face handles (6, by face name). */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		int[][] corners = { { MIN_X, MIN_Y, MIN_Z }, { MAX_X, MIN_Y, MIN_Z }, { MAX_X, MAX_Y, MIN_Z },
			{ MIN_X, MAX_Y, MIN_Z }, { MIN_X, MIN_Y, MAX_Z }, { MAX_X, MIN_Y, MAX_Z },
			{ MAX_X, MAX_Y, MAX_Z }, { MIN_X, MAX_Y, MAX_Z } };
		for (int[] c : corners)
			handles.accept(new CornerHandle(this, c));
		for (int f = 0; f < 6; f++)
			handles.accept(new FaceHandle(this, f));
	}

	private double[] coords()
	{
		return new double[] { min.x, max.x, min.y, max.y, min.z, max.z };
	}

	/** Sets one face coordinate, clamped so the box does not turn inside out. */
	private static void setCoord(double[] c, int face, double val)
	{
		int opp = opposite(face);
		if (face % 2 == 0)
			val = Math.min(val, c[opp]);
		else
			val = Math.max(val, c[opp]);
		c[face] = val;
	}

	private AABoxGeom fromCoords(double[] c)
	{
		return newBox(new Point3d(c[0], c[2], c[4]), new Point3d(c[1], c[3], c[5]), swizzle, cw);
	}

	private static class FaceHandle extends APlaneHandle<AABoxGeom>
	{
		private final int d_face;

		FaceHandle(AABoxGeom geom, int face)
		{
			super(geom);
			d_face = face;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof FaceHandle && ((FaceHandle) obj).d_face == d_face);
		}

		@Override
		public int hashCode()
		{
			return d_face + 100;
		}

		@Override
		public IGeomNode getGeom()
		{
			AABoxGeom box = getManipGeom();
			return GeomNodeUtil.newNode(box.toMesh(null).getPrimitive(box.getNameToIndexFaceOrder()[d_face]));
		}

		@Override
		protected Vector3d getPlaneNormal(AABoxGeom geom)
		{
			switch (d_face / 2) {
			case 0: return new Vector3d(1, 0, 0);
			case 1: return new Vector3d(0, 1, 0);
			default: return new Vector3d(0, 0, 1);
			}
		}

		@Override
		protected AABoxGeom modify(AABoxGeom geom, double offset)
		{
			double[] c = geom.coords();
			setCoord(c, d_face, c[d_face] + offset);
			return geom.fromCoords(c);
		}
	}

	private static class CornerHandle implements IHandle
	{
		private AABoxGeom d_geom;
		private final int[] d_coords;
		private double[] t_coords;

		CornerHandle(AABoxGeom geom, int[] coords)
		{
			d_geom = geom;
			d_coords = coords;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof CornerHandle && Arrays.equals(((CornerHandle) obj).d_coords, d_coords));
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(d_coords);
		}

		@Override
		public IGeomNode getGeom()
		{
			double[] c = d_geom.coords();
			return GeomNodeUtil.newNode(new Point(new Point3d(c[d_coords[0]], c[d_coords[1]], c[d_coords[2]])));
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
			t_coords = d_geom.coords();
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			setCoord(t_coords, d_coords[0], newLoc.x);
			setCoord(t_coords, d_coords[1], newLoc.y);
			setCoord(t_coords, d_coords[2], newLoc.z);
			d_geom = d_geom.fromCoords(t_coords);
			return d_geom;
		}

		@Override
		public Object end()
		{
			t_coords = null;
			return d_geom;
		}
	}
}
