// Stand-in for the maker's thunderheadeng geometry library (not available): a wall solid built along a reference curve with a thickness, height and alignment.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A vertical wall following the reference curve (in plan), thickness wide and height tall.
 * Its quads are ordered SIDE1, SIDE2, the endcaps (open curves only), BOTTOM, TOP; SIDE1 is the
 * longer side of a non-centered wall.
 */
public class WallGeom extends ACompositeGeom
{
	private static final long serialVersionUID = 1L;

	/** Walls take moves, scales and rotations about the Z axis. */
	public static final IDOF DOF = IDOF.ROT_Z;

	/** Tolerance for tessellating non-linear reference curves. */
	private static final double NONLINEAR_CURVE_TOL = 0.001;

	/** Faces of a wall. */
	public static enum Face
	{
		SIDE1,
		SIDE2,
		BOTTOM,
		TOP,
		ENDCAP_START,
		ENDCAP_END,
	}

	/** Where the wall lies relative to its reference curve. */
	public static enum Alignment
	{
		/** Thickness extends to the left of the curve. */
		LEFT,
		/** Thickness extends to the right of the curve. */
		RIGHT,
		/** The curve runs along the middle. */
		CENTER;

		/** The alignment on the other side. */
		public Alignment opposite()
		{
			switch (this) {
			case LEFT: return RIGHT;
			case RIGHT: return LEFT;
			default: return CENTER;
			}
		}
	}

	public final ICurve refCurve;
	public final Alignment alignment;
	public final double thickness;
	public final double height;
	public final int options;

