/*
 * Voxelizes polygons and closed polyhedra onto a rectilinear grid given by ascending x, y and z
 * division arrays, keeping two kinds of result: filled volume cells in d_cells (cell index to
 * group id) and grid faces in three CellList maps, one per face orientation, each face holding a
 * hit count plus the ids of the polygons lowest and highest along its normal. Each polygon is
 * clipped to the grid box, its vertices snapped to grid lines, its boundary walked one grid step
 * at a time, and the spans between boundary crossings filled with faces in the axis plane where
 * the polygon is flattest. rasterizeSolid then fills cells between odd-count faces column by
 * column, while rasterizeShell adds faces with even counts; both can then thicken lone faces into
 * one-cell slabs whose side ids come from the polygons behind collapsed edges. removeInternalFaces
 * drops faces buried between filled cells, and getListings reports cells and the remaining faces,
 * optionally split into connected groups.
 */
package eltabex.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3i;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexPolygon;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Raster3D_V2 implements IRaster3D {
	/**
	 * Tolerance for snapping coordinates to grid lines and for merging near-equal polygon
	 * vertices.
	 */
	private static final double EPSILON = 1E-9;
	/**
	 * Names the normal axis of a CellList: X for yz faces, Y for xz faces, Z for xy faces.
	 */
	private static enum Dir
	{
		X, Y, Z
	};
	private static final Vector3d XPOS = new Vector3d(1, 0, 0);
	private static final Vector3d YPOS = new Vector3d(0, 1, 0);
	private static final Vector3d ZPOS = new Vector3d(0, 0, 1);
	/**
	 * Integer permutations from a local (x, y, z) index to world order: identity for xy, local (x,
	 * y, z) to world (x, z, y) for xz, and to world (z, x, y) for yz, meaning world x takes the
	 * local z.
	 */
	private static final Matrix3i s_xyLWXform = new Matrix3i(1, 0, 0, 0, 1, 0, 0, 0, 1);
	private static final Matrix3i s_xzLWXform = new Matrix3i(1, 0, 0, 0, 0, 1, 0, 1, 0);
	private static final Matrix3i s_yzLWXform = new Matrix3i(0, 0, 1, 1, 0, 0, 0, 1, 0);

	/**
	 * The six faces of the grid's outer box, rebuilt by setDivisions and used to clip every
	 * incoming polygon.
	 */
	private ConvexVolume d_rastVolume;

	/**
	 * Grid line coordinates per axis; a cell index i spans div[i] to div[i+1], and a face index
	 * names the grid line it lies on along its normal.
	 */
	private double[] d_xDiv;
	private double[] d_yDiv;
	private double[] d_zDiv;

	/**
	 * Group id stamped onto faces by the next rasterizeClippedPoly call.
	 */
	private int d_currGroup;
	/**
	 * Filled volume cells keyed by lower-corner index; the xy face with the same index is the
	 * cell's bottom and the one at z + 1 its top.
	 */
	private final Map<Point3i, Integer> d_cells;
	/**
	 * Face maps keyed by face index; the Dir given is the face normal, so d_xyCells holds faces
	 * perpendicular to z.
	 */
	private final CellList d_xyCells = new CellList(Dir.Z);
	private final CellList d_xzCells = new CellList(Dir.Y);
	private final CellList d_yzCells = new CellList(Dir.X);

	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv)
	{
		this(xDiv, yDiv, zDiv, 0);
	}

	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv, int defaultGroup)
	{
		// Each division array needs at least one entry, since setDivisions reads the first and
		// last elements.
		assert xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0;

		setCurrentGroup(defaultGroup);

		// d_cells must exist before setDivisions runs, because setDivisions starts by calling
		// clear().
		d_cells = new HashMap<>();
		setDivisions(xDiv, yDiv, zDiv);
	}

	/**
	 * Returns the midpoint of each pair of neighbouring division lines, one fewer than the lines;
	 * {0, 1, 3} gives {0.5, 2}.
	 */
	private static double[] getCenters(double[] div)
	{
		double[] centers = new double[div.length - 1];
		for (int m = 0; m < centers.length; ++m)
			centers[m] = (div[m] + div[m + 1]) * 0.5;
		return centers;
	}

	@Override
	public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv)
	{
		// The raster is emptied even when an array is null; in that case the previous divisions
		// and box stay in place.
		clear();
		if (xDiv == null || yDiv == null || zDiv == null)
			return;

		d_xDiv = xDiv;
		d_yDiv = yDiv;
		d_zDiv = zDiv;

		double minx = d_xDiv[0];
		double maxx = d_xDiv[d_xDiv.length - 1];
		double miny = d_yDiv[0];
		double maxy = d_yDiv[d_yDiv.length - 1];
		double minz = d_zDiv[0];
		double maxz = d_zDiv[d_zDiv.length - 1];

		assert minx <= maxx && miny <= maxy && minz <= maxz : "Inside out raster error";

		// Corner names spell min (m) or max (M) in x, y, z order, so mMm is (minx, maxy, minz).
		Point3d mmm = new Point3d(minx, miny, minz);
		Point3d mmM = new Point3d(minx, miny, maxz);
		Point3d mMm = new Point3d(minx, maxy, minz);
		Point3d mMM = new Point3d(minx, maxy, maxz);

		Point3d Mmm = new Point3d(maxx, miny, minz);
		Point3d MmM = new Point3d(maxx, miny, maxz);
		Point3d MMm = new Point3d(maxx, maxy, minz);
		Point3d MMM = new Point3d(maxx, maxy, maxz);

		// clipPolyToPoly keeps the side where each face plane's dot product is non-negative, so
		// the orientation of each face's plane decides which side survives clipping.
		ConvexPolygon[] faces = new ConvexPolygon[] {
			new ConvexPolygon(true, mmm, mMm, mMM, mmM),
			new ConvexPolygon(true, Mmm, MmM, MMM, MMm),
			new ConvexPolygon(true, mmm, mmM, MmM, Mmm),
			new ConvexPolygon(true, MMm, MMM, mMM, mMm),
			new ConvexPolygon(true, mmm, Mmm, MMm, mMm),
			new ConvexPolygon(true, mmM, mMM, MMM, MmM)
		};

		d_rastVolume = new ConvexVolume(faces);
	}

	@Override
	public double[] getXDiv(){ return d_xDiv; }
	@Override
	public double[] getYDiv(){ return d_yDiv; }
	@Override
	public double[] getZDiv(){ return d_zDiv; }

	public void setCurrentGroup(int group){ d_currGroup = group; }

	@Override
	public void clear()
	{
		d_cells.clear();
		d_xyCells.clear();
		d_xzCells.clear();
		d_yzCells.clear();
	}

	/**
	 * Only another Raster3D_V2 can be merged; any other implementation returns false and changes
	 * nothing. Cells present in both take the other raster's id, shared faces combine through
	 * Cell.merge, and faces new to this raster are stored as the other raster's own Cell objects,
	 * so later changes through either raster reach both.
	 */
	@Override
	public boolean merge(IRaster3D rast)
	{
		if (!(rast instanceof Raster3D_V2))
			return false;

		Raster3D_V2 r = (Raster3D_V2)rast;

		d_cells.putAll(r.d_cells);
		d_xyCells.merge(r.d_xyCells);
		d_yzCells.merge(r.d_yzCells);
		d_xzCells.merge(r.d_xzCells);

		return true;
	}

	@Override
	public void finalizeData()
	{
		removeInternalFaces();
	}

	/**
	 * Returns no listings when the raster holds nothing. Unseparated, one listing carries every
	 * cell and every face that borders no filled cell; separated, each listing is one connected
	 * group found by flood fill, seeded from cells first and then from each face orientation, with
	 * the shared closed sets keeping each element in at most one group.
	 */
	@Override
	public CellListing[] getListings(boolean separate)
	{
		if (d_cells.isEmpty() && d_xyCells.d_cells.isEmpty() &&
			d_xzCells.d_cells.isEmpty() && d_yzCells.d_cells.isEmpty())
			return new CellListing[0];

		if (!separate) {
			CellListing listing = new CellListing();
			listing.cell = getCellListings();

			listing.xy = d_xyCells.getCellListings();
			listing.xz = d_xzCells.getCellListings();
			listing.yz = d_yzCells.getCellListings();

			return new CellListing[] { listing };
		}

		List<CellListing> listings = new ArrayList<>();

		Set<Point3i> closedCells = new HashSet<>();
		Set<Point3i> closedXY = new HashSet<>();
		Set<Point3i> closedXZ = new HashSet<>();
		Set<Point3i> closedYZ = new HashSet<>();

		for (Point3i cell : d_cells.keySet()) {
			CellListing listing = getTouchingCells(
				cell, null, null, null, closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		for (Point3i cell : d_xyCells.d_cells.keySet()) {
			CellListing listing = getTouchingCells(
				null, cell, null, null, closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		for (Point3i cell : d_xzCells.d_cells.keySet()) {
			CellListing listing = getTouchingCells(
				null, null, cell, null, closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		for (Point3i cell : d_yzCells.d_cells.keySet()) {
			CellListing listing = getTouchingCells(
				null, null, null, cell, closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		return listings.toArray(new CellListing[listings.size()]);
	}

	/**
	 * All 26 neighbours of a volume cell, the 3×3×3 block without its centre, used when the flood
	 * fill steps from a cell to other cells.
	 */
	private static final Point3i[] s_cellAdjCell = new Point3i[]{
		new Point3i(-1, -1, -1), new Point3i(-1, 0, -1), new Point3i(-1, 1, -1),
		new Point3i(0,  -1, -1), new Point3i(0,  0, -1), new Point3i(0,  1, -1),
		new Point3i(1,  -1, -1), new Point3i(1,  0, -1), new Point3i(1,  1, -1),

		new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0),
		new Point3i(0,  -1, 0), 					   new Point3i(0,  1, 0),
		new Point3i(1,  -1, 0), new Point3i(1,  0, 0), new Point3i(1,  1, 0),

		new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1),
		new Point3i(0,  -1, 1), new Point3i(0,  0, 1), new Point3i(0,  1, 1),
		new Point3i(1,  -1, 1), new Point3i(1,  0, 1), new Point3i(1,  1, 1),
	};

	/**
	 * xy faces touching a cell on its bottom (z offset 0) and top (z offset 1) planes, leaving out
	 * the cell's own bottom and top faces.
	 */
	private static final Point3i[] s_cellAdjXY = new Point3i[]{
		new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0),
		new Point3i(0,  -1, 0), 					   new Point3i(0,  1, 0),
		new Point3i(1,  -1, 0), new Point3i(1,  0, 0), new Point3i(1,  1, 0),

		new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1),
		new Point3i(0,  -1, 1), 					   new Point3i(0,  1, 1),
		new Point3i(1,  -1, 1), new Point3i(1,  0, 1), new Point3i(1,  1, 1),
	};

	/**
	 * xz faces touching a cell on the y and y + 1 planes, leaving out the cell's own two faces
	 * where x and z offsets are 0.
	 */
	private static final Point3i[] s_cellAdjXZ = new Point3i[]{
		new Point3i(-1, 0, -1), new Point3i(0, 0, -1), new Point3i(1, 0, -1),

		new Point3i(-1, 0, 0),                         new Point3i(1, 0, 0),

		new Point3i(-1, 0, 1), new Point3i(0, 0, 1), new Point3i(1, 0, 1),

		new Point3i(-1, 1, -1), new Point3i(0, 1, -1), new Point3i(1, 1, -1),

		new Point3i(-1, 1, 0),                         new Point3i(1, 1, 0),

		new Point3i(-1, 1, 1), new Point3i(0, 1, 1), new Point3i(1, 1, 1),
	};

	/**
	 * yz faces touching a cell on the x and x + 1 planes, leaving out the cell's own two faces
	 * where y and z offsets are 0.
	 */
	private static final Point3i[] s_cellAdjYZ = new Point3i[]{
		new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1),
		new Point3i(0, -1, 0),                         new Point3i(0, 1, 0),
		new Point3i(0, -1, 1), new Point3i(0, 0, 1), new Point3i(0, 1, 1),

		new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1),
		new Point3i(1, -1, 0),                         new Point3i(1, 1, 0),
		new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1),
	};

	/**
	 * Offsets from a face: the calc* builders describe an xy face in its own frame, and the xz and
	 * yz rows reuse them through the local-to-world permutations, which is why s_xzAdjXY comes
	 * from calcXZAdj and s_xzAdjXZ from calcXYAdj. Static initializers run in textual order, so
	 * these need the Matrix3i constants declared above them; moved higher, they would see null and
	 * skip the permutation.
	 */
	private static final Point3i[] s_xyAdjCell = calcCellAdj(null);
	private static final Point3i[] s_xyAdjXY = calcXYAdj(null);
	private static final Point3i[] s_xyAdjXZ = calcXZAdj(null);
	private static final Point3i[] s_xyAdjYZ = calcYZAdj(null);

	private static final Point3i[] s_xzAdjCell = calcCellAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjXY = calcXZAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjXZ = calcXYAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjYZ = calcYZAdj(s_xzLWXform);

	private static final Point3i[] s_yzAdjCell = calcCellAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjXY = calcXZAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjXZ = calcYZAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjYZ = calcXYAdj(s_yzLWXform);

	/**
	 * Cells on both sides of an xy face (z offsets -1 and 0) across the 3×3 block, without the two
	 * cells the face directly separates; a non-null xform permutes the offsets for the other
	 * orientations.
	 */
	private static Point3i[] calcCellAdj(Matrix3i xform) {
		return xform(xform, new Point3i[] {
			new Point3i(-1, -1, -1), new Point3i(-1, 0, -1), new Point3i(-1, 1, -1),
			new Point3i(0,  -1, -1),                         new Point3i(0,  1, -1),
			new Point3i(1,  -1, -1), new Point3i(1,  0, -1), new Point3i(1,  1, -1),

			new Point3i(-1, -1, 0),  new Point3i(-1, 0, 0),  new Point3i(-1, 1, 0),
			new Point3i(0,  -1, 0),                          new Point3i(0,  1, 0),
			new Point3i(1,  -1, 0),  new Point3i(1,  0, 0),  new Point3i(1,  1, 0)
		});
	}

	/**
	 * The 8 neighbours of a face within its own plane.
	 */
	private static Point3i[] calcXYAdj(Matrix3i xform) {
		return xform(xform, new Point3i[] {
			new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0),
			new Point3i(0,  -1, 0),                        new Point3i(0,  1, 0),
			new Point3i(1,  -1, 0), new Point3i(1,  0, 0), new Point3i(1,  1, 0)
		});
	}

	/**
	 * From an xy face, the 12 xz faces on its y and y + 1 edges, in the planes of the cells below
	 * (z - 1) and above (z), with x offsets -1 to 1.
	 */
	private static Point3i[] calcXZAdj(Matrix3i xform) {
		return xform(xform, new Point3i[] {
			new Point3i(-1, 0, -1), new Point3i(0, 0, -1), new Point3i(1, 0, -1),
			new Point3i(-1, 0, 0),  new Point3i(0, 0, 0),  new Point3i(1, 0, 0),

			new Point3i(-1, 1, -1), new Point3i(0, 1, -1), new Point3i(1, 1, -1),
			new Point3i(-1, 1, 0),  new Point3i(0, 1, 0),  new Point3i(1, 1, 0),
		});
	}

	/**
	 * From an xy face, the 12 yz faces on its x and x + 1 edges, in the planes of the cells below
	 * and above, with y offsets -1 to 1.
	 */
	private static Point3i[] calcYZAdj(Matrix3i xform) {
		return xform(xform, new Point3i[] {
			new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1),
			new Point3i(0, -1, 0),  new Point3i(0, 0, 0),  new Point3i(0, 1, 0),

			new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1),
			new Point3i(1, -1, 0),  new Point3i(1, 0, 0),  new Point3i(1, 1, 0),
		});
	}

	/**
	 * Permutes the offsets in place and returns the same array; null leaves them untouched. Each
	 * calc* call builds a fresh array, so no shared table is overwritten.
	 */
	private static Point3i[] xform(Matrix3i xform, Point3i[] arr) {
		if (xform == null)
			return arr;
		for (int m = 0; m < arr.length; ++m)
			arr[m] = xform.transform(arr[m]);
		return arr;
	}

	/**
	 * Depth-first flood fill from exactly one non-null seed over cells and the three face kinds,
	 * using the adjacency tables of whichever kind is being expanded. Returns null when the seed
	 * was already claimed by an earlier group, or when the group holds no cells and only faces
	 * that border filled cells, which the listings leave out.
	 */
	private CellListing getTouchingCells(
		Point3i cellSeed, Point3i xySeed, Point3i xzSeed, Point3i yzSeed, Set<Point3i> closedCells,
		Set<Point3i> closedXY, Set<Point3i> closedXZ, Set<Point3i> closedYZ)
	{
		Deque<Point3i> openCells = new ArrayDeque<>();
		Deque<Point3i> openXY = new ArrayDeque<>();
		Deque<Point3i> openXZ = new ArrayDeque<>();
		Deque<Point3i> openYZ = new ArrayDeque<>();

		// Marking the seed closed before pushing keeps a neighbour from pushing it again.
		if (cellSeed != null) {
			if (!closedCells.add(cellSeed))
				return null;
			openCells.push(cellSeed);
		} else if (xySeed != null) {
			if (!closedXY.add(xySeed))
				return null;
			openXY.push(xySeed);
		} else if (xzSeed != null) {
			if (!closedXZ.add(xzSeed))
				return null;
			openXZ.push(xzSeed);
		} else if (yzSeed != null) {
			if (!closedYZ.add(yzSeed))
				return null;
			openYZ.push(yzSeed);
		} else {
			assert false;
		}

		List<Point3i> cellResult = new ArrayList<>();
		List<Point3i> xyResult = new ArrayList<>();
		List<Point3i> xzResult = new ArrayList<>();
		List<Point3i> yzResult = new ArrayList<>();
		Point3i tempLoc = new Point3i();

		// Pending cells are expanded before pending faces; since closing happens at push time, the
		// order changes only the traversal, not which elements join the group.
		while (!openCells.isEmpty() || !openXY.isEmpty() || !openXZ.isEmpty() || !openYZ.isEmpty())
		{
			Point3i curr;

			Point3i[] cellAdj;
			Point3i[] xyAdj;
			Point3i[] xzAdj;
			Point3i[] yzAdj;

			if (!openCells.isEmpty()) {
				curr = openCells.pop();
				cellResult.add(curr);

				cellAdj = s_cellAdjCell;
				xyAdj = s_cellAdjXY;
				xzAdj = s_cellAdjXZ;
				yzAdj = s_cellAdjYZ;
			} else {
				if (!openXY.isEmpty()) {
					curr = openXY.pop();
					xyResult.add(curr);

					cellAdj = s_xyAdjCell;
					xyAdj = s_xyAdjXY;
					xzAdj = s_xyAdjXZ;
					yzAdj = s_xyAdjYZ;
				} else if (!openXZ.isEmpty()) {
					curr = openXZ.pop();
					xzResult.add(curr);

					cellAdj = s_xzAdjCell;
					xyAdj = s_xzAdjXY;
					xzAdj = s_xzAdjXZ;
					yzAdj = s_xzAdjYZ;
				} else {
					curr = openYZ.pop();
					yzResult.add(curr);

					cellAdj = s_yzAdjCell;
					xyAdj = s_yzAdjXY;
					xzAdj = s_yzAdjXZ;
					yzAdj = s_yzAdjYZ;
				}
			}

			// Neighbours of every kind are looked up for the current element, so groups connect
			// through faces as well as cells.
			addAdjCells(curr, cellAdj, closedCells, openCells, d_cells, tempLoc);
			addAdjCells(curr, xyAdj, closedXY, openXY, d_xyCells.d_cells, tempLoc);
			addAdjCells(curr, xzAdj, closedXZ, openXZ, d_xzCells.d_cells, tempLoc);
			addAdjCells(curr, yzAdj, closedYZ, openYZ, d_yzCells.d_cells, tempLoc);
		}

		if (cellResult.isEmpty() && xyResult.isEmpty() && xzResult.isEmpty() && yzResult.isEmpty())
			return null;

		CellListing listing = new CellListing();
		listing.cell = getCellListings(cellResult);

		listing.xy = d_xyCells.getCellListings(xyResult);
		listing.xz = d_xzCells.getCellListings(xzResult);
		listing.yz = d_yzCells.getCellListings(yzResult);

		if (listing.cell.length == 0 && listing.xy.length == 0 &&
			listing.xz.length == 0 && listing.yz.length == 0)
			return null;

		return listing;
	}

	/**
	 * tempLoc is overwritten for each offset, so a copy is stored; an index is pushed only if it
	 * is a key of the given map and not yet closed, and it is closed at push time so it is queued
	 * once.
	 */
	private static void addAdjCells(Point3i cell, Point3i[] cellAdj, Set<Point3i> closed,
									Deque<Point3i> open, Map<Point3i, ?> raster, Point3i tempLoc)
	{
		for (int m = 0; m < cellAdj.length; ++m) {
			tempLoc.add(cell, cellAdj[m]);
			if (raster.containsKey(tempLoc) && !closed.contains(tempLoc)) {
				Point3i np = new Point3i(tempLoc);
				closed.add(np);
				open.push(np);
			}
		}
	}

	private Pair<Point3i, int[]>[] getCellListings()
	{
		return getCellListings(d_cells.keySet());
	}

	/**
	 * For each cell, gathers the ids of its six bounding faces as {minx, maxx, miny, maxy, minz,
	 * maxz}: a low-side face gives its minid, a high-side face its maxid, and a missing face the
	 * cell's own id. When all six match the array shrinks to one entry, so a cell with id 5 and no
	 * faces is listed as {5}.
	 */
	private Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> cells)
	{
		Point3i tempp = new Point3i();

		List<Pair<Point3i, int[]>> listing = new ArrayList<>(cells.size());
		for (Point3i loc : cells) {
			// Every location passed in must be a filled cell, since the id is unboxed from
			// d_cells.
			int id = d_cells.get(loc);

			// Faces with the cell's own index are its low x, y and z faces; the +1 indices below
			// give its high faces.
			tempp.set(loc);
			Cell minx = d_yzCells.d_cells.get(tempp);
			Cell miny = d_xzCells.d_cells.get(tempp);
			Cell minz = d_xyCells.d_cells.get(tempp);

			tempp.set(loc.x, loc.y, loc.z + 1);
			Cell maxz = d_xyCells.d_cells.get(tempp);

			tempp.set(loc.x, loc.y + 1, loc.z);
			Cell maxy = d_xzCells.d_cells.get(tempp);

			tempp.set(loc.x + 1, loc.y, loc.z);
			Cell maxx = d_yzCells.d_cells.get(tempp);

			int minxid = minx != null ? minx.minid : id;
			int maxxid = maxx != null ? maxx.maxid : id;
			int minyid = miny != null ? miny.minid : id;
			int maxyid = maxy != null ? maxy.maxid : id;
			int minzid = minz != null ? minz.minid : id;
			int maxzid = maxz != null ? maxz.maxid : id;

			int[] ids = new int[]{ minxid, maxxid, minyid, maxyid, minzid, maxzid };
			if (areAllSame(ids))
				ids = new int[]{ minxid };

			listing.add(new Pair<>(loc, ids));
		}
		return listing.toArray(new Pair[listing.size()]);
	}

	/**
	 * Needs at least one value; compares each to the first.
	 */
	private static boolean areAllSame(int[] vals)
	{
		int v = vals[0];
		for (int m = 1; m < vals.length; ++m)
			if (vals[m] != v)
				return false;
		return true;
	}

	/**
	 * Copies the index because callers reuse temporary points; an existing cell's id is replaced.
	 */
	private void addCell(Point3i cellIx, Integer id)
	{
		d_cells.put(new Point3i(cellIx), id);
	}

	/**
	 * groups[m] belongs to polys[m]. Each polygon is added with count 2, so a single-layer shell
	 * leaves even counts, which thicken treats as candidates; collapsed edges are kept per polygon
	 * index for choosing side-face ids.
	 */
	@Override
	public void rasterizeShell(boolean thicken, int internalId, int[] groups, Point3d[][] polys)
	{
		Thickener thickener = new Thickener(thicken, internalId, groups, polys);
		for (int m = 0; m < groups.length; ++m) {
			Collection<Edgei> collapsed = rasterizeSimplePolygon(
				2, groups[m], polys[m]);
			thickener.addCollapsedEdges(m, collapsed);
		}

		thickener.finish(this);
	}

	/**
	 * Also sets the current group. Returns the grid edges that the boundary walk traversed an even
	 * number of times, or an empty list when clipping and merging of near-equal vertices leave
	 * fewer than three points.
	 */
	public Collection<Edgei> rasterizeSimplePolygon(int count, int group, Point3d... poly)
	{
		setCurrentGroup(group);
		Point3d[] clippedPoly = clipPoly(poly);
		clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
		if (clippedPoly.length < 3)
			return Collections.emptyList();
		return rasterizeClippedPoly(count, clippedPoly);
	}

	/**
	 * Snaps a point to the nearest grid line on each axis, so the result indexes grid vertices,
	 * not cells.
	 */
	private Point3i getRoundedIx(Point3d p) {
		return new Point3i(
			getRoundedCoord(d_xDiv, p.x), getRoundedCoord(d_yDiv, p.y), getRoundedCoord(d_zDiv, p.z));
	}

	/**
	 * arr must be sorted ascending for the binary search; values outside the range clamp to the
	 * first or last line. With arr {0, 1, 2} and val 1.4 the search misses with insertion point 2,
	 * lower 1 and upper 2, and 0.4 against 0.6 gives index 1; val 1.6 gives 2.
	 */
	private static int getRoundedCoord(double[] arr, double val)
	{
		int ix = Arrays.binarySearch(arr, val);
		if (ix < 0) {
			ix = -(ix + 1);
			if (ix == 0)
				return 0;
			else if (ix == arr.length)
				return arr.length - 1;

			double lower = arr[ix - 1];
			double upper = arr[ix];

			return theUtil.le(val - lower, upper - val, EPSILON) ? ix - 1 : ix;
		} else {
			return ix;
		}
	}

	/**
	 * Sign of v1 - v2 as -1, 0 or 1 without doing the subtraction; used as a step direction.
	 */
	private static int compareNorm(int v1, int v2)
	{
		if (v1 < v2)
			return -1;
		else if (v1 > v2)
			return 1;
		else
			return 0;
	}

	/**
	 * An undirected edge between two grid vertices: equals accepts either endpoint order, and the
	 * hash XORs the constant with the sum of the endpoint hashes, so both orders hash alike.
	 */
	private static class Edgei {
		public final Point3i e1;
		public final Point3i e2;

		public Edgei(Point3i e1, Point3i e2) {
			this.e1 = e1;
			this.e2 = e2;
		}

		/**
		 * Overwrites the endpoints in place; meant for a probe edge used in lookups, since
		 * changing an Edgei already stored as a map key would leave it under the wrong hash.
		 */
		public void set(Point3i e1, Point3i e2)
		{
			this.e1.set(e1);
			this.e2.set(e2);
		}

		@Override
		public int hashCode() {
			return 0xFA83F ^ e1.hashCode() + e2.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			else if (!(obj instanceof Edgei))
				return false;

			Edgei e = (Edgei)obj;
			return e1.equals(e.e1) && e2.equals(e.e2) ||
				   e1.equals(e.e2) && e2.equals(e.e1);
		}

		@Override
		public String toString()
		{
			return String.format("(%d,%d,%d)->(%d,%d,%d)", e1.x, e1.y, e1.z, e2.x, e2.y, e2.z);
		}
	}

	/**
	 * Collects, from the boundary walk, where the polygon crosses each unit row and column of the
	 * plane it is flattest in, and how often each grid edge was walked.
	 */
	private class ScanLineBoundsAdder {
		private final Plane3d d_plane;
		private final int d_planeAlign;
		private final Point3i d_min;
		private final Point3i d_max;
		private final List<int[]>[] xScanBounds;
		private final List<int[]>[] yScanBounds;

		private final Map<Edgei, Integer> d_edgeCounts;

		/**
		 * The local plane drops the axis with the smallest index extent: z for align 0, y for
		 * align 1, x for align 2, ties resolved in that order. A box from (2,3,5) to (6,4,9) has
		 * extents 4, 1, 4, so align 1 uses x and z with 4 columns and 4 rows.
		 */
		public ScanLineBoundsAdder(Plane3d plane, Point3i min, Point3i max)
		{
			d_plane = plane;
			d_min = min;
			d_max = max;

			int xScanLen, yScanLen;

			int dx = max.x - min.x;
			int dy = max.y - min.y;
			int dz = max.z - min.z;

			int align;
			if (dz <= dx && dz <= dy) {
				align = 0;
				xScanLen = dx;
				yScanLen = dy;
			} else if (dy <= dx && dy <= dz) {
				align = 1;
				xScanLen = dx;
				yScanLen = dz;
			} else {
				align = 2;
				xScanLen = dy;
				yScanLen = dz;
			}
			d_planeAlign = align;

			// One slot per unit interval of each local axis; a slot stays null until a step
			// crosses it.
			xScanBounds = new List[xScanLen];
			yScanBounds = new List[yScanLen];

			d_edgeCounts = new HashMap<>();
		}

		/**
		 * An edge walked an even number of times is one the snapped boundary runs over and back
		 * again, such as one step out along a grid edge and the same step back.
		 */
		public Collection<Edgei> getCollapsedEdges()
		{
			return d_edgeCounts.entrySet().stream().
				filter(e -> e.getValue() % 2 == 0).map(e -> e.getKey()).
				collect(Collectors.toList());
		}

		/**
		 * p1 and p2 differ by one along exactly one axis. They are remapped to local axes; a step
		 * along local y records its (x, z) in the row it crosses, a step along local x records (y,
		 * z) in its column, and a step along local z records nothing. For align 1, a step from
		 * (3,7,2) to (3,7,3) lands in row 2 - min.z as {3, 7}.
		 */
		public void add(Point3i p1, Point3i p2)
		{
			int lx1, ly1, lz1;
			int lx2, ly2;
			int lmx, lmy;
			switch (d_planeAlign) {
			case 0:
				lx1 = p1.x;
				ly1 = p1.y;
				lz1 = p1.z;
				lx2 = p2.x;
				ly2 = p2.y;
				lmx = d_min.x;
				lmy = d_min.y;
				break;
			case 1:
				lx1 = p1.x;
				ly1 = p1.z;
				lz1 = p1.y;
				lx2 = p2.x;
				ly2 = p2.z;
				lmx = d_min.x;
				lmy = d_min.z;
				break;
			default:
				lx1 = p1.y;
				ly1 = p1.z;
				lz1 = p1.x;
				lx2 = p2.y;
				ly2 = p2.z;
				lmx = d_min.y;
				lmy = d_min.z;
				break;
			}

			if (ly1 != ly2) {
				int div = Math.min(ly1, ly2) - lmy;
				List<int[]> bounds = yScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<>(2);
					yScanBounds[div] = bounds;
				}
				bounds.add(new int[] {lx1, lz1});
			} else if (lx1 != lx2) {
				int div = Math.min(lx1, lx2) - lmx;
				List<int[]> bounds = xScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<>(2);
					xScanBounds[div] = bounds;
				}
				bounds.add(new int[] {ly1, lz1});
			}

			// Every step counts toward its undirected edge, whatever its axis.
			d_edgeCounts.merge(new Edgei(new Point3i(p1), new Point3i(p2)), 1, s_isum);
		}

		public void sortScans()
		{
			sortScans(xScanBounds);
			sortScans(yScanBounds);
		}

		/**
		 * Orders each row's crossings by their first value so rasterizeLocalPoly can pair them
		 * left to right; Arrays.sort on objects is stable, so equal values keep their walk order.
		 */
		private void sortScans(List<int[]>[] scanBounds)
		{
			for (int m = 0; m < scanBounds.length; ++m) {
				List<int[]> scan = scanBounds[m];
				if (scan == null)
					continue;
				int[][] vals = scan.toArray(new int[scan.size()][]);
				Arrays.sort(vals, d_comp);
				ArrayList<int[]> newList = new ArrayList<>(vals.length);
				for (int n = 0; n < vals.length; ++n)
					newList.add(vals[n]);
				scanBounds[m] = newList;
			}
		}

		private final BiFunction<Integer, Integer, Integer> s_isum =
			(i, j) -> Integer.sum(i, j);

		/**
		 * Subtracting cannot overflow here, as the values are grid indices.
		 */
		private final Comparator<int[]> d_comp =
			new Comparator<>() {
				@Override
				public int compare(int[] o1, int[] o2) {
					return o1[0] - o2[0];
				}
			};
	}

	/**
	 * Orders the endpoints by x, then y, then z before walking, so a segment shared by two
	 * polygons gives the same steps whichever way each polygon runs along it. The temporaries are
	 * passed on in the other overload's parameter order.
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2, Point3i p1i,
		Point3i p2i, Point3i[] tempIncs, Point3d tempP3d, Point3i nextCell,
		ScanLineBoundsAdder boundsAdder)
	{
		if (p2.x < p1.x ||
			(p2.x == p1.x && p2.y < p1.y) ||
			(p2.x == p1.x && p2.y == p1.y && p2.z < p1.z)) {
			Point3d temp = p1;
			p1 = p2;
			p2 = temp;
			Point3i temp2 = p1i;
			p1i = p2i;
			p2i = temp2;
		}

		rasterizeLineSeg(p1, p2, p1i, p2i, tempIncs, nextCell, tempP3d, boundsAdder);
	}

	/**
	 * Walks from p1i to p2i one grid vertex at a time, moving one axis per step toward p2i, so it
	 * takes |dx| + |dy| + |dz| steps. When only one axis still differs it steps along it;
	 * otherwise it projects the real segment onto a coordinate plane and steps toward the
	 * candidate vertex that Inter2D.distSqToNearestPtOnLine2 reports nearer, with ties within
	 * 1e-12 going to the first axis of the pair.
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2, Point3i p1i, Point3i p2i,
								  Point3i[] testIncs, Point3i tempP3i,
								  Point3d tempP3d, ScanLineBoundsAdder boundsAdder)
	{
		int xdir = compareNorm(p2i.x, p1i.x);
		int ydir = compareNorm(p2i.y, p1i.y);
		int zdir = compareNorm(p2i.z, p1i.z);

		Point3i curr = p1i;

		Point3i next = tempP3i;
		next.set(curr);
		while (!curr.equals(p2i)) {
			boolean canChangex = curr.x != p2i.x;
			boolean canChangey = curr.y != p2i.y;
			boolean canChangez = curr.z != p2i.z;

			if (canChangex && !canChangey && !canChangez)
				next.x += xdir;
			else if (!canChangex && canChangey && !canChangez)
				next.y += ydir;
			else if (!canChangex && !canChangey && canChangez)
				next.z += zdir;
			else {
				// With all three axes open, the xy comparison only picks whether the xz or the yz
				// comparison runs, and that one makes the step.
				boolean checkXY = canChangex && canChangey;
				boolean checkXZ = canChangex && !canChangey && canChangez;
				boolean checkYZ = !canChangex && canChangey && canChangez;
				if (checkXY) {
					double distxXY = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y,
						d_xDiv[curr.x + xdir], d_yDiv[curr.y]);
					double distyXY = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y,
						d_xDiv[curr.x], d_yDiv[curr.y + ydir]);
					if (canChangez) {
						checkXZ = theUtil.le(distxXY, distyXY, 1E-12);
						checkYZ = !checkXZ;
					} else if (theUtil.le(distxXY, distyXY, 1E-12)) {
						next.x += xdir;
					} else {
						next.y += ydir;
					}
				}

				if (checkXZ) {
					double distxXZ = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z,
						d_xDiv[curr.x + xdir], d_zDiv[curr.z]);
					double distzXZ = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z,
						d_xDiv[curr.x], d_zDiv[curr.z + zdir]);

					if (theUtil.le(distxXZ, distzXZ, 1E-12)) {
						next.x += xdir;
					} else {
						next.z += zdir;
					}
				}

				if (checkYZ) {
					double distyYZ = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z,
						d_yDiv[curr.y + ydir], d_zDiv[curr.z]);
					double distzYZ = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z,
						d_yDiv[curr.y], d_zDiv[curr.z + zdir]);

					if (theUtil.le(distyYZ, distzYZ, 1E-12)) {
						next.y += ydir;
					} else {
						next.z += zdir;
					}
				}
			}

			// add stores its own copies of both points.
			if (boundsAdder != null) {
				boundsAdder.add(curr, next);
			}

			// A fresh copy, since next keeps being mutated; curr starts as p1i, which the walk
			// never writes.
			curr = new Point3i(next);
		}
	}

	/**
	 * Snaps the clipped vertices, records their index bounding box, walks every edge including the
	 * closing one into the scan adder, then fills faces in the plane the adder chose. Returns the
	 * adder's collapsed edges in world indices.
	 */
	private Collection<Edgei> rasterizeClippedPoly(int count, Point3d... points)
	{
		// Bounds start inverted so the first vertex sets both.
		Point3i min = new Point3i(d_xDiv.length - 1, d_yDiv.length - 1, d_zDiv.length - 1);
		Point3i max = new Point3i(0, 0, 0);
		Point3i[] ipoints = new Point3i[points.length];

		for (int m = 0; m < points.length; ++m) {
			Point3i rp = getRoundedIx(points[m]);
			ipoints[m] = rp;

			if (rp.x < min.x) min.x = rp.x;
			if (rp.x > max.x) max.x = rp.x;
			if (rp.y < min.y) min.y = rp.y;
			if (rp.y > max.y) max.y = rp.y;
			if (rp.z < min.z) min.z = rp.z;
			if (rp.z > max.z) max.z = rp.z;
		}

		Point3i[] testIncs = new Point3i[] { new Point3i(), new Point3i(), new Point3i() };
		Point3i tempP3i = new Point3i();
		Point3d tempP3d = new Point3d();

		Plane3d plane = new Plane3d(true, points);

		ScanLineBoundsAdder scanBoundsAdder = new ScanLineBoundsAdder(plane, min, max);

		for (int m = 0; m < points.length; ++m) {
			int m2 = (m + 1) % points.length;
			Point3d p1 = points[m];
			Point3d p2 = points[m2];
			Point3i p1i = ipoints[m];
			Point3i p2i = ipoints[m2];

			rasterizeLineSeg(p1, p2, p1i, p2i, testIncs, tempP3d, tempP3i, scanBoundsAdder);
		}

		scanBoundsAdder.sortScans();

		// Process scan bounds
		if (scanBoundsAdder.d_planeAlign == 0) {
			// Each branch passes the division arrays and face lists in local order, with the local
			// xy list being the one perpendicular to the dropped axis; the Matrix3d repeats the
			// Matrix3i permutation for real-valued points.
			rasterizeLocalPoly(count, d_currGroup, d_xDiv, d_yDiv, d_zDiv, plane, min.x, max.x, min.y, max.y,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds, d_xyCells, d_xzCells, d_yzCells,
				s_xyLWXform, new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1));
		} else if (scanBoundsAdder.d_planeAlign == 1) {
			rasterizeLocalPoly(count, d_currGroup, d_xDiv, d_zDiv, d_yDiv, plane, min.x, max.x, min.z, max.z,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds, d_xzCells, d_xyCells, d_yzCells,
				s_xzLWXform, new Matrix3d(1, 0, 0, 0, 0, 1, 0, 1, 0));
		} else {
			rasterizeLocalPoly(count, d_currGroup, d_yDiv, d_zDiv, d_xDiv, plane, min.y, max.y, min.z, max.z,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds, d_yzCells, d_xyCells, d_xzCells,
				s_yzLWXform, new Matrix3d(0, 0, 1, 1, 0, 0, 0, 1, 0));
		}

		return scanBoundsAdder.getCollapsedEdges();
	}

	/**
	 * Row-major 3×3 integer matrix; transform writes the product back into its argument and
	 * returns it.
	 */
	private static class Matrix3i {
		private int m00;
		private int m01;
		private int m02;
		private int m10;
		private int m11;
		private int m12;
		private int m20;
		private int m21;
		private int m22;

		public Matrix3i(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22)
		{
			this.m00 = m00;
			this.m01 = m01;
			this.m02 = m02;
			this.m10 = m10;
			this.m11 = m11;
			this.m12 = m12;
			this.m20 = m20;
			this.m21 = m21;
			this.m22 = m22;
		}

		public <T extends Tuple3i> T transform(T t)
		{
			int x = m00 * t.x + m01 * t.y + m02 * t.z;
			int y = m10 * t.x + m11 * t.y + m12 * t.z;
			int z = m20 * t.x + m21 * t.y + m22 * t.z;
			t.set(x, y, z);
			return t;
		}
	}

	/**
	 * Gives the group id for a side face made by thickening from the grid edge it shares with the
	 * thickened face, the side face's normal and the id to fall back on.
	 */
	private static interface GetThickenId {
		int get(Edgei edge, Vector3d normal, int backupId);
	}

	/**
	 * A four-argument function, used to build lazy id lookups for thickening.
	 */
	private interface QuadFunction<T1, T2, T3, T4, R> {
		R apply(T1 i1, T2 i2, T3 i3, T4 i4);
	}

	/**
	 * Works in a local frame where the polygon is flattest across local z. A first pass over rows
	 * pairs the sorted crossings and, per span, lays local xy faces along x, local yz faces along
	 * z, or a staircase of both for a slanted span; a second pass over columns lays local xz
	 * faces, climbing in z to meet the xy faces the first pass recorded. Every index goes through
	 * lwXformi before reaching a list.
	 */
	private static void rasterizeLocalPoly(
		int count, int currGroup, double[] xDiv, double[] yDiv, double[] zDiv,
		Plane3d plane, int bminx, int bmaxx, int bminy, int bmaxy,
		List<int[]>[] xScanBounds, List<int[]>[] yScanBounds,
		CellList xyCells, CellList xzCells, CellList yzCells,
		Matrix3i lwXformi, Matrix3d lwXformd)
	{
		Point3d tempP3d = new Point3d();
		Point3d tempP3d2 = new Point3d();
		Point3i[] testIncs = new Point3i[] {
			new Point3i(), new Point3i() };

		final int BOUND_MISSING = -1;
		// For each local (x, y) column, the z of the xy face the row pass placed there, or
		// BOUND_MISSING; both indices are offset by one from the bounds minimum.
		int[][] zRestrictions = new int[bmaxx - bminx + 2][bmaxy - bminy + 2];
		for (int m = 0; m < zRestrictions.length; ++m)
			Arrays.fill(zRestrictions[m], BOUND_MISSING);

		// Add near-horizontal squares
		for (int m = 0; m < yScanBounds.length; ++m) {
			List<int[]> scans = yScanBounds[m];
			if (scans == null)
				continue;
			int y = m + bminy;
			assert scans.size() % 2 == 0;
			// After sorting by x, crossings pair up as entry and exit; an odd number in a row
			// would fail the assertion above.
			for (int o = 0; o + 1 < scans.size(); o += 2) {
				int[] s1 = scans.get(o);
				int[] s2 = scans.get(o + 1);
				int minx = s1[0];
				int minz = s1[1];
				int maxx = s2[0];
				int maxz = s2[1];

				// A span from {2, 4} to {5, 4} has zdir 0 and gives xy faces at x = 2, 3 and 4
				// with z 4; a span from {3, 4} to {3, 6} gives yz faces with lower z 4 and 5.
				int zdir = compareNorm(maxz, minz);
				if (minx != maxx && zdir == 0) {
					// Fill all x boxes
					for (int n = minx; n < maxx; ++n) {
						xyCells.addCell(count, lwXformi.transform(new Point3i(n, y, minz)), currGroup, plane);
						zRestrictions[n - bminx + 1][y - bminy + 1] = minz;
					}
				} else if (minx == maxx && zdir != 0) {
					// Fill all z boxes
					for (int n = minz; n != maxz; n += zdir) {
						yzCells.addCell(count, lwXformi.transform(
							new Point3i(minx, y, Math.min(n, n + zdir))), currGroup, plane);
					}
				} else if (minx == maxx && zdir == 0) {
					continue;
				} else {
					// Angled line
					testIncs[0].set(1, 0, 0);
					// In a slanted span x only grows, since the pair is sorted by x, while z moves
					// by zdir. Both candidate next vertices are placed at the row's mid-y, mapped
					// to world, and the one with the smaller plane.distance wins; a candidate
					// whose axis has reached its end value is skipped.
					testIncs[1].set(0, 0, zdir);
					tempP3d.y = (yDiv[y] + yDiv[y+1]) * 0.5;

					int closestFace;
					for (int currx = minx, currz = minz;
						 currx != maxx || currz != maxz; currx += testIncs[closestFace].x,
						currz += testIncs[closestFace].z) {
						closestFace = -1;
						double closestDist = Double.MAX_VALUE;
						for (int n = 0; n < 2; ++n) {
							Point3i inc = testIncs[n];
							int nextx = currx + inc.x;
							int nextz = currz + inc.z;

							if ((inc.x != 0 && currx == maxx) || (inc.z != 0 && currz == maxz))
								continue;

							tempP3d.x = xDiv[nextx];
							tempP3d.z = zDiv[nextz];

							lwXformd.transform(tempP3d, tempP3d2);

							double dist = plane.distance(tempP3d2);
							if (!theUtil.lt(dist, closestDist, 1e-12))
								continue;

							closestFace = n;
							closestDist = dist;
						}

						// With neither candidate accepted the staircase cannot go on, so it stops
						// with an exception.
						if (closestFace == -1) {
							throw new RuntimeException(String.format(
								"Error finding closest face [plane=%s, tempP3d2=%s, testIncs=%s]",
								plane, tempP3d2, Arrays.toString(testIncs)));
						}

						// An x step lays the xy face it passes over and records its z for the
						// column pass; a z step lays the yz face spanning the two z values.
						if (closestFace == 0) {
							xyCells.addCell(count, lwXformi.transform(
								new Point3i(currx, y, currz)), currGroup, plane);
							zRestrictions[currx - bminx + 1][y - bminy + 1] = currz;
						} else {
							yzCells.addCell(count, lwXformi.transform(
								new Point3i(currx, y, Math.min(currz, currz + testIncs[closestFace].z))),
								currGroup, plane);
						}
					}
				}
			}
		}

		// Add near vertical squares
		for (int m = 0; m < xScanBounds.length; ++m) {
			List<int[]> scans = xScanBounds[m];
			if (scans == null)
				continue;
			// Column index in local x; the row pass has already filled zRestrictions for this
			// column.
			int x = m + bminx;
			assert scans.size() % 2 == 0;
			for (int o = 0; o + 1 < scans.size(); o += 2) {
				int[] s1 = scans.get(o);
				int[] s2 = scans.get(o+1);

				int miny = s1[0];
				int minz = s1[1];
				int maxy = s2[0];
				int maxz = s2[1];

				int curry = miny;
				int currz = minz;

				// Walks from (miny, minz) to (maxy, maxz): on each row it moves z toward that
				// row's recorded xy-face z, or toward maxz on the last row, laying one xz face per
				// unit of z, and advances y once z matches.
				while (curry != maxy || currz != maxz) {
					int desiredZ = curry == maxy ? maxz : zRestrictions[x - bminx + 1][curry - bminy + 1];
					int dir = compareNorm(desiredZ, currz);

					// A value of -1 here means the row pass recorded no xy face for this column
					// and row.
					assert desiredZ >= 0;

					if (dir == 0) {
						++curry;
						continue;
					}

					xzCells.addCell(count, lwXformi.transform(
						new Point3i(x, curry, Math.min(currz, currz + dir))), currGroup, plane);
					currz += dir;
				}
			}
		}
	}

	/**
	 * Widens bounds to the cell's lower and upper corners.
	 */
	private void getCellBounds(AABox bounds, Point3i cellIx)
	{
		bounds.addPoint(d_xDiv[cellIx.x], d_yDiv[cellIx.y], d_zDiv[cellIx.z]);
		bounds.addPoint(d_xDiv[cellIx.x + 1], d_yDiv[cellIx.y + 1], d_zDiv[cellIx.z + 1]);
	}

	/**
	 * Returns {minx, maxx, miny, maxy, minz, maxz} over all face indices; with no faces the
	 * minimums stay at Integer.MAX_VALUE and the maximums at Integer.MIN_VALUE, so loops over
	 * these ranges run zero times.
	 */
	private int[] getFaceBounds()
	{
		int[] bounds = new int[] {
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE
		};
		d_xyCells.getBounds(bounds);
		d_yzCells.getBounds(bounds);
		d_xzCells.getBounds(bounds);

		return bounds;
	}

	/**
	 * Runs the thickening pass for xy, xz and yz faces, with the swizzle mapping local (x, y, z)
	 * to world slots and numZDivs the line count along the local normal, then prunes faces buried
	 * by the new cells. Cells added by an earlier pass hide the faces beside them from later
	 * passes.
	 */
	private void thicken(int fillGroup, GetThickenId getThickenId)
	{
		int[] faceBounds = getFaceBounds();
		thicken(fillGroup, getThickenId, new int[] { 0, 1, 2 }, d_zDiv.length,
			d_xyCells, d_xzCells, d_yzCells,
			new int[] { faceBounds[0], faceBounds[1] }, new int[] { faceBounds[2], faceBounds[3] },
			new int[] { faceBounds[4], faceBounds[5] });

		thicken(fillGroup, getThickenId, new int[] { 0, 2, 1 }, d_yDiv.length,
			d_xzCells, d_xyCells, d_yzCells,
			new int[] { faceBounds[0], faceBounds[1] }, new int[] { faceBounds[4], faceBounds[5] },
			new int[] { faceBounds[2], faceBounds[3] });

		thicken(fillGroup, getThickenId, new int[] { 1, 2, 0 }, d_xDiv.length,
			d_yzCells, d_xyCells, d_xzCells,
			new int[] { faceBounds[2], faceBounds[3] }, new int[] { faceBounds[4], faceBounds[5] },
			new int[] { faceBounds[0], faceBounds[1] });

		removeInternalFaces();
	}

	/**
	 * Turns each face that has an even count and no filled cell on either side into a one-cell
	 * slab: the face gains a phantom count, a phantom face goes on the far side, four phantom side
	 * faces close the slab, and the cell between is filled.
	 */
	private void thicken(int internalID, GetThickenId getThickenId, int[] swizzle, int numZDivs,
						 CellList xylist, CellList xzlist, CellList yzlist,
						 int[] xbounds, int[] ybounds, int[] zbounds)
	{
		final Integer id = internalID;

		int[] tempIResult = new int[3];
		Point3i tempp = new Point3i();
		Point3i tempp1 = new Point3i();
		Point3i tempp2 = new Point3i();
		Point3i tempp3 = new Point3i();
		Point3i tempp4 = new Point3i();

		final Edgei testEdge = new Edgei(new Point3i(), new Point3i());

		// Builds a lazy id lookup; CellList.addPhantom evaluates it only when it creates a new
		// face, and does so at once, before the next swizzle overwrites the corner points it
		// captured.
		QuadFunction<Point3i, Point3i, Vector3d, Integer, IntSupplier> getIdFunc =
			(e1, e2, normal, backupId) -> () -> {
				testEdge.set(e1, e2);
				return getThickenId.get(testEdge, normal, backupId);
			};

		for (int z = zbounds[0]; z <= zbounds[1]; ++z) {
			for (int y = ybounds[0]; y <= ybounds[1]; ++y) {
				for (int x = xbounds[0]; x <= xbounds[1]; ++x)
				{
					swizzle(swizzle, x, y, z, tempIResult, tempp);
					Cell cell = xylist.d_cells.get(tempp);
					// Odd counts, such as a single solid face or a face already given a phantom,
					// are skipped.
					if (cell == null || cell.count % 2 != 0)
						continue;

					// The cell with the face's index lies on its +z side and the one at z - 1 on
					// its -z side.
					boolean filledAbove = d_cells.containsKey(tempp);
					swizzle(swizzle, x, y, z - 1, tempIResult, tempp);
					boolean filledBelow = d_cells.containsKey(tempp);

					if (filledAbove || filledBelow)
						continue;

					int thickenDir;
					int thickenID;
					// On the first grid line the slab must grow up and on the last it must grow
					// down; elsewhere it grows toward the side both recorded distances agree on,
					// or, when they straddle the face, toward the larger magnitude. maxdist 0.3
					// and mindist -0.1 give direction +1 and maxid.
					if (z == 0) {
						thickenDir = 1;
						thickenID = cell.maxid;
					} else if (z == numZDivs - 1) {
						thickenDir = -1;
						thickenID = cell.minid;
					} else {
						if (cell.maxdist >= 0 && cell.mindist >= 0) {
							thickenDir = 1;
							thickenID = cell.maxid;
						} else if (cell.maxdist <= 0 && cell.mindist <= 0) {
							thickenDir = -1;
							thickenID = cell.minid;
						} else {
							thickenDir = Math.abs(cell.maxdist) >= Math.abs(cell.mindist) ? 1 : -1;
							thickenID = thickenDir == 1 ? cell.maxid : cell.minid;
						}
					}

					cell.addPhantom();

					// The opposite face of the new cell, one step along thickenDir, takes
					// thickenID.
					swizzle(swizzle, x, y, z + thickenDir, tempIResult, tempp);
					xylist.addPhantom(tempp, () -> thickenID);

					// Add side faces of the new cell
					int zloc = thickenDir < 0 ? z + thickenDir : z;

					// The four world corners of the original face in order around it; each side
					// face looks up its id by the face edge it shares.
					swizzle(swizzle, x, y, z, tempIResult, tempp1);
					swizzle(swizzle, x + 1, y, z, tempIResult, tempp2);
					swizzle(swizzle, x + 1, y + 1, z, tempIResult, tempp3);
					swizzle(swizzle, x, y + 1, z, tempIResult, tempp4);

					// Side faces at (x, y) and (x, y + 1) in the xz list and (x, y) and (x + 1, y)
					// in the yz list, all at zloc.
					swizzle(swizzle, x, y, zloc, tempIResult, tempp);
					xzlist.addPhantom(tempp, getIdFunc.apply(tempp1, tempp2, xzlist.d_dir, thickenID));
					yzlist.addPhantom(tempp, getIdFunc.apply(tempp4, tempp1, yzlist.d_dir, thickenID));

					swizzle(swizzle, x + 1, y, zloc, tempIResult, tempp);
					yzlist.addPhantom(tempp, getIdFunc.apply(tempp2, tempp3, yzlist.d_dir, thickenID));

					swizzle(swizzle, x, y + 1, zloc, tempIResult, tempp);
					xzlist.addPhantom(tempp, getIdFunc.apply(tempp3, tempp4, xzlist.d_dir, thickenID));

					// Add raster cell
					Integer fillId = cell.maxid == cell.minid ? cell.maxid : id;
					swizzle(swizzle, x, y, zloc, tempIResult, tempp);
					addCell(tempp, fillId);
				}
			}
		}
	}

	/**
	 * Writes the local coordinates into the world slots named by swizzle; with {1, 2, 0}, local
	 * (4, 5, 6) becomes world (6, 4, 5).
	 */
	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result, Point3i p)
	{
		swizzle(swizzle, lx, ly, lz, result);
		p.set(result);
	}

	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result)
	{
		result[swizzle[0]] = lx;
		result[swizzle[1]] = ly;
		result[swizzle[2]] = lz;
	}

	/**
	 * Fills solid interiors by parity: in each (x, y) column it scans xy faces upward, ignores
	 * even counts, and fills the cells between each consecutive pair of odd-count faces, so odd
	 * faces at z 2 and 5 fill cells 2, 3 and 4. An existing cell's id is replaced.
	 */
	public void fill(int internalID)
	{
		final Integer id = internalID;

		Point3i tempp = new Point3i();
		int[] faceBounds = getFaceBounds();

		for (int y = faceBounds[2]; y <= faceBounds[3]; ++y) {
			for (int x = faceBounds[0]; x <= faceBounds[1]; ++x) {
				// -1 means no face is open yet; z indices are never negative.
				int prevz = -1;
				for (int z = faceBounds[4]; z <= faceBounds[5]; ++z) {
					tempp.set(x, y, z);
					Cell cell = d_xyCells.d_cells.get(tempp);
					if (cell == null || cell.count % 2 == 0)
						continue;
					else if (prevz == -1) {
						prevz = z;
					} else {
						for (int m = prevz; m < z; ++m)
							d_cells.put(new Point3i(x, y, m), id);
						prevz = -1;
					}
				}
			}
		}
	}

	/**
	 * Deletes faces with filled cells on both sides, for each orientation with its unit normal.
	 */
	public void removeInternalFaces()
	{
		removeInternalFaces(d_xyCells, new int[] { 0, 0, 1 });
		removeInternalFaces(d_xzCells, new int[] { 0, 1, 0 });
		removeInternalFaces(d_yzCells, new int[] { 1, 0, 0 });
	}

	/**
	 * Removing through the iterator avoids a ConcurrentModificationException while walking the
	 * map.
	 */
	private void removeInternalFaces(CellList xyCells, int[] zdir)
	{
		Point3i tempp = new Point3i();
		Iterator<Map.Entry<Point3i, Cell>> it = xyCells.d_cells.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Point3i, Cell> entry = it.next();
			Point3i loc = entry.getKey();

			boolean above = d_cells.containsKey(loc);
			tempp.set(loc.x - zdir[0], loc.y - zdir[1], loc.z - zdir[2]);
			boolean below = d_cells.containsKey(tempp);

			if (above && below)
				it.remove();
		}
	}

	/**
	 * Records, per collapsed edge, the indices of the polygons whose walk collapsed it, and after
	 * rasterization runs thickening with an id lookup built from them.
	 */
	private static class Thickener {
		private final boolean thicken;
		private final boolean uniformGroups;

		private final Map<Edgei, List<Integer>> collapsedEdges = new HashMap<>();
		private final Function<Edgei, List<Integer>> newList = e -> new ArrayList<>(2);

		private final Point3d[][] polyPoints;
		private final int[] faceGroups;
		private final int fillGroup;

		public Thickener(boolean thickenEnabled, int fillGroup, int[] faceGroups, Point3d[][] polyPoints)
		{
			this.thicken = thickenEnabled;
			this.uniformGroups = theUtil.isUniform(faceGroups);
			this.polyPoints = polyPoints;
			this.faceGroups = faceGroups;
			this.fillGroup = fillGroup;
		}

		public void addCollapsedEdges(int faceIx, Collection<Edgei> pCollapsedEdges)
		{
			// Don't bother tracking the collapsed edges for uniform groups
			if (uniformGroups || !thicken)
				return;
			// An edge collapsed by several polygons lists each of them in arrival order.
			for (Edgei e : pCollapsedEdges)
				collapsedEdges.computeIfAbsent(e, newList).add(faceIx);
		}

		/**
		 * Does nothing unless thickening is on. With uniform groups every side face takes the
		 * fallback id; otherwise an edge with no recorded polygon also falls back, one polygon
		 * gives its group, and several pick the polygon whose normal is most parallel to the side
		 * face's normal by absolute dot product. Normals are computed once per polygon index, and
		 * one without a normal is passed over.
		 */
		public void finish(Raster3D_V2 raster)
		{
			if (thicken) {
				int[] ambiguousThicken = new int[] { 0 };

				GetThickenId getThickenId;
				if (uniformGroups) {
					getThickenId = (e, normal, id) -> id;
				} else {
					Point3d[][] fpoints = polyPoints;
					Map<Integer, Vector3d> faceNormals = new HashMap<>();
					Function<Integer, Vector3d> computeFaceNormal =
						i -> {
							Point3d[] face = fpoints[i];
							return Util3D.simplePolygonNormal(Arrays.asList(face), true);
						};

					int[] fgroups = faceGroups;
					getThickenId = (e, enormal, backupId) -> {
						List<Integer> collapsedFaces = collapsedEdges.getOrDefault(e, Collections.emptyList());
						if (collapsedFaces.isEmpty()) {
							// Counts lookups that fell back to backupId.
							++ambiguousThicken[0];
							return backupId;
						}

						int faceIx = collapsedFaces.get(0);
						if (collapsedFaces.size() > 1) {
							double maxdot = Double.NEGATIVE_INFINITY;
							for (Integer fix : collapsedFaces) {
								Vector3d fnormal = faceNormals.computeIfAbsent(fix, computeFaceNormal);
								if (fnormal == null)
									continue;
								double dot = Math.abs(fnormal.dot(enormal));
								if (dot > maxdot) {
									maxdot = dot;
									faceIx = fix;
								}
							}
						}

						return fgroups[faceIx];
					};
				}

				raster.thicken(fillGroup, getThickenId);
			}
		}
	}

	/**
	 * Clips the solid to the grid box, adding fillGroup faces where the box planes cut it,
	 * rasterizes each face with count 1 so each surface layer leaves odd counts, fills between
	 * them, prunes faces buried in the fill, then thickens what remains if asked.
	 */
	@Override
	public void rasterizeSolid(boolean thicken, int fillGroup, int[] faceGroups, Point3d[][] polyPoints)
	{
		Pair<Point3d[][], int[]> clipped = clipVolume(polyPoints, faceGroups, fillGroup);
		if (clipped == null)
			return;

		polyPoints = clipped.v1;
		faceGroups = clipped.v2;

		Thickener thickener = new Thickener(thicken, fillGroup, faceGroups, polyPoints);

		for (int m = 0; m < polyPoints.length; ++m) {
			setCurrentGroup(faceGroups[m]);
			Collection<Edgei> pCollapsedEdges = rasterizeClippedPoly(1, polyPoints[m]);
			thickener.addCollapsedEdges(m, pCollapsedEdges);
		}

		fill(fillGroup);
		removeInternalFaces();

		thickener.finish(this);
	}

	/**
	 * Returns an int not in ffaceGroups: ten random tries, then a scan upward from
	 * Integer.MIN_VALUE that stops before Integer.MAX_VALUE, and fillId if that finds nothing.
	 */
	private static Integer getUnusedId(int[] ffaceGroups, int fillId)
	{
		Set<Integer> usedGroups = new HashSet<>();
		for (int faceGroup : ffaceGroups)
			usedGroups.add(faceGroup);

		// First try some random numbers
		Random rand = new Random();
		for (int m = 0; m < 10; ++m) {
			Integer id = rand.nextInt();
			if (!usedGroups.contains(id))
				return id;
		}

		// Try exhaustive search
		System.err.println(Raster3D_V2.class.getSimpleName() + ": Using slow search for unused group ID");

		for (Integer m = Integer.MIN_VALUE; m < Integer.MAX_VALUE; ++m)
			if (!usedGroups.contains(m))
				return m;

		// Something went wrong, no ID is available
		assert false;
		System.err.println(Raster3D_V2.class.getSimpleName() + ": Could not determine unused ID");
		return fillId;
	}

	/**
	 * Clips every face against each box face in turn. When a plane cuts the solid, the crossing
	 * points are joined in consecutive pairs into segments, a Model builds faces from them on the
	 * box plane, and those whose interior point lies inside the original solid are added with
	 * innerGroup. Any loss of faces rebuilds the volume; once none are left, an empty pair is
	 * returned.
	 */
	private Pair<Point3d[][], int[]> clipVolume(Point3d[][] volume, int[] groups, int innerGroup)
	{
		// A fixed seed gives the inside tests the same random rays on every run.
		Random rand = new Random(1);

		Point3d[][] origVol = volume;
		Plane3d[] facePlanes = null;

		for (ConvexPolygon gridFace : d_rastVolume.d_polys) {
			List<Integer> newGroups = new ArrayList<>(groups.length);
			List<Point3d[]> clippedVolFaces = new ArrayList<>(volume.length);
			List<Point3d> isectPoints = new ArrayList<>();

			for (int m = 0; m < volume.length; ++m) {
				Point3d[] volFace = volume[m];
				volFace = clipPolyToPoly(isectPoints, gridFace, volFace);
				volFace = deleteAdjacentDuplicates(EPSILON, volFace);
				if (volFace.length < 3)
					continue;
				clippedVolFaces.add(volFace);
				newGroups.add(groups[m]);
			}

			if (!isectPoints.isEmpty() || volume.length != clippedVolFaces.size()) {

				if (!isectPoints.isEmpty()) {
					assert isectPoints.size() % 2 == 0;
					List<LineSeg3D> edges = new ArrayList<>(isectPoints.size() / 2);
					for (int m = 0; m + 1 < isectPoints.size(); m += 2) {
						Point3d p1 = isectPoints.get(m);
						Point3d p2 = isectPoints.get(m + 1);
						edges.add(new LineSeg3D(p1, p2));
					}

					Model model = new Model();
					model.addFace(0, gridFace.d_plane, edges);

					// The original faces' planes are computed once, on first need, and faces
					// without a plane are dropped from origVol too, keeping both arrays
					// index-aligned.
					if (facePlanes == null && !model.getFaces().isEmpty()) {
						List<Plane3d> validPlanes = new ArrayList<>(origVol.length);
						List<Point3d[]> validFaces = new ArrayList<>(origVol.length);

						for (int m = 0; m < origVol.length; ++m) {
							Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(origVol[m]), true);
							if (plane != null) {
								validPlanes.add(plane);
								validFaces.add(origVol[m]);
							}
						}

						facePlanes = validPlanes.toArray(new Plane3d[validPlanes.size()]);
						origVol = validFaces.toArray(new Point3d[validFaces.size()][]);
					}

					for (Face face : model.getFaces()) {
						if (!faceInSolid(model, face, origVol, facePlanes, rand))
							continue;
						Point3d[] fp = toPointFace(face);
						if (fp.length < 3)
							continue;
						clippedVolFaces.add(fp);
						newGroups.add(innerGroup);
					}
				}

				volume = clippedVolFaces.toArray(new Point3d[clippedVolFaces.size()][]);
				groups = theUtil.toIntArray(newGroups);
			} else if (clippedVolFaces.isEmpty()) {
				// Empty solid
				return new Pair(new Point3d[0][0], new int[0]);
			}
		}

		return new Pair<>(volume, groups);
	}

	/**
	 * Lists each loop's start vertices and repeats the loop's first vertex at its end; for a
	 * single loop the duplicate-removal pass drops that repeat again, as it matches the first
	 * point cyclically.
	 */
	private static Point3d[] toPointFace(Face face)
	{
		List<Point3d> points = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse eu : loop.edges)
				points.add(eu.v1().loc);
			if (!loop.edges.isEmpty())
				points.add(loop.edges.get(0).v1().loc);
		}
		Point3d[] pts = points.toArray(new Point3d[points.size()]);
		pts = deleteAdjacentDuplicates(EPSILON, pts);
		return pts;
	}

	/**
	 * Parity test: a random ray from a point inside the face crosses the solid's faces an odd
	 * number of times when the point is inside. A hit at the start point itself counts as inside,
	 * and a face with no interior point counts as outside.
	 */
	private static boolean faceInSolid(Model faceModel, Face face, Point3d[][] solid,
									   Plane3d[] solidFacePlanes, Random rand)
	{
		Point3d p = faceModel.findPointInFace(face);
		if (p == null)
			return false;

		Vector3d testvec = newRandomVec3D(rand);
		int numIsects = 0;

		for (int m=0; m < solid.length; ++m) {
			Point3d[] solidFace = solid[m];
			double isect = isect(p, testvec, solidFace, solidFacePlanes[m], rand);
			if (Double.isNaN(isect))
				continue;

			Point3d isectPoint = Util3D.linePoint(p, testvec, isect);
			if (isectPoint.epsilonEquals(p, 1e-6))
				return true;

			++numIsects;
		}

		return numIsects % 2 != 0;
	}

	/**
	 * Ray parameter of the hit on the face's plane, or NaN when Inter3D finds no hit, the hit lies
	 * behind the start by more than 1e-6, or it falls outside the polygon.
	 */
	private static double isect(Point3d lp, Vector3d ldir, Point3d[] face, Plane3d facePlane, Random rand)
	{
		double isect = Inter3D.linePlaneIntersectionT(lp, ldir, facePlane, 1e-6);
		if (!Double.isNaN(isect) && !theUtil.lt0(isect, 1e-6)) {
			Point3d p = Util3D.linePoint(lp, ldir, isect);
			return pointInFace(p, face, facePlane, rand) ? isect : Double.NaN;
		} else {
			return Double.NaN;
		}
	}

	/**
	 * In-plane parity test: a random vector becomes a direction in the face plane by projecting p
	 * plus the vector onto the plane, then edges met at or ahead of p are counted; a crossing at p
	 * itself puts p on the boundary, which counts as inside.
	 */
	private static boolean pointInFace(Point3d p, Point3d[] face, Plane3d plane, Random rand)
	{
		Vector3d faceNorm = plane.getNormal();
		Vector3d testVec = newRandomVec3D(rand);
		testVec.normalize();

		// Retries up to three times when the random vector equals the face normal, which has no
		// in-plane part.
		for (int m = 0; m < 3 && testVec.equals(faceNorm); ++m) {
			testVec = newRandomVec3D(rand);
			testVec.normalize();
		}

		Point3d projp = plane.projectOntoPlane(Util3D.add(p, testVec));
		testVec.sub(projp, p);
		testVec.normalize();

		int isects = 0;
		double[] st = new double[2];
		for (int m = 0; m < face.length; ++m) {
			Point3d p1 = face[m];
			Point3d p2 = face[(m + 1) % face.length];
			if (Inter3D.copLineLineSeg(p, testVec, p1, p2, st, 1e-6, 1e-6)) {
				if (!theUtil.ge0(st[0], 1e-6))
					continue;
				else if (theUtil.eq0(st[0], 1e-6))
					return true;
				++isects;
			}
		}

		return isects % 2 != 0;
	}

	private static double randomVecComp(Random rand)
	{
		// Uniform in [-1, 1).
		return rand.nextDouble() * 2 - 1;
	}

	private static Vector3d newRandomVec3D(Random rand)
	{
		return new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
	}

	/**
	 * Clips against the six box faces one after another; the result can have fewer than three
	 * points or none.
	 */
	private Point3d[] clipPoly(Point3d... poly)
	{
		Point3d[] result = poly;
		for (ConvexPolygon clipPoly : d_rastVolume.d_polys)
			result = clipPolyToPoly(null, clipPoly, result);

		return result;
	}

	/**
	 * Keeps vertices on the non-negative side within 1e-6 and adds the plane crossing of each edge
	 * whose ends fall on opposite sides, also appending it to isectPoints when given. A vertex on
	 * the plane counts as kept, and an edge leaving it yields a crossing at nearly the same spot,
	 * so callers drop adjacent duplicates afterwards.
	 */
	private static Point3d[] clipPolyToPoly(List<Point3d> isectPoints, ConvexPolygon clipPoly, Point3d... poly) {
		List<Point3d> result = new LinkedList<>();

		for (int m = 0; m < poly.length; ++m) {
			Point3d p1 = poly[m];
			Point3d p2 = poly[(m + 1) % poly.length];

			boolean p1Pos = theUtil.ge0(clipPoly.d_plane.dot(p1), 1e-6);
			boolean p2Pos = theUtil.ge0(clipPoly.d_plane.dot(p2), 1e-6);

			if (p1Pos)
				result.add(p1);
			if (p1Pos && p2Pos || (!p1Pos && !p2Pos))
				continue;

			// Edge crosses the clip plane
			Point3d intersection = new Point3d();
			if (Inter3D.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane, 0))
			{
				result.add(intersection);
				if (isectPoints != null)
					isectPoints.add(intersection);
			}
		}

		return result.toArray(new Point3d[result.size()]);
	}

	/**
	 * Drops each element equal to its cyclic successor by equals, allocating an array of the given
	 * component type only when something was dropped.
	 */
	private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T... points)
	{
		if (points.length <= 1)
			return points;

		List<T> uniquePoints = new ArrayList<>(points.length);
		for (int m = 0; m < points.length; ++m) {
			T currPoint = points[m];
			T nextPoint = points[(m + 1) % points.length];
			if (currPoint.equals(nextPoint))
				continue;

			uniquePoints.add(currPoint);
		}

		if (uniquePoints.size() != points.length) {
			T[] arr = (T[])Array.newInstance(type, uniquePoints.size());
			return uniquePoints.toArray(arr);
		} else {
			return points;
		}
	}

	/**
	 * Drops each point within tol of its cyclic successor by epsilonEquals, the largest per-axis
	 * difference. Comparisons use the original neighbours, so [a, a, b] becomes [a, b] and points
	 * that are all equal leave an empty array.
	 */
	private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d... points)
	{
		if (points.length <= 1)
			return points;

		List<Point3d> uniquePoints = new ArrayList<>(points.length);
		for (int m = 0; m < points.length; ++m) {
			Point3d currPoint = points[m];
			Point3d nextPoint = points[(m + 1) % points.length];
			if (currPoint.epsilonEquals(nextPoint, tol))
				continue;

			uniquePoints.add(currPoint);
		}

		if (uniquePoints.size() != points.length) {
			return uniquePoints.toArray(new Point3d[uniquePoints.size()]);
		} else {
			return points;
		}
	}

	/**
	 * Holds the box faces used for clipping.
	 */
	private static class ConvexVolume {
		public final ConvexPolygon[] d_polys;

		public ConvexVolume(ConvexPolygon[] polys) {
			d_polys = polys;
		}
	}

	/**
	 * Faces of one orientation keyed by index, iterated in insertion order. d_adds is 1 on the two
	 * axes a face spans and 0 on its normal, so xy face (i, j, k) covers xDiv[i]..xDiv[i+1] by
	 * yDiv[j]..yDiv[j+1] at zDiv[k].
	 */
	public class CellList {
		private final int[] d_adds;
		private final Vector3d d_dir;
		private Map<Point3i, Cell> d_cells;

		public CellList(Dir dir) {
			switch (dir) {
			case X:
				d_dir = new Vector3d(1, 0, 0);
				d_adds = new int[] { 0, 1, 1 };
				break;
			case Y:
				d_dir = new Vector3d(0, 1, 0);
				d_adds = new int[] { 1, 0, 1 };
				break;
			default:
			case Z:
				d_dir = new Vector3d(0, 0, 1);
				d_adds = new int[] { 1, 1, 0 };
				break;
			}

			d_cells = new LinkedHashMap<>();
		}

		public void clear() { d_cells.clear(); }

		public Pair<Point3i, int[]>[] getCellListings()
		{
			return getCellListings(d_cells.keySet());
		}

		/**
		 * Faces with a filled cell on either side are left out, since that cell's listing carries
		 * their ids; each entry is {minid, maxid}.
		 */
		public Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> cells)
		{
			Point3i dir = new Point3i((int)d_dir.x, (int)d_dir.y, (int)d_dir.z);
			Point3i tempp = new Point3i();

			List<Pair<Point3i, int[]>> listings = new ArrayList<>();

			for (Point3i loc : cells) {
				boolean above = Raster3D_V2.this.d_cells.containsKey(loc);
				tempp.sub(loc, dir);
				boolean below = Raster3D_V2.this.d_cells.containsKey(tempp);
				if (above || below)
					continue;
				Cell cell = d_cells.get(loc);
				listings.add(new Pair<>(loc, new int[] { cell.minid, cell.maxid }));
			}

			return listings.toArray(new Pair[listings.size()]);
		}

		/**
		 * Signed offset along the normal from the face centre to the polygon plane, taken as
		 * Inter3D's line parameter with the unit normal as direction: an xy face at z = 2 and the
		 * plane z = 2.3 give 0.3. A NaN result, as for a plane parallel to the normal, gives 0.
		 */
		private double calcDist(Point3i cellIx, Plane3d plane)
		{
			AABox bounds = getBounds(cellIx);
			Point3d center = bounds.getCenter();
			double isect = Inter3D.linePlaneIntersectionT(center, d_dir, plane, 1e-6);
			return Double.isNaN(isect) ? 0 : isect;
		}

		public AABox getBounds(Point3i cellIx)
		{
			double x1 = d_xDiv[cellIx.x];
			double y1 = d_yDiv[cellIx.y];
			double z1 = d_zDiv[cellIx.z];
			double x2 = d_xDiv[cellIx.x + d_adds[0]];
			double y2 = d_yDiv[cellIx.y + d_adds[1]];
			double z2 = d_zDiv[cellIx.z + d_adds[2]];

			return new AABox(x1, y1, z1, x2, y2, z2);
		}

		/**
		 * Reports the two cell indices the face separates: its own index when each coordinate is
		 * below its division array length, and the one a step back along the normal when
		 * non-negative.
		 */
		public void getAdjacentCells(Point3i cellIx, Consumer<Point3i> result)
		{
			if (cellIx.x < d_xDiv.length && cellIx.y < d_yDiv.length && cellIx.z < d_zDiv.length)
				result.accept(cellIx);

			final int belowx = cellIx.x - (int)d_dir.x;
			final int belowy = cellIx.y - (int)d_dir.y;
			final int belowz = cellIx.z - (int)d_dir.z;

			if (belowx >= 0 && belowy >= 0 && belowz >= 0)
				result.accept(new Point3i(belowx, belowy, belowz));
		}

		/**
		 * Adds count to the face and tracks the lowest and highest polygons by calcDist; the key
		 * is copied because callers pass reused points.
		 */
		public void addCell(int count, Point3i cellIx, int group, Plane3d plane)
		{
			double dist = calcDist(cellIx, plane);
			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				cell = new Cell(count, group, dist);
				d_cells.put(new Point3i(cellIx), cell);
			} else {
				cell.add(count, group, dist);
			}
		}

		/**
		 * A new face starts with count 1, the supplier's id and zero distance; an existing face
		 * gains one count and keeps its ids, and the supplier is not called.
		 */
		public void addPhantom(Point3i cellIx, IntSupplier group)
		{
			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				cell = new Cell(1, group.getAsInt(), 0);
				d_cells.put(new Point3i(cellIx), cell);
			} else {
				cell.addPhantom();
			}
		}

		/**
		 * Widens the six-slot {minx, maxx, miny, maxy, minz, maxz} array in place.
		 */
		public void getBounds(int[] bounds)
		{
			for (Point3i cellix : d_cells.keySet()) {
				if (cellix.x < bounds[0]) bounds[0] = cellix.x;
				if (cellix.x > bounds[1]) bounds[1] = cellix.x;
				if (cellix.y < bounds[2]) bounds[2] = cellix.y;
				if (cellix.y > bounds[3]) bounds[3] = cellix.y;
				if (cellix.z < bounds[4]) bounds[4] = cellix.z;
				if (cellix.z > bounds[5]) bounds[5] = cellix.z;
			}
		}

		public void merge(CellList list)
		{
			for (Map.Entry<Point3i, Cell> entry : list.d_cells.entrySet())
			{
				Point3i loc = entry.getKey();
				Cell cell = entry.getValue();

				Cell existing = d_cells.get(loc);
				if (existing == null) {
					d_cells.put(loc, cell);
					continue;
				}

				existing.merge(cell);
			}
		}
	}

	/**
	 * Hit count plus the ids of the polygons at the lowest and highest distance along the face
	 * normal seen so far.
	 */
	private static class Cell {
		public int minid;
		public int maxid;
		public double mindist;
		public double maxdist;
		public int count;

		public Cell(int count, int id, double dist) {
			maxid = id;
			minid = id;
			maxdist = dist;
			mindist = dist;
			this.count = count;
		}

		/**
		 * A distance at or above the maximum replaces the high side, so ties go to the newer id;
		 * otherwise one below the minimum replaces the low side. Cell(1, 7, 0.2) followed by
		 * add(1, 9, -0.1) gives minid 9, maxid 7 and count 2.
		 */
		public void add(int count, int id, double dist)
		{
			if (dist >= maxdist) {
				maxdist = dist;
				maxid = id;
			} else if (dist < mindist) {
				mindist = dist;
				minid = id;
			}

			this.count += count;
		}

		public void addPhantom() { ++count; }

		/**
		 * Ties on either side take the other cell's ids; counts add.
		 */
		public void merge(Cell cell)
		{
			if (cell.maxdist >= maxdist) {
				maxdist = cell.maxdist;
				maxid = cell.maxid;
			}

			if (cell.mindist <= mindist) {
				mindist = cell.mindist;
				minid = cell.minid;
			}

			count += cell.count;
		}
	}

	/**
	 * A local column (localx, localy) with a begin and an end z.
	 */
	private class FillRange {
		public int localx;
		public int localy;
		public int localZBegin;
		public int localZEnd;

		public FillRange(int x, int y, int zBegin, int zEnd)
		{
			localx = x;
			localy = y;
			localZBegin = zBegin;
			localZEnd = zEnd;
		}
	}
}
