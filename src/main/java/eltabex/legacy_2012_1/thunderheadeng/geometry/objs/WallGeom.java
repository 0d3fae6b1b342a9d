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
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.AExtrudeHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

import thunderheadeng.geometry.objs.ClosedLinearCurve;

/** An extruded wall. */
public class WallGeom implements IGeom, IManipulatable {

	// Members and nested classes ///////////////////////////////////////////////////

	private static final long serialVersionUID = 1L;

	/** Maximum error tolerance allowed when tesselating non-line curves before they are turned into walls. */
	private static final double NONLINEAR_CURVE_TOL = 0.001;

	/** Faces of a wall primitive. */
	public static enum Face {
		/** One vertical side of the wall. If alignment is center, then side1 and side2 are the same length.
		 *  Otherwise, side1 is the longer side. */
		SIDE1,
		/** One vertical side of the wall. If alignment is center, then side1 and side2 are the same length.
		 *  Otherwise, side2 is the shorter side. */
		SIDE2,
		/** Bottom face. */
		BOTTOM,
		/** Top face. */
		TOP,
		/** Optional endcap at the start of a non-wrapped wall. */
		ENDCAP_START,
		/** Optional endcap at the end of a non-wrapped wall. */
		ENDCAP_END,
	};

	/** Possible enclosure alignments. */
	public static enum Alignment {
		/** The thickness region starts at the reference curve and extends to the left
		  * in positive area. */
		LEFT,
		/** The thickness region starts at the reference curve and extends to the right
		  * in negative area. */
		RIGHT,
		/** The reference curve is the center of the thickness region. */
		CENTER;

		/** Returns the enum value that aligns on the side opposite from <code>this</code>. */
		Alignment opposite()
		{
			switch (this) {
			case LEFT:
				return RIGHT;
			case RIGHT:
				return LEFT;
			default:
				return CENTER;
			}
		}
	};

	/** The reference curve. Can be open or closed (wrap). A wrapped wall can have an arbitrary number of sides. */
	public final ICurve refCurve;
	/** The alignment of the enclosed region relative to the reference curve. */
	public final Alignment alignment;
	/** The width of the enclosed region. */
	public final double thickness;
	/** The height of the enclosed region. >= 0. */
	public final double height;