	private transient Point3d[] d_refVerts;

	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height)
	{
		this(refCurve, alignment, thickness, height, 0);
	}

	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height, int options)
	{
		this.refCurve = refCurve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;
		this.options = options;
	}

	@Override
	public WallGeom optimize(IPointOptimizer pool)
	{
		IGeom ocurve = refCurve.optimize(pool);
		return ocurve == refCurve ? this : new WallGeom((ICurve) ocurve, alignment, thickness, height, options);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return DOF;
	}

	/** Rotations about Z, moves and scales keep a wall; other transforms give a solid mesh. */
	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		// mirrored walls become meshes, their faces turned inside out like any mirrored mesh
		if (!DOF.accept(m) || GMath.det3(m) < 0)
			return toMesh(m);
		double scale = Math.sqrt(Math.abs(m.m00 * m.m11 - m.m01 * m.m10));
		return new WallGeom((ICurve) refCurve.transform(ti, options), alignment, thickness * scale,
			height * m.m22, this.options);
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	/** A single straight, level segment parallel to X or Y. */
	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		if (parentXform != null && !parentXform.isIdentity() && !IDOF.ALIGNED.accept(parentXform.getMatrix()))
			return false;
		if (!(refCurve instanceof ILinearCurve) || ((ILinearCurve) refCurve).getNumVerts() != 2)
			return false;
		Point3d p1 = ((ILinearCurve) refCurve).getVert(0), p2 = ((ILinearCurve) refCurve).getVert(1);
		return Math.abs(p1.z - p2.z) < 1e-6 && (Math.abs(p1.x - p2.x) < 1e-6 || Math.abs(p1.y - p2.y) < 1e-6);
	}

	@Override
	List<IPrimitive> getPrims()
	{
		List<IPrimitive> prims = new ArrayList<IPrimitive>();
		Mesh mesh = toMesh(null);
		for (int i = 0, n = mesh.getNumPrims(1); i < n; i++)
			prims.add(mesh.getPrimitive(i));
		return prims;
	}

	/** @return true if the reference curve ends where it starts. */
	public boolean isWrapped()
	{
		return isWrapped(getReferenceVerts());
	}

	private static boolean isWrapped(Point3d[] refVerts)
	{
		return refVerts.length >= 3 && refVerts[0].epsilonEquals(refVerts[refVerts.length - 1], 1e-09);
	}

	/** 0 for a wrapped wall, 2 for an open one. */
	public int getNumEndcaps()
	{
		return isWrapped() ? 0 : 2;
	}

	@Override
	public int getNumPrims(int types)
	{
		if ((types & 1) == 0)
			return 0;
		int n = getReferenceVerts().length;
		if (n == 0)
			return 0;
		return (n - 1) * 4 + getNumEndcaps();
	}

	/** The faces of the given kind as { first quad, number of quads }. */
	public int[] getFaceRange(Face face)
	{
		return getFaceRange(face, getNumPrims(1));
	}

	private int[] getFaceRange(Face face, int numFaces)
	{
		if (numFaces == 0)
			return new int[] { 0, 0 };
		if (numFaces == 2) {
			switch (face) {
			case ENDCAP_START: return new int[] { 0, 1 };
			case ENDCAP_END: return new int[] { 1, 1 };
			default: return new int[] { 0, 0 };
			}
		}
		int numEndcaps = getNumEndcaps();
		int numSegs = (numFaces - numEndcaps) / 4;
		switch (face) {
		case ENDCAP_START: return new int[] { numSegs * 2, numEndcaps / 2 };
		case ENDCAP_END: return new int[] { numSegs * 2 + 1, numEndcaps / 2 };
		case SIDE1: return new int[] { 0, numSegs };
		case SIDE2: return new int[] { numSegs, numSegs };
		case BOTTOM: return new int[] { numSegs * 2 + numEndcaps, numSegs };
		default: return new int[] { numSegs * 3 + numEndcaps, numSegs };
		}
	}

	/** The wall as a solid quad mesh, optionally transformed. */
	public Mesh toMesh(Matrix4d xform)
	{
		Point3d[] refVerts = getReferenceVerts();
		if (refVerts.length == 0)
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_QUADS, Mesh.FLAG_SOLID);
		Point3d[] points = generateVerts(refVerts);
		if (xform != null)
			for (Point3d p : points)
				xform.transform(p);
		int numFaces = getNumPrims(1);
		int[] ixes = new int[numFaces * 4];
		if (numFaces == 2) {
			// a single reference point: just the two end quads
			ixes = new int[] { 0, 1, 2, 3, 3, 2, 1, 0 };
			return new Mesh(points, ixes, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
		}
		int[] bottom = getFaceRange(Face.BOTTOM, numFaces), top = getFaceRange(Face.TOP, numFaces),
			side1 = getFaceRange(Face.SIDE1, numFaces), side2 = getFaceRange(Face.SIDE2, numFaces),
			endcap1 = getFaceRange(Face.ENDCAP_START, numFaces), endcap2 = getFaceRange(Face.ENDCAP_END, numFaces);
		int foffset = refVerts.length * 2;

		int[] side = alignment == Alignment.RIGHT ? side1 : side2;
		int iix = side[0] * 4;
		for (int m = 0; m < side[1]; ++m) {
			int o1 = m << 1, o2 = o1 + foffset;
			ixes[iix++] = o1 + 1;
			ixes[iix++] = o1 + 3;
			ixes[iix++] = o2 + 3;
			ixes[iix++] = o2 + 1;
		}
		int[] other = alignment == Alignment.RIGHT ? side2 : side1;
		iix = other[0] * 4;
		for (int m = 0; m < other[1]; ++m) {
			int o1 = m << 1, o2 = o1 + foffset;
			ixes[iix++] = o1 + 2;
			ixes[iix++] = o1;
			ixes[iix++] = o2;
			ixes[iix++] = o2 + 2;
		}
		iix = bottom[0] * 4;
		for (int m = 0; m < bottom[1]; ++m) {
			int o = m << 1;
			ixes[iix++] = o + 1;
			ixes[iix++] = o;
			ixes[iix++] = o + 2;
			ixes[iix++] = o + 3;
		}
		iix = top[0] * 4;
		for (int m = 0; m < top[1]; ++m) {
			int o = (m << 1) + foffset;
			ixes[iix++] = o;
			ixes[iix++] = o + 1;
			ixes[iix++] = o + 3;
			ixes[iix++] = o + 2;
		}
		if (endcap1[1] > 0) {
			iix = endcap1[0] * 4;
			ixes[iix++] = 0;
			ixes[iix++] = 1;
			ixes[iix++] = 1 + foffset;
			ixes[iix++] = foffset;
		}
		if (endcap2[1] > 0) {
			iix = endcap2[0] * 4;
			ixes[iix++] = foffset - 1;
			ixes[iix++] = foffset - 2;
			ixes[iix++] = foffset * 2 - 2;
			ixes[iix++] = foffset * 2 - 1;
		}
		return new Mesh(points, ixes, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
	}

	/**
	 * Bottom verts (two per reference vert, the offset corners mitered between segments), then
	 * the same raised by height.
	 */
	private Point3d[] generateVerts(Point3d[] refVerts)
	{
		if (refVerts.length == 1) {
			Point3d p = refVerts[0];
			return new Point3d[] { new Point3d(p.x, p.y + thickness, p.z), new Point3d(p),
				new Point3d(p.x, p.y, p.z + height), new Point3d(p.x, p.y + thickness, p.z + height) };
		}
		Point3d[] verts = new Point3d[refVerts.length * 4];
		int vix = 0;
		int numSegs = refVerts.length - 1;
		Vector3d[] dirs = new Vector3d[numSegs];
		for (int m = 0; m < numSegs; m++) {
			dirs[m] = new Vector3d(refVerts[m + 1].x - refVerts[m].x, refVerts[m + 1].y - refVerts[m].y, 0);
			dirs[m].normalize();
		}
		boolean wrapped = isWrapped(refVerts);
		for (int m = 0; m < numSegs; m++) {
			Point3d p2 = refVerts[m + 1];
			Vector3d dir = dirs[m];
			Point3d[] offsets = getOffsetPoints(refVerts[m], p2);
			if (m == 0) {
				verts[vix++] = new Point3d(offsets[0]);
				verts[vix++] = new Point3d(offsets[1]);
			}
			Vector3d isectDir = null;
			if (wrapped || m < numSegs - 1) {
				Vector3d next = dirs[(m + 1) % numSegs];
				if (Math.abs(Math.abs(dir.dot(next)) - 1.0) > 1e-06) {
					isectDir = new Vector3d(dir);
					isectDir.add(next);
					isectDir.normalize();
				}
			}
			if (isectDir == null)
				isectDir = new Vector3d(dir);
			double t = isectDir.x;
			isectDir.x = -isectDir.y;
			isectDir.y = t;
			Point3d c1 = meet(p2, isectDir, offsets[0], dir), c2 = meet(p2, isectDir, offsets[1], dir);
			verts[vix++] = c1;
			verts[vix++] = c2;
			if (wrapped && m == numSegs - 1) {
				verts[0] = new Point3d(c1);
				verts[1] = new Point3d(c2);
			}
		}
		int half = verts.length / 2;
		for (int m = 0; m < half; m++)
			verts[m + half] = new Point3d(verts[m].x, verts[m].y, verts[m].z + height);
		return verts;
	}

	/** Where the line (a, da) meets the line (b, db) in plan, or a if parallel. */
	private static Point3d meet(Point3d a, Vector3d da, Point3d b, Vector3d db)
	{
		double den = da.x * db.y - da.y * db.x;
		if (Math.abs(den) < 1e-12)
			return new Point3d(a);
		double s = ((b.x - a.x) * db.y - (b.y - a.y) * db.x) / den;
		return new Point3d(a.x + s * da.x, a.y + s * da.y, a.z);
	}

	/** The two offset points at the start a of segment a-b, by alignment. */
	private Point3d[] getOffsetPoints(Point3d a, Point3d b)
	{
		double dx = b.x - a.x, dy = b.y - a.y;
		Vector3d thick = Math.abs(dx) < 1e-15 && Math.abs(dy) < 1e-15 ? new Vector3d(1, 0, 0) : new Vector3d(-dy, dx, 0);
		thick.normalize();
		Point3d p1 = new Point3d(a), p2 = new Point3d(a);
		switch (alignment) {
		case LEFT:
			p1.scaleAdd(thickness, thick, a);
			break;
		case RIGHT:
			p2.scaleAdd(-thickness, thick, a);
			break;
		default:
			p1.scaleAdd(thickness * 0.5, thick, a);
			p2.scaleAdd(-thickness * 0.5, thick, a);
			break;
		}
		return new Point3d[] { p1, p2 };
	}

	/** Reference vertices without consecutive duplicates (in plan); closed curves repeat the first. */
	private Point3d[] getReferenceVerts()
	{
		if (d_refVerts != null)
			return d_refVerts;
		List<Point3d> raw = new ArrayList<Point3d>();
		if (refCurve instanceof ILinearCurve) {
			ILinearCurve lc = (ILinearCurve) refCurve;
			for (int m = 0; m < lc.getNumVerts(); m++)
				raw.add(lc.getVert(m));
			if (lc.isClosed() && !raw.isEmpty() && !raw.get(0).equals(raw.get(raw.size() - 1)))
				raw.add(raw.get(0));
		} else {
			Mesh seg = refCurve.getSegments(NONLINEAR_CURVE_TOL);
			for (int m = 0; m < seg.indices.length; m += 2)
				raw.add(seg.vertices[seg.indices[m]]);
			if (seg.indices.length > 0)
				raw.add(seg.vertices[seg.indices[seg.indices.length - 1]]);
		}
		List<Point3d> verts = new ArrayList<Point3d>(raw.size());
		Point3d prev = null;
		for (Point3d p : raw) {
			if (prev == null || prev.x != p.x || prev.y != p.y)
				verts.add(p);
			prev = p;
		}
		d_refVerts = verts.toArray(new Point3d[verts.size()]);
		return d_refVerts;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof WallGeom))
			return false;
		WallGeom w = (WallGeom) obj;
		return w.refCurve.equals(refCurve) && w.alignment == alignment && w.thickness == thickness
			&& w.height == height && w.options == options;
	}

	@Override
	public int hashCode()
	{
		return refCurve.hashCode() * 31 + alignment.hashCode() + Double.hashCode(thickness) * 7
			+ Double.hashCode(height) * 11 + options;
	}
}