	/** Caches reference verts for speed. Reference verts are simplified during generation. */
	private transient Point3d[] d_refCurveVerts;

	
	// Ctors ///////////////////////////////////////////////////
	
	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height)
	{
		this.refCurve = refCurve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;

		d_refCurveVerts = null;
	}


	// Implementation of IGeom ///////////////////////////////////////////////////

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		thunderheadeng.geometry.objs.WallGeom.Alignment newAlignment;
		switch (alignment) {
		case LEFT:
			newAlignment = thunderheadeng.geometry.objs.WallGeom.Alignment.LEFT;
			break;
		case CENTER:
			newAlignment = thunderheadeng.geometry.objs.WallGeom.Alignment.CENTER;
			break;
		case RIGHT:
		default:
			newAlignment = thunderheadeng.geometry.objs.WallGeom.Alignment.RIGHT;
			break;
		}

		Object curve = (thunderheadeng.geometry.objs.ICurve) dict.get(refCurve);
		final Point3d[] refVerts = getReferenceVerts();

		// A wrapped wall is handed on as a closed polyline of the simplified verts; an open wall
		// keeps the curve already converted in the dictionary.
		if (isWrapped(refVerts)) {
			curve = new ClosedLinearCurve(new thunderheadeng.geometry.objs.PolyLine(refVerts));
		}

		thunderheadeng.geometry.objs.WallGeom result = new thunderheadeng.geometry.objs.WallGeom((thunderheadeng.geometry.objs.ICurve) curve,
				newAlignment, thickness, height, 0);

		// Both versions must produce the same quad count, so face indices stay valid after
		// conversion.
		assert result.getNumPrims(7) == getNumPrims(7);

		return result;
	}

	@Override
	public WallGeom optimize(IPointOptimizer pool)
	{
		final ICurve opCurve = refCurve.optimize(pool);
		// Returning this when the curve is unchanged keeps the instance identity.
		if (opCurve == refCurve) return this;
		return new WallGeom(opCurve, alignment, thickness, height);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(generateVerts());
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		switch (op) {
		case RETAINED:
			return new TransformedGeom(xform, this);
		default:
			return toMesh(xform);
		}
	}

	@Override
	public boolean isShell()
	{
		return Boolean.FALSE;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform)
	{
		//TODO: Could check for rectangular shape of reference curve

		Point3d p1 = null, p2 = null;

		if (!(refCurve instanceof ILinearCurve)) return false;
		// Only a single straight segment, level in Z and parallel to the X or Y axis, counts as a
		// block.
		if (!(((ILinearCurve)refCurve).getNumVerts() == 2)) return false;

		p1 = ((ILinearCurve)refCurve).getVert(0);
		p2 = ((ILinearCurve)refCurve).getVert(1);

		return (
				theUtil.eq(p1.z, p2.z, 1e-06) &&
				(theUtil.eq(p1.x, p2.x, 1e-06) || theUtil.eq(p1.y, p2.y, 1e-06))
		);
	}

	@Override
	public int getNumPrims(int types)
	{
		if (GeomUtil.test(types, 1)) {
			// The vert count is taken after consecutive duplicates are dropped, so repeated points
			// add no faces.
			final int numVerts = getReferenceVerts().length;
			if (numVerts == 0) return 0;

			// Example: 4 verts on an open curve give 3*4 + 2 = 14 quads; the same count wrapped
			// gives 12.
			return (numVerts - 1) * 2 * 2 +  //Four quads per segment: two sides, bottom and top
					getNumEndcaps() * 1;     //One quad per endcap

		} else {
			return 0;
		}
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(toMesh(null));
		return prims;
	}

	@Override
	public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
	{
		if (filter.acceptGeomType(source, GeomType.FACE) ||
				filter.acceptGeomType(source, GeomType.FACE_EDGE) ||
				filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {

			final Mesh mesh = toMesh(null);
			if (mesh.intersectsBox(source, filter, region)) return true;
		}

		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
		if (filter.acceptGeomType(source, GeomType.FACE) ||
				filter.acceptGeomType(source, GeomType.FACE_EDGE) ||
				filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {

			final Mesh mesh = toMesh(null);
			mesh.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		toMesh(null).find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		toMesh(null).getAll(result);
	}


	// Other geometry methods ///////////////////////////////////////////////////

	/** Returns true if the ending vertices are equal. */
	public boolean isWrapped()
	{
		return isWrapped(getReferenceVerts());
	}

	/** Returns true if the ending vertices are equal. */
	private boolean isWrapped(final Point3d[] refVerts)
	{
		// A closed curve needs at least three points, its first and last equal, to count as
		// wrapped. Fewer points are always treated as open.
		return refVerts.length >= 3 && refVerts[0].epsilonEquals(refVerts[refVerts.length-1], 1e-09);
	}

	/** Returns the number of endcap quads.
	 *  That number is 0 if the reference curve is wrapped, and 2 if it is open. */
	public int getNumEndcaps()
	{
		return isWrapped() ? 0 : 2;
	}

	/** Gets the range of faces of the specified type. The range will be 0 if no faces of that type.
	 *  Returns value as [first quad number, number of quads]. */
	public int[] getFaceRange(Face face)
	{
		final int numFaces = getNumPrims(1);
		return getFaceRange(face, numFaces);
	}

	/** Like {@link #getFaceRange(Face)}, but takes the number of faces as a pre-computed argument. */
	protected int[] getFaceRange(WallGeom.Face face, int numFaces)
	{
		// With a single reference vert there are no segments, and only the two endcap quads exist.
		if (numFaces == 0) return new int[] { 0, 0 };

		if (numFaces == 2) {
			switch (face) {
			case ENDCAP_START:
				return new int[] { 0, 1 };
			case ENDCAP_END:
				return new int[] { 1, 1 };
			default:
				return new int[] { 0, 0 };
			}
		}

		final int numEndcaps = getNumEndcaps();
		// Quad order in the mesh is SIDE1, SIDE2, the endcaps, BOTTOM and then TOP. Example: 14
		// faces with 2 endcaps gives numSegs 3, so the endcaps are at 6 and 7, BOTTOM at 8..10 and
		// TOP at 11..13.
		final int numSegs = (numFaces - numEndcaps) / 4;

		switch (face) {
		case ENDCAP_START:
			// numEndcaps / 2 is 1 when the curve is open and 0 when it is wrapped, so a wrapped
			// wall reports an empty endcap range.
			return new int[] { numSegs*2, numEndcaps / 2 };
		case ENDCAP_END:
			return new int[] { numSegs*2 + 1, numEndcaps / 2 };
		case SIDE1:
			return new int[] { 0, numSegs };
		case SIDE2:
			return new int[] { numSegs, numSegs };
		case BOTTOM:
			return new int[] { numSegs*2 + numEndcaps, numSegs };
		case TOP:
			return new int[] { numSegs*3 + numEndcaps, numSegs };
		default:
			return null;
		}
	}

	/** Returns a quad mesh of this wall. */
	public Mesh toMesh(Matrix4d xform)
	{
		final Point3d[] refVerts = getReferenceVerts();
		if (refVerts.length == 0)
			return new Mesh(new Point3d[0], new int[0], (byte) 3, 4);

		final Point3d[] points = generateVerts(refVerts);

		if (xform != null) {
			for (Point3d p : points)
				xform.transform(p);
		}

		final int numFaces = getNumPrims(1);
		final int ixes[] = new int[numFaces * 4];
		int iix = 0;
		final int[]
				bottom = getFaceRange(Face.BOTTOM, numFaces),
				top = getFaceRange(Face.TOP, numFaces),
				side1 = getFaceRange(Face.SIDE1, numFaces),
				side2 = getFaceRange(Face.SIDE2, numFaces),
				endcap1 = getFaceRange(Face.ENDCAP_START, numFaces),
				endcap2 = getFaceRange(Face.ENDCAP_END, numFaces);

		final int foffset = refVerts.length * 2;

		//Side faces

		final int side[] = alignment == Alignment.RIGHT ? side1 : side2;
		// Vertex layout: reference vert i yields bottom verts 2i and 2i+1, and the matching top
		// verts sit foffset higher. For RIGHT alignment this side is SIDE1, otherwise SIDE2, so
		// SIDE1 stays the longer side for non-center walls.
		iix = side[0] * 4;
		for (int m = 0; m < side[1]; ++m) {
			// Segment m joins bottom verts 2m,2m+1 to 2m+2,2m+3; offset2 indexes the same verts on
			// the top ring. Example: 3 reference verts give foffset 6, so segment 1 uses bottom
			// 2..5 and top 8..11.
			final int offset1 = m << 1, offset2 = offset1 + foffset;

			ixes[iix++] = offset1 + 1;
			ixes[iix++] = offset1 + 3;
			ixes[iix++] = offset2 + 3;
			ixes[iix++] = offset2 + 1;
		}

		// The opposite side takes whichever range the first loop did not, using the even-numbered
		// offset verts.
		final int side3[] = alignment == Alignment.RIGHT ? side2 : side1;
		iix = side3[0] * 4;
		for (int m = 0; m < side3[1]; ++m) {
			final int offset1 = m << 1, offset2 = offset1 + foffset;

			ixes[iix++] = offset1 + 2;
			// Wound opposite to the other side so both side normals point away from the wall.
			ixes[iix++] = offset1;
			ixes[iix++] = offset2;
			ixes[iix++] = offset2 + 2;
		}

		//Top/bottom

		iix = bottom[0] * 4;
		for (int m = 0; m < bottom[1]; ++m) {
			final int offset = m << 1;

			// Bottom winding is reversed from the top winding so that each cap faces outward.
			ixes[iix++] = offset + 1;
			ixes[iix++] = offset;
			ixes[iix++] = offset + 2;
			ixes[iix++] = offset + 3;
		}

		iix = top[0] * 4;
		for (int m = 0; m < top[1]; ++m) {
			final int offset = (m << 1) + foffset;

			ixes[iix++] = offset;
			ixes[iix++] = offset + 1;
			ixes[iix++] = offset + 3;
			ixes[iix++] = offset + 2;
		}

		if (endcap1[1] > 0) {
			//Endcap 1
			iix = endcap1[0] * 4;
			// The start endcap joins the first pair of offset verts (0,1) to their top copies.
			ixes[iix++] = 0;
			ixes[iix++] = 1;
			ixes[iix++] = 1 + foffset;
			ixes[iix++] = foffset;
		}

		if (endcap2[1] > 0) {
		//Endcap 2
			iix = endcap2[0] * 4;
			// The end endcap uses the last bottom pair (foffset-2, foffset-1) and the last top
			// pair (2*foffset-2, 2*foffset-1).
			ixes[iix++] = foffset - 1;
			ixes[iix++] = foffset - 2;
			ixes[iix++] = foffset * 2 - 2;
			ixes[iix++] = foffset * 2 - 1;
		}

		return new Mesh(points, ixes, (byte) 3, 4);
	}

	/** Generates the 4*n vertices defining this wall. Uses the cached reference verts. */
	public Point3d[] generateVerts()
	{
		final Point3d[] refVerts = getReferenceVerts();
		return generateVerts(refVerts);
	}

	/** Generates the wall using the reference points. Verts are ordered with the bottom
	 *  verts first, two per reference vert, followed by the top verts.
	 *      Every vert represents a region of up to two segments. At the vert
	 *  positions, the segments are offset and the outer corner is found
	 *  by intersecting the two lines. */
	protected Point3d[] generateVerts(Point3d... refVerts)
	{
		if (refVerts.length == 0) return new Point3d[0];

		// A single reference vert still yields four points so that bounding boxes and meshes are
		// non-empty. These points are built from thickness and height only, and ignore alignment.
		if (refVerts.length == 1) {
			final Point3d p = refVerts[0];

			return new Point3d[] {
					new Point3d(p.x, p.y + thickness, p.z),
					new Point3d(p),
					new Point3d(p.x, p.y, p.z + height),
					new Point3d(p.x, p.y + thickness, p.z + height)
			};
		}

		// Two offset verts per reference vert, then the same count again for the top ring: 4*n in
		// all.
		final Point3d[] verts = new Point3d[refVerts.length * 2 * 2];
		int vix = 0;
		final int numSegs = refVerts.length - 1;
		final Vector3d dirs2d[] = new Vector3d[numSegs];

		//Compute directions for segments
		for (int m = 0; m < numSegs; m++) {
			final Point3d p1 = refVerts[m];
			final Point3d p2 = refVerts[m+1];

			dirs2d[m] = vectorN2d(p1, p2);
		}

		// isWrapped() reads the cached reference verts, not the refVerts argument.
		final boolean wrapped = isWrapped();

		for (int m = 0; m < numSegs; m++) {
			final Point3d p1 = refVerts[m];
			final Point3d p2 = refVerts[m+1];
			final Vector3d dir2d = dirs2d[m];
			final Point3d offsets[] = getOffsetPoints(p1, p2);

			//Add offset points for beginning of polyline
			if (m == 0) {
				verts[vix++] = new Point3d(offsets[0]);
				verts[vix++] = new Point3d(offsets[1]);
			}

			Vector3d isectDir = null;

			//Miter final point for second point
			if (wrapped || m < (numSegs-1)) {
				// On a wrapped wall the last segment miters against segment 0 through the modulo.
				final Vector3d nextDir2d = dirs2d[(m + 1) % numSegs];

				// When consecutive directions are parallel or antiparallel their sum is zero or
				// does not bisect the corner, so the miter is skipped and the segment direction is
				// used instead.
				if (!theUtil.eq(Math.abs(dir2d.dot(nextDir2d)), 1.0, 1e-06)) {
					// The sum of two unit directions bisects them; once rotated 90 degrees below,
					// it gives the line along which both offset edges meet.
					final Vector3d nextNormal = Util3D.add(dir2d, nextDir2d);
					nextNormal.normalize();

					isectDir = nextNormal;
				}
			}

			//For collinear or last point (possibly wrapped), use the current segment direction.
			if (isectDir == null) {
				isectDir = new Vector3d(dir2d);
			}

			//Rotate 90 degrees in the XY plane to get the corner line direction
			final double temp = isectDir.x;
			// (x, y) -> (-y, x) is a 90-degree counter-clockwise turn in XY.
			isectDir.x = -isectDir.y;
			isectDir.y = temp;

			// Each offset edge, running along dir2d from its start offset point, is intersected
			// with the corner line through p2 to find the mitered corner vert.
			final double[]
					prox1 = Inter3D.lineLineProximityT(p2, isectDir, offsets[0], dir2d, 1e-06),
					prox2 = Inter3D.lineLineProximityT(p2, isectDir, offsets[1], dir2d, 1e-06);

			// If the lines do not meet within tolerance, p2 itself is used as the fallback corner.
			final Point3d p1b = (prox1 != null ? Util3D.linePoint(p2, isectDir, prox1[0]) : new Point3d(p2)),
						  p2b = (prox2 != null ? Util3D.linePoint(p2, isectDir, prox2[0]) : new Point3d(p2));

			verts[vix++] = p1b;
			verts[vix++] = p2b;

			//For final point of wrapped wall, tie up wrap.
			if (wrapped && m == numSegs - 1) {
				// The first pair was emitted unmitered at m == 0, so for a closed wall it is
				// overwritten with the mitered corner computed at the closing vertex.
				verts[0] = new Point3d(p1b);
				verts[1] = new Point3d(p2b);
			}
		}

		//Now generate points at other end of extruded wall
		final Vector3d extrudeVec = new Vector3d(0.0, 0.0, height);
		final int halfCount = verts.length / 2;

		// Each reference vert has contributed exactly two bottom verts: the start pair plus one
		// pair per segment.
		assert vix == halfCount;

		for (int m = 0; m < halfCount; m++) {

			final Point3d p = verts[m];
			final Point3d offset = Util3D.add(p, extrudeVec);
			verts[m + halfCount] = offset;
		}

		return verts;
	}

	private static boolean equal2d(Point3d p1, Point3d p2)
	{
		return p1.x == p2.x && p1.y == p2.y;
	}

	private static Vector3d vectorN2d(Point3d p1, Point3d p2)
	{
		final Vector3d v = new Vector3d(p2.x - p1.x, p2.y - p1.y, 0.0);
		v.normalize();
		return v;
	}

	/** Returns the two offset points at the start point <code>a</code> of segment a-b,
	 *  placed according to the alignment. */
	private Point3d[] getOffsetPoints(Point3d a, Point3d b)
	{
		final double dx = b.x - a.x, dy = b.y - a.y;
		final double d_errTol = 1e-15;

		final Vector3d thick;

		// For a zero-length segment the thickness direction falls back to +X, which avoids
		// normalizing a zero vector.
		if (Math.abs(dx) < d_errTol && Math.abs(dy) < d_errTol) {
			thick = new Vector3d(1.0, 0.0, 0.0);
		} else {
			// The left-hand normal of a-b in XY; LEFT offsets go toward it and RIGHT offsets away
			// from it.
			thick = new Vector3d(-dy, dx, 0);
			thick.normalize();
		}

		switch (alignment) {
		case LEFT:
			thick.scale(thickness);
			return new Point3d[] { Util3D.add(a, thick), a };
		case RIGHT:
			thick.scale(thickness);
			return new Point3d[] { a, Util3D.sub(a, thick) };
		case CENTER:
		default:
			thick.scale(thickness * 0.5);
				return new Point3d[] { Util3D.add(a, thick), Util3D.sub(a, thick) };
		}
	}

	/** Gets the reference vertices, skipping consecutive duplicates in 2D. If the {@link #refCurve}
	 *  is a {@link ILinearCurve}, use the exact reference points. Otherwise, tesselate the curve
	 *  to {@link #NONLINEAR_CURVE_TOL} tolerance. */
	private Point3d[] getReferenceVerts()
	{
		// The cache is transient, so it is rebuilt lazily after deserialization. Instances are
		// immutable, so it never needs invalidating.
		if (d_refCurveVerts != null) return d_refCurveVerts;

		final List<Point3d> refVerts;

		if (refCurve instanceof ILinearCurve) {
			final ILinearCurve lc = (ILinearCurve) refCurve;
			refVerts = new ArrayList<Point3d>(lc.getNumVerts());

			Point3d prev = null;
			for (int m = 0; m < lc.getNumVerts(); ++m) {
				final Point3d p = lc.getVert(m);
				// Only consecutive points equal in X and Y are dropped; a duplicate would give a
				// zero-length segment whose direction cannot be normalized.
				if (prev == null || !equal2d(prev, p)) refVerts.add(p);

				prev = p;
			}

		} else { //Tesselate nonlinear curve.
			final Mesh segMesh = refCurve.getSegments(NONLINEAR_CURVE_TOL);
			// An empty tesselation returns early without filling the cache, so it is redone on
			// every call.
			if (segMesh.indices.length == 0) return new Point3d[0];

			refVerts = new ArrayList<Point3d>((segMesh.indices.length / 2) - 1);
			Point3d prev = null;

			// Segment start indices sit at even positions; the end of the final segment is
			// appended after the loop.
			for (int m = 0; m < segMesh.indices.length; m += 2) {
				final Point3d p = segMesh.vertices[segMesh.indices[m]];
				if (prev == null || !equal2d(prev, p)) refVerts.add(p);

				prev = p;
			}

			final Point3d last = segMesh.vertices[segMesh.indices[segMesh.indices.length - 1]];
			if (prev == null || !equal2d(prev, last)) refVerts.add(last);
		}

		d_refCurveVerts = refVerts.toArray(new Point3d[refVerts.size()]);
		return d_refCurveVerts;
	}

	
	// Implementation of IManipulatable ///////////////////////////////////////////////////
	
	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		final List<IHandle> handles = new ArrayList<IHandle>();

		final ICurve[] curves = {
				refCurve,
				refCurve.transform(Util.translateMat(0.0, 0.0, height))
		};

		//Top and bottom vertex handles
		for (ICurve curve : curves) {
			if (curve instanceof IManipulatable) {
				final IManipulatable manipCurve = (IManipulatable) curve;

				for (IHandle h : manipCurve.generateManipHandles())
					handles.add(new VertHandle(this, h, (curve == refCurve)));
			}
		}

		//Sides' thickness handles
		final WallGeom.Face[] extrudeFaces = alignment == Alignment.CENTER ? new WallGeom.Face[] { WallGeom.Face.SIDE1, WallGeom.Face.SIDE2 } : new WallGeom.Face[] { WallGeom.Face.SIDE1 };
		for (WallGeom.Face extrudeFace : extrudeFaces) {

			final int[] faceRange = getFaceRange(extrudeFace);

			for (int m = faceRange[0]; m < faceRange[0] + faceRange[1]; ++m)
				handles.add(new ThicknessHandle(this, m));
		}

		//Two handles for bottom and top of wall
		handles.add(new HeightHandle(this, Face.BOTTOM));
		handles.add(new HeightHandle(this, Face.TOP));

		//Endcap vertex handles
		if (refCurve instanceof IManipulatable && !isWrapped()) {

			// The first and last reference handles are taken to drive the start and end vertices
			// of an open wall.
			final List<IHandle> refHandles = new ArrayList<IHandle>(((IManipulatable) refCurve).generateManipHandles());

			if (!refHandles.isEmpty()) {
				handles.add(new EndcapHandle(this, Face.ENDCAP_START, refHandles.get(0)));
				handles.add(new EndcapHandle(this, Face.ENDCAP_END, refHandles.get(refHandles.size() - 1)));
			}
		}

		return handles;
	}

	/** Implements a handle to adjust the thickness of a face. */
	private static class ThicknessHandle extends AExtrudeHandle<WallGeom>
	{
		private final int d_faceIx;

		public ThicknessHandle(WallGeom geom, int face)
		{
			super(geom);
			d_faceIx = face;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof ThicknessHandle && ((ThicknessHandle) obj).d_faceIx == d_faceIx;
		}

		@Override
		public IGeom getGeom()
		{
			final Mesh mesh = getManipGeom().toMesh(null);
			return mesh.getPrimitive(d_faceIx);
		}

		@Override
		protected Vector3d getExtrudeDir(WallGeom geom)
		{
			final Mesh mesh = getManipGeom().toMesh(null);
			final Quad face = (Quad) mesh.getPrimitive(d_faceIx);
			return face.getNormal();
		}

		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d extrudeDir, double t)
		{
			// A center-aligned wall grows on both sides, so the drag distance is doubled to keep
			// the dragged face under the cursor.
			if (geom.alignment == Alignment.CENTER) t *= 2.0;

			double newThickness = geom.thickness + t;
			Alignment newAlign = geom.alignment;

			// Dragging a face through the reference curve flips the alignment, which keeps
			// thickness non-negative.
			if (newThickness < 0.0) {

				newAlign = geom.alignment.opposite();
				newThickness = -newThickness;
			}
			return new WallGeom(geom.refCurve, newAlign, newThickness, geom.height);
		}
	}

	/** Implements a linear handle to adjust the top or bottom of the wall. */
	private static class HeightHandle extends AExtrudeHandle<WallGeom>
	{
		private final Face d_face;

		public HeightHandle(WallGeom geom, Face face)
		{
			super(geom);

			d_face = face;
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && obj instanceof HeightHandle && ((HeightHandle) obj).d_face == d_face;
		}

		@Override
		public IGeom getGeom()
		{
			final int[] fRange = getManipGeom().getFaceRange(d_face);
			final Mesh mesh = getManipGeom().toMesh(null);

			final List<IGeom> faces = new ArrayList<IGeom>(fRange[1]);
			for (int m = fRange[0]; m < fRange[0] + fRange[1]; ++m)
				faces.add(mesh.getPrimitive(m));

			return GeomUtil.group(faces);
		}

		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d extrudeDir, double t) throws Exception
		{
			if (d_face == Face.TOP) {
				double newHeight = geom.height + t;
				// Height is clamped at 0 to keep the non-negative height rule.
				if (newHeight < 0.0) newHeight = 0.0;

				return new WallGeom(geom.refCurve, geom.alignment, geom.thickness, newHeight);

			} else { //Bottom height adjust.

				// Raising the bottom moves the curve up by t and shrinks the height by the same
				// amount, so the top stays where it is. t is capped at the height so the bottom
				// cannot pass the top.
				if (t > geom.height) t = geom.height;

				final double newHeight = geom.height - t;
				final Matrix4d xform = Util.translateMat(0.0, 0.0, t);
				final ICurve newCurve = geom.refCurve.transform(xform);

				return new WallGeom(newCurve, geom.alignment, geom.thickness, newHeight);
			}
		}

		@Override
		protected Vector3d getExtrudeDir(WallGeom geom) {
			return GeomConstants.VEC3D_ZPOS;
		}
	}

	/** Implements a vertex handle on the bottom or top reference curve of the wall. */
	private static class VertHandle implements IHandle {

		private WallGeom geom;
		private final IHandle handle;
		private final boolean bottom;

		public VertHandle(WallGeom geom, IHandle handle, boolean bottom)
		{
			this.geom = geom;
			this.handle = handle;
			this.bottom = bottom;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this ||
					(obj instanceof VertHandle) &&
					((VertHandle) obj).handle.equals(handle) &&
					((VertHandle) obj).bottom == bottom;
		}

		@Override
		public IGeom getGeom()
		{
			return handle.getGeom();
		}

		@Override
		public IIsectFilter getPickFilter()
		{
			return handle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return handle.getConstraint(handleLoc);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			handle.begin(handleLoc, constraint);
		}

		@Override
		public Object modify(Point3d newLoc) throws Exception
		{
			final Object mod = handle.modify(newLoc);

			geom = modify(mod);
			return geom;
		}

		@Override
		public Object end()
		{
			geom = modify(handle.end());
			return geom;
		}

		protected WallGeom modify(Object mod)
		{
			if (mod instanceof ICurve) {

				ICurve curve = (ICurve) mod;
				// Top handles work on a curve raised by height, so that curve is lowered back
				// before it becomes the reference curve.
				if (!bottom) curve = curve.transform(Util.translateMat(0.0, 0.0, -geom.height));

				return new WallGeom(curve, geom.alignment, geom.thickness, geom.height);
			}

			return geom;
		}
	}

	/** Implements an endcap vertex handle that uses the end vertex handle of a reference curve. */
	private static class EndcapHandle implements IHandle {

		private WallGeom d_geom;
		private final WallGeom.Face d_face;
		private final IHandle d_refHandle;

		//Transient data
		private Point3d t_pickLoc;

		public EndcapHandle(WallGeom geom, Face face, IHandle refHandle)
		{
			d_geom = geom;
			d_face = face;
			d_refHandle = refHandle;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality uses the face only, so the start and end handles of any wall match their
			// counterparts.
			return obj == this ||
					(obj instanceof EndcapHandle) &&
					((EndcapHandle) obj).d_face == d_face;
		}

		@Override
		public IGeom getGeom()
		{
			final int[] range = d_geom.getFaceRange(d_face);
			assert range[1] == 1;

			return d_geom.toMesh(null).getPrimitive(range[0]);
		}

		@Override
		public IIsectFilter getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			final ISnapConstraint refConstraint = d_refHandle.getConstraint(handleLoc);
			if (refConstraint != null) return refConstraint;

			final IPolygon face = (IPolygon) getGeom();
			return new LineConstraint(handleLoc, face.getNormal());
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			//Remember the picked location and start the reference handle at its own vertex
			t_pickLoc = handleLoc;

			IGeom refGeom = d_refHandle.getGeom();
			if (refGeom instanceof Point) handleLoc = ((Point) refGeom).loc;

			d_refHandle.begin(handleLoc, constraint);
		}

		@Override
		public Object modify(Point3d newLoc) throws Exception
		{
			IGeom refGeom = d_refHandle.getGeom();
			if (refGeom instanceof Point) {
				final Vector3d vec = Util3D.vector(t_pickLoc, newLoc);

				newLoc = Util3D.add(((Point) refGeom).loc, vec);

				// The pick location is advanced by the applied delta, so it keeps tracking the
				// cursor.
				t_pickLoc = Util3D.add(t_pickLoc, vec);
			}

			final Object mod = d_refHandle.modify(newLoc);

			d_geom = finalize(mod);
			return d_geom;
		}

		@Override
		public Object end()
		{
			d_geom = finalize(d_refHandle.end());

			t_pickLoc = null;
			return d_geom;
		}

		private WallGeom finalize(Object refMod)
		{
			if (refMod instanceof ICurve) {
				return new WallGeom((ICurve) refMod, d_geom.alignment, d_geom.thickness, d_geom.height);

			} else {
				return d_geom;
			}
		}
	} //class EndcapHandle

}
