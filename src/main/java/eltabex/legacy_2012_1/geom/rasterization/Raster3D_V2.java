package eltabex.legacy_2012_1.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3i;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.EdgeUse;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Face;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.FaceLoop;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Model;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Raster3D_V2 implements IRaster3D {

	private static final double EPSILON = 1e-9;

	private static enum Dir { X, Y, Z }
	private static final Vector3d XPOS = new Vector3d(1,0,0);
	private static final Vector3d YPOS = new Vector3d(0,1,0);
	private static final Vector3d ZPOS = new Vector3d(0,0,1);

	private static final Matrix3i s_xyLWXform = new Matrix3i(1,0,0,0,1,0,0,0,1);
	private static final Matrix3i s_xzLWXform = new Matrix3i(1,0,0,0,0,1,0,1,0);
	private static final Matrix3i s_yzLWXform = new Matrix3i(0,0,1,1,0,0,0,1,0);

	private ConvexVolume d_rastVolume;

	private double[] d_xDiv;
	private double[] d_yDiv;
	private double[] d_zDiv;

	private int d_currGroup;

	private final Map<Point3i, Integer> d_cells;

	private final CellList d_xyCells = new CellList(Dir.Z); // gridded by x/y
	private final CellList d_xzCells = new CellList(Dir.Y); // gridded by x/z
	private final CellList d_yzCells = new CellList(Dir.X); // gridded by y/z

	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv) {
		this(xDiv, yDiv, zDiv, 0);
	}

	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv, int defaultGroup) {
		assert(xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0);
		setCurrentGroup(defaultGroup);
		d_cells = new HashMap<Point3i, Integer>();
		setDivisions(xDiv, yDiv, zDiv);
	}

	private static double[] getCenters(double[] div) {
		double[] centers = new double[div.length-1];
		for (int m=0; m<centers.length; m++)
			centers[m] = (div[m]+div[m+1]) * 0.5;
		return centers;
	}

	@Override
	public void setDivisions(final double[] xDiv, final double[] yDiv, final double[] zDiv) {
		// The existing cells are cleared first, because their indices refer to the old divisions.
		// Null arrays leave the raster empty and keep the old divisions.
		clear();
		if (xDiv==null || yDiv==null || zDiv==null)
			return;

		d_xDiv = xDiv;
		d_yDiv = yDiv;
		d_zDiv = zDiv;

		double minx = d_xDiv[0], maxx = d_xDiv[d_xDiv.length-1];
		double miny = d_yDiv[0], maxy = d_yDiv[d_yDiv.length-1];
		double minz = d_zDiv[0], maxz = d_zDiv[d_zDiv.length-1];
		assert(minx<=maxx && miny<=maxy && minz<=maxz) : "Inside out raster error";
		// Convex volume
		final Point3d mmm = new Point3d(minx,miny,minz);
		final Point3d mmM = new Point3d(minx,miny,maxz);
		final Point3d mMm = new Point3d(minx,maxy,minz);
		final Point3d mMM = new Point3d(minx,maxy,maxz);
		final Point3d Mmm = new Point3d(maxx,miny,minz);
		final Point3d MmM = new Point3d(maxx,miny,maxz);
		final Point3d MMm = new Point3d(maxx,maxy,minz);
		final Point3d MMM = new Point3d(maxx,maxy,maxz);
		ConvexPolygon[] faces = new ConvexPolygon[] {
				new ConvexPolygon(mmm,mMm,mMM,mmM),
				new ConvexPolygon(Mmm,MmM,MMM,MMm),
				new ConvexPolygon(mmm,mmM,MmM,Mmm),
				new ConvexPolygon(MMm,MMM,mMM,mMm),
				new ConvexPolygon(mmm,Mmm,MMm,mMm),
				new ConvexPolygon(mmM,mMM,MMM,MmM)
		};
		d_rastVolume = new ConvexVolume(faces);
	}

	public double[] getXDiv() {
		return d_xDiv;
	}
	public double[] getYDiv() {
		return d_yDiv;
	}
	public double[] getZDiv() {
		return d_zDiv;
	}

	public void setCurrentGroup(int group) {
		d_currGroup = group;
	}

	@Override
	public void clear() {
		d_cells.clear();

		d_xyCells.clear();
		d_xzCells.clear();
		d_yzCells.clear();

	}


	@Override
	public boolean merge(IRaster3D rast) {
		if (rast instanceof Raster3D_V2 == false)
			return false;
		Raster3D_V2 r = (Raster3D_V2)rast;

		// Cells from the other raster overwrite any matching ones here. Face cells are merged
		// instead, so that their counts add up.
		d_cells.putAll(r.d_cells);

		d_xyCells.merge(r.d_xyCells);
		d_yzCells.merge(r.d_yzCells);
		d_xzCells.merge(r.d_xzCells);

		return true;
	}

	@Override
	public void finalizeData() {
		removeInternalFaces();
	}

	@Override
	public IRaster3D.CellListing[] getListings(boolean separate) {
		if (d_cells.isEmpty() && d_xyCells.d_cells.isEmpty()
				&& d_xzCells.d_cells.isEmpty() && d_yzCells.d_cells.isEmpty())
			return new IRaster3D.CellListing[0];

		if (separate == false) {
			IRaster3D.CellListing listing = new IRaster3D.CellListing();
			listing.cell = getCellListings();
			listing.xy = d_xyCells.getCellListings();
			listing.xz = d_xzCells.getCellListings();
			listing.yz = d_yzCells.getCellListings();
			return new IRaster3D.CellListing[] { listing };
		}

		List<IRaster3D.CellListing> listings = new ArrayList<IRaster3D.CellListing>();
		Set<Point3i> closedCells = new HashSet<Point3i>();
		Set<Point3i> closedXY = new HashSet<Point3i>();
		Set<Point3i> closedXZ = new HashSet<Point3i>();
		Set<Point3i> closedYZ = new HashSet<Point3i>();

		for (Point3i cell : d_cells.keySet()) {
			IRaster3D.CellListing listing = getTouchingCells(cell, null, null, null,
					closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		for (Point3i cell : d_xyCells.d_cells.keySet()) {
			IRaster3D.CellListing listing = getTouchingCells(null, cell, null, null,
					closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}
		for (Point3i cell : d_xzCells.d_cells.keySet()) {
			IRaster3D.CellListing listing = getTouchingCells(null, null, cell, null,
					closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}
		for (Point3i cell : d_yzCells.d_cells.keySet()) {
			IRaster3D.CellListing listing = getTouchingCells(null, null, null, cell,
					closedCells, closedXY, closedXZ, closedYZ);
			if (listing != null)
				listings.add(listing);
		}

		return listings.toArray(new IRaster3D.CellListing[listings.size()]);
	}

	/**
	 * Relative coordinates of the 26 adjacent cells around a reference cell.
	 * (Excludes actual cell coordinate)
	 */
	private static final Point3i[] s_cellAdjCell = new Point3i[] {
		new Point3i(-1,-1,-1), new Point3i(-1,0,-1), new Point3i(-1,1,-1),
		new Point3i(0,-1,-1), new Point3i(0,0,-1), new Point3i(0,1,-1),
		new Point3i(1,-1,-1), new Point3i(1,0,-1), new Point3i(1,1,-1),

		new Point3i(-1,-1,0), new Point3i(-1,0,0), new Point3i(-1,1,0),
		new Point3i(0,-1,0), new Point3i(0,1,0),
		new Point3i(1,-1,0), new Point3i(1,0,0), new Point3i(1,1,0),

		new Point3i(-1,-1,1), new Point3i(-1,0,1), new Point3i(-1,1,1),
		new Point3i(0,-1,1), new Point3i(0,0,1), new Point3i(0,1,1),
		new Point3i(1,-1,1), new Point3i(1,0,1), new Point3i(1,1,1)
	};

	/**
	 * Relative coordinates of the 16 XY cells that may touch a given cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_cellAdjXY = new Point3i[] {
		new Point3i(-1,-1,0), new Point3i(-1,0,0), new Point3i(-1,1,0),
		new Point3i(0,-1,0), new Point3i(0,1,0),
		new Point3i(1,-1,0), new Point3i(1,0,0), new Point3i(1,1,0),

		new Point3i(-1,-1,1), new Point3i(-1,0,1), new Point3i(-1,1,1),
		new Point3i(0,-1,1), new Point3i(0,1,1),
		new Point3i(1,-1,1), new Point3i(1,0,1), new Point3i(1,1,1)
	};

	/**
	 * Relative coordinates of the 16 XZ cells that may touch a given cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_cellAdjXZ = new Point3i[] {
		new Point3i(-1,0,-1), new Point3i(0,0,-1), new Point3i(1,0,-1),
		new Point3i(-1,0,0), new Point3i(1,0,0),
		new Point3i(-1,0,1), new Point3i(0,0,1), new Point3i(1,0,1),

		new Point3i(-1,1,-1), new Point3i(0,1,-1), new Point3i(1,1,-1),
		new Point3i(-1,1,0), new Point3i(1,1,0),
		new Point3i(-1,1,1), new Point3i(0,1,1), new Point3i(1,1,1)
	};


	/**
	 * Relative coordinates of the 16 YZ cells that may touch a given cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_cellAdjYZ = new Point3i[] {
		new Point3i(0,-1,-1), new Point3i(0,0,-1), new Point3i(0,1,-1),
		new Point3i(0,-1,0), new Point3i(0,1,0),
		new Point3i(0,-1,1), new Point3i(0,0,1), new Point3i(0,1,1),

		new Point3i(1,-1,-1), new Point3i(1,0,-1), new Point3i(1,1,-1),
		new Point3i(1,-1,0), new Point3i(1,1,0),
		new Point3i(1,-1,1), new Point3i(1,0,1), new Point3i(1,1,1)
	};

	/**
	 * Relative coordinates of the 16 cells that may touch a given XY cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xyAdjCell = calcCellAdj(null);

	/**
	 * Relative coordinates of the 8 XY cells that may touch a given XY cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xyAdjXY = calcXYAdj(null);


	/**
	 * Relative coordinates of the 12 XZ cells that may touch a given XY cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xyAdjXZ = calcXZAdj(null);

	/**
	 * Relative coordinates of the 12 YZ cells that may touch a given XY cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xyAdjYZ = calcYZAdj(null);


	/**
	 * Relative coordinates of the 16 cells that may touch a given XZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xzAdjCell = calcCellAdj(s_xzLWXform);


	/**
	 * Relative coordinates of the 12 XY cells that may touch a given XZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xzAdjXY = calcXZAdj(s_xzLWXform);

	/**
	 * Relative coordinates of the 8 XZ cells that may touch a given XZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xzAdjXZ = calcXYAdj(s_xzLWXform);

	/**
	 * Relative coordinates of the 12 YZ cells that may touch a given XZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_xzAdjYZ = calcYZAdj(s_xzLWXform);


	/**
	 * Relative coordinates of the 16 cells that may touch a given YZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_yzAdjCell = calcCellAdj(s_yzLWXform);


	/**
	 * Relative coordinates of the 12 XY cells that may touch a given YZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_yzAdjXY = calcXZAdj(s_yzLWXform);

	/**
	 * Relative coordinates of the 12 XZ cells that may touch a given YZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_yzAdjXZ = calcYZAdj(s_yzLWXform);

	/**
	 * Relative coordinates of the 8 YZ cells that may touch a given YZ cell.
	 * (Excludes structurally-impossible cases)
	 */
	private static final Point3i[] s_yzAdjYZ = calcXYAdj(s_yzLWXform);

	private static Point3i[] calcCellAdj(Matrix3i xform) {
		return xform(xform,
			new Point3i(-1,-1,-1), new Point3i(-1,0,-1), new Point3i(-1,1,-1),
			new Point3i(0,-1,-1), new Point3i(0,1,-1),
			new Point3i(1,-1,-1), new Point3i(1,0,-1), new Point3i(1,1,-1),

			new Point3i(-1,-1,0), new Point3i(-1,0,0), new Point3i(-1,1,0),
			new Point3i(0,-1,0), new Point3i(0,1,0),
			new Point3i(1,-1,0), new Point3i(1,0,0), new Point3i(1,1,0)
		);
	}

	private static Point3i[] calcXYAdj(Matrix3i xform) {
		return xform(xform,
			new Point3i(-1,-1,0), new Point3i(-1,0,0), new Point3i(-1,1,0),
			new Point3i(0,-1,0), new Point3i(0,1,0),
			new Point3i(1,-1,0), new Point3i(1,0,0), new Point3i(1,1,0)
		);
	}

	private static Point3i[] calcXZAdj(Matrix3i xform) {
		return xform(xform,
			new Point3i(-1,0,-1), new Point3i(0,0,-1), new Point3i(1,0,-1),
			new Point3i(-1,0,0), new Point3i(0,0,0), new Point3i(1,0,0),

			new Point3i(-1,1,-1), new Point3i(0,1,-1), new Point3i(1,1,-1),
			new Point3i(-1,1,0), new Point3i(0,1,0), new Point3i(1,1,0)
		);
	}

	private static Point3i[] calcYZAdj(Matrix3i xform) {
		return xform(xform,
			new Point3i(0,-1,-1), new Point3i(0,0,-1), new Point3i(0,1,-1),
			new Point3i(0,-1,0), new Point3i(0,0,0), new Point3i(0,1,0),

			new Point3i(1,-1,-1), new Point3i(1,0,-1), new Point3i(1,1,-1),
			new Point3i(1,-1,0), new Point3i(1,0,0), new Point3i(1,1,0)
		);
	}


	/**
	 * Transforms array of integer points by the given xform.  Note that
	 * the returned array may be the same object as the original one.
	 *
	 * @param xform the xform to transform with, if this is null, then
	 * 			the original array is immediately returned untransformed.
	 * @param arr the array to transform
	 * @return the transformed array
	 */
	private static Point3i[] xform(Matrix3i xform, Point3i...arr) {
		// The points are transformed in place, so each adjacency table must come from a freshly
		// built array.
		if (xform == null)
			return arr;
		for (int m=0; m<arr.length; m++)
			arr[m] = xform.transform(arr[m]);
		return arr;
	}


	private IRaster3D.CellListing getTouchingCells(
			Point3i cellSeed,
			Point3i xySeed,
			Point3i xzSeed,
			Point3i yzSeed,
			Set<Point3i> closedCells,
			Set<Point3i> closedXY,
			Set<Point3i> closedXZ,
			Set<Point3i> closedYZ) {

		Deque<Point3i> openCells = new ArrayDeque<Point3i>();
		Deque<Point3i> openXY = new ArrayDeque<Point3i>();
		Deque<Point3i> openXZ = new ArrayDeque<Point3i>();
		Deque<Point3i> openYZ = new ArrayDeque<Point3i>();

		// Add seed
		if (cellSeed != null) {
			if (closedCells.add(cellSeed) == false)
				return null; // Early out, already computed.
			openCells.push(cellSeed);
		} else if (xySeed != null) {
			if (closedXY.add(xySeed) == false)
				return null; // Early out, already computed.
			openXY.push(xySeed);
		} else if (xzSeed != null) {
			if (closedXZ.add(xzSeed) == false)
				return null; // Early out, already computed.
			openXZ.push(xzSeed);
		} else if (yzSeed != null) {
			if (closedYZ.add(yzSeed) == false)
				return null; // Early out, already computed.
			openYZ.push(yzSeed);
		} else {
			assert(false);
		}


		List<Point3i> cellResult = new ArrayList<Point3i>();
		List<Point3i> xyResult = new ArrayList<Point3i>();
		List<Point3i> xzResult = new ArrayList<Point3i>();
		List<Point3i> yzResult = new ArrayList<Point3i>();

		Point3i tempLoc = new Point3i();
		while (openCells.isEmpty() == false || openXY.isEmpty() == false
				|| openXZ.isEmpty() == false || openYZ.isEmpty() == false) {
			Point3i curr;

			Point3i[] cellAdj;
			Point3i[] xyAdj;
			Point3i[] xzAdj;
			Point3i[] yzAdj;
			if (openCells.isEmpty() == false) {
				curr = openCells.pop();
				cellResult.add(curr);
				cellAdj = s_cellAdjCell;
				xyAdj = s_cellAdjXY;
				xzAdj = s_cellAdjXZ;
				yzAdj = s_cellAdjYZ;
			} else if (openXY.isEmpty() == false) {
				curr = openXY.pop();
				xyResult.add(curr);
				cellAdj = s_xyAdjCell;
				xyAdj = s_xyAdjXY;
				xzAdj = s_xyAdjXZ;
				yzAdj = s_xyAdjYZ;
			} else if (openXZ.isEmpty() == false) {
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

			addAdjCells(curr, cellAdj, closedCells, openCells, d_cells, tempLoc);
			addAdjCells(curr, xyAdj, closedXY, openXY, d_xyCells.d_cells, tempLoc);
			addAdjCells(curr, xzAdj, closedXZ, openXZ, d_xzCells.d_cells, tempLoc);
			addAdjCells(curr, yzAdj, closedYZ, openYZ, d_yzCells.d_cells, tempLoc);
		}

		if (cellResult.isEmpty() && xyResult.isEmpty()
				&& xzResult.isEmpty() && yzResult.isEmpty())
			return null;

		IRaster3D.CellListing listing = new IRaster3D.CellListing();
		listing.cell = getCellListings(cellResult);
		listing.xy = d_xyCells.getCellListings(xyResult);
		listing.xz = d_xzCells.getCellListings(xzResult);
		listing.yz = d_yzCells.getCellListings(yzResult);

		if (listing.cell.length == 0 && listing.xy.length == 0
				&& listing.xz.length == 0 && listing.yz.length == 0)
			return null;
		return listing;
	}

	private static void addAdjCells(Point3i cell, Point3i[] cellAdj, Set<Point3i> closed,
			Deque<Point3i> open, Map<Point3i,?> raster, Point3i tempLoc) {
		for (Point3i adj : cellAdj) {
			tempLoc.add(cell, adj);
			// tempLoc is reused as a scratch point, so a copy is stored before it goes into the
			// sets and the queue.
			if (raster.containsKey(tempLoc) && closed.contains(tempLoc)==false) {
				Point3i np = new Point3i(tempLoc);
				closed.add(np);
				open.push(np);
			}
		}
	}

	private Pair<Point3i,int[]>[] getCellListings() {
		return getCellListings(d_cells.keySet());
	}

	@SuppressWarnings("unchecked")
	private Pair<Point3i,int[]>[] getCellListings(Collection<Point3i> cells) {
		Point3i tempp = new Point3i();
		List<Pair<Point3i,int[]>> listing = new ArrayList<Pair<Point3i,int[]>>(cells.size());
		for (Point3i loc : cells) {
			int id = d_cells.get(loc);


			tempp.set(loc);
			Cell minz = d_xyCells.d_cells.get(tempp);
			Cell miny = d_xzCells.d_cells.get(tempp);
			Cell minx = d_yzCells.d_cells.get(tempp);

			tempp.set(loc.x,loc.y,loc.z+1);
			Cell maxz = d_xyCells.d_cells.get(tempp);
			tempp.set(loc.x,loc.y+1,loc.z);
			Cell maxy = d_xzCells.d_cells.get(tempp);
			tempp.set(loc.x+1,loc.y,loc.z);
			Cell maxx = d_yzCells.d_cells.get(tempp);

			// A side with no face entry takes the cell's own id. When all six ids match, the array
			// collapses to a single element.
			int minxid = minx != null ? minx.minid : id;
			int maxxid = maxx != null ? maxx.maxid : id;
			int minyid = miny != null ? miny.minid : id;
			int maxyid = maxy != null ? maxy.maxid : id;
			int minzid = minz != null ? minz.minid : id;
			int maxzid = maxz != null ? maxz.maxid : id;

			int[] ids = new int[] {
				minxid, maxxid, minyid, maxyid, minzid, maxzid
			};

			if (areAllSame(ids))
				ids = new int[] { minxid };

			listing.add(new Pair<Point3i,int[]>(loc, ids));
		}

		return listing.toArray(new Pair[listing.size()]);
	}

	private static boolean areAllSame(int[] vals) {
		int v = vals[0];
		for (int m=1; m<vals.length; m++) {
			if (vals[m] != v)
				return false;
		}
		return true;
	}



	private void addCell(Point3i cellIx, Integer id) {
		d_cells.put(new Point3i(cellIx), id);
	}


	@Override
	public void rasterizePolygon(int group, Point3d...poly) {
		// An ordinary polygon adds 2 to each face count, keeping its parity even. Solid faces add
		// 1 instead, so that filling can pair up odd faces.
		rasterizeSimplePolygon(2, group, poly);
	}

	public void rasterizeSimplePolygon(int count, int group, Point3d...poly) {
		setCurrentGroup(group);
		Point3d[] clippedPoly = clipPoly(poly);
		clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
		// Fewer than three distinct points after clipping means nothing is left inside the grid.
		if (clippedPoly.length < 3)
			return;

		rasterizeClippedPoly(count, clippedPoly);
	}


	private Point3i getRoundedIx(Point3d p) {
		return new Point3i(
				getRoundedCoord(d_xDiv, p.x),
				getRoundedCoord(d_yDiv, p.y),
				getRoundedCoord(d_zDiv, p.z)
		);
	}

	private static int getRoundedCoord(double[] arr, double val) {
		// A value of at most EPSILON past the midpoint of two divisions rounds to the lower one.
		// Values outside the grid clamp to 0 or to length-1. For example, with divisions {0,1,2},
		// the value 1.4 gives 1 and the value 1.6 gives 2.
		int ix = Arrays.binarySearch(arr, val);
		if (ix < 0) {
			ix = -(ix + 1);
			if (ix == 0)
				return 0;
			else if (ix == arr.length)
				return arr.length - 1;
			double lower = arr[ix-1];
			double upper = arr[ix];
			return theUtil.le(val-lower, upper-val, EPSILON) ? ix-1 : ix;
		}
		else
			return ix;
	}

	private static int compareNorm(int v1, int v2) {
		if (v1 < v2)
			return -1;
		if (v1 > v2)
			return 1;
		return 0;
	}


	private class ScanLineBoundsAdder {

		private final Plane3d d_plane;
		private final int d_planeAlign;
		private final Point3i d_min;
		private final Point3i d_max;
		private final List<int[]>[] xScanBounds;
		private final List<int[]>[] yScanBounds;

		public ScanLineBoundsAdder(Plane3d plane, Point3i min, Point3i max) {
			d_plane = plane;
			d_min = min;
			d_max = max;
			int dx = max.x-min.x;
			int dy = max.y-min.y;
			int dz = max.z-min.z;
			int align;
			// The axis along which the bounding box is thinnest is treated as the plane normal.
			// Ties go to z first, then y. The other two axes become the scan axes, with local x
			// being the first of them.
			if (dz <= dx && dz <= dy) {
				align = 0;
				xScanBounds = new ArrayList[dx];
				yScanBounds = new ArrayList[dy];
			} else if (dy <= dx && dy <= dz) {
				align = 1;
				xScanBounds = new ArrayList[dx];
				yScanBounds = new ArrayList[dz];
			} else {
				align = 2;
				xScanBounds = new ArrayList[dy];
				yScanBounds = new ArrayList[dz];
			}
			d_planeAlign = align;
		}


		public void add(Point3i p1, Point3i p2) {
			// Adjusts so that x is scan dir and y is lower dim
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

			// An edge step that changes local y fills the row below the larger y, and one that
			// changes local x fills the column below the larger x. Each step has already been
			// reduced to one unit, so each step adds exactly one boundary crossing.
			if (ly1 != ly2) {
				// Woot, a yScan!
				int div = Math.min(ly1, ly2) - lmy;
				List<int[]> bounds = yScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<int[]>(2);
					yScanBounds[div] = bounds;
				}
				bounds.add(new int[] { lx1, lz1 }); // Note, uses lx1 and lz1 since they're on the correct side of the bounds...
			} else if (lx1 != lx2) {
				int div = Math.min(lx1, lx2) - lmx;
				List<int[]> bounds = xScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<int[]>(2);
					xScanBounds[div] = bounds;
				}
				bounds.add(new int[] { ly1, lz1 });
			}
		}

		public void sortScans() {
			sortScans(xScanBounds);
			sortScans(yScanBounds);
		}

		private void sortScans(List<int[]>[] scanBounds) {
			for (int m=0; m<scanBounds.length; m++) {
				List<int[]> scan = scanBounds[m];
				if (scan == null) continue;
				int[][] vals = scan.toArray(new int[scan.size()][]);
				Arrays.sort(vals, d_comp);
				// Replace original list with the sorted one
				ArrayList<int[]> newList = new ArrayList<int[]>(vals.length);
				for (int n=0; n<vals.length; n++)
					newList.add(vals[n]);
				scanBounds[m] = newList;
			}
		}

		private final Comparator<int[]> d_comp = new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				// Subtraction does not overflow here, because the values are grid indices that are
				// bounded by the division array lengths.
				return o1[0] - o2[0];
			}
		};
	}

	/**
	 * Rasterizes the given line segment.
	 *
	 * @param p1 start of line segment
	 * @param p2 end of line segment
	 * @param p1i start integer coord
	 * @param p2i end integer coord
	 * @param testIncs a buffer for incremental test dirs
	 * @param testPoint a buffer for test points
	 * @param nextCell a buffer for calculating next cells
	 * @param boundsAdder
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2,
			Point3i p1i, Point3i p2i,
			Point3i[] testIncs, Point3d testPoint, Point3i nextCell,
			ScanLineBoundsAdder boundsAdder) {

		// Edges are put into lexicographic (x,y,z) order before they are walked. This way a shared
		// edge is stepped through the same cells no matter which polygon it comes from.
		if (p2.x < p1.x || (p2.x == p1.x && p2.y < p1.y)
				|| (p2.x == p1.x && p2.y == p1.y && p2.z < p1.z)) {
			// Swap points
			Point3d temp = p1;
			p1 = p2;
			p2 = temp;

			Point3i temp2 = p1i;
			p1i = p2i;
			p2i = temp2;
		}

		rasterizeLineSeg(p1, p2, p1i, p2i, testIncs, nextCell, testPoint, boundsAdder);
	}

	/**
	 * Rasterizes the given line segment.  Note that the algorithm assumes
	 * that p1<p2 in the following lexicographic order: (x,y,z).  This is
	 * desired so that scan bounds are correctly evaluated.
	 *
	 * @param p1 start of line segment such that either p1.x<p2.x, or p1.x=p2.x && p1.y<p2.y,
	 * 		or p1.x=p2.x && p1.y=p2.y && p1.z<p2.z
	 * @param p2 end of line segment
	 * @param p1i start integer coord
	 * @param p2i end integer coord
	 * @param testIncs a buffer for incremental test dirs
	 * @param tempP3i a buffer for calculating next cells
	 * @param tempP3d a buffer for test points
	 * @param boundsAdder
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2,
			Point3i p1i, Point3i p2i,
			Point3i[] testIncs, Point3i tempP3i, Point3d tempP3d,
			ScanLineBoundsAdder boundsAdder) {

		int xdir = compareNorm(p2i.x, p1i.x);
		int ydir = compareNorm(p2i.y, p1i.y);
		int zdir = compareNorm(p2i.z, p1i.z);
		Point3i curr = p1i;
		Point3i next = tempP3i;
		next.set(curr);
		// Each iteration moves exactly one index along one axis, so every step crosses a single
		// cell face. Where two or three axes still differ, the axis chosen is the one whose next
		// grid line lies closest to the true segment.
		while (curr.equals(p2i) == false) {

			boolean canChangex = curr.x != p2i.x;
			boolean canChangey = curr.y != p2i.y;
			boolean canChangez = curr.z != p2i.z;

			if (canChangex && !canChangey && !canChangez) {
				next.x += xdir;
			} else if (!canChangex && canChangey && !canChangez) {
				next.y += ydir;
			} else if (!canChangex && !canChangey && canChangez) {
				next.z += zdir;
			} else {

				// One of these is true.
				boolean checkXY = (canChangex && canChangey);
				boolean checkXZ = (canChangex && !canChangey && canChangez);
				boolean checkYZ = (!canChangex && canChangey && canChangez);

				if (checkXY) {
					double distxXY = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y, d_xDiv[curr.x+xdir], d_yDiv[curr.y]);
					double distyXY = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y, d_xDiv[curr.x], d_yDiv[curr.y+ydir]);
					// When all three axes still change, the XY comparison only picks between the
					// XZ and YZ tests. The actual step is then made by that test.
					if (canChangez) {
						// Ties within 1e-12 favour stepping in x, so the choice between equal
						// distances is deterministic.
						checkXZ = theUtil.le(distxXY, distyXY, 1e-12);
						checkYZ = !checkXZ;
					} else if (theUtil.le(distxXY, distyXY, 1e-12)) {
						next.x += xdir;
					} else {
						next.y += ydir;
					}
				}

				if (checkXZ) {
					double distxXZ = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z, d_xDiv[curr.x+xdir], d_zDiv[curr.z]);
					double distzXZ = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z, d_xDiv[curr.x], d_zDiv[curr.z + zdir]);
					if (theUtil.le(distxXZ, distzXZ, 1e-12)) {
						next.x += xdir;
					} else {
						next.z += zdir;
					}
				}

				if (checkYZ) {
					double distyYZ = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z, d_yDiv[curr.y+ydir], d_zDiv[curr.z]);
					double distzYZ = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z, d_yDiv[curr.y], d_zDiv[curr.z + zdir]);
					if (theUtil.le(distyYZ, distzYZ, 1e-12)) {
						next.y += ydir;
					} else {
						next.z += zdir;
					}
				}
			}

			if (boundsAdder != null)
				boundsAdder.add(curr, next);
			// A fresh copy is needed because next is a reused buffer that keeps being mutated in
			// later iterations.
			curr = new Point3i(next);
		}
	}

	private void rasterizeClippedPoly(int count, Point3d...points) {
		// The minimum starts at the top indices and the maximum at 0, so the first rounded vertex
		// sets both of them.
		Point3i min = new Point3i(d_xDiv.length-1, d_yDiv.length-1, d_zDiv.length-1);
		Point3i max = new Point3i(0,0,0);
		Point3i[] ipoints = new Point3i[points.length];
		for (int m=0; m<points.length; m++) {
			Point3i rp = getRoundedIx(points[m]);
			ipoints[m] = rp;
			if (rp.x < min.x) min.x = rp.x;
			if (rp.x > max.x) max.x = rp.x;
			if (rp.y < min.y) min.y = rp.y;
			if (rp.y > max.y) max.y = rp.y;
			if (rp.z < min.z) min.z = rp.z;
			if (rp.z > max.z) max.z = rp.z;
		}

		// Buffers
		Point3i[] testIncs = new Point3i[3];
		testIncs[0] = new Point3i();
		testIncs[1] = new Point3i();
		testIncs[2] = new Point3i();
		Point3i tempP3i = new Point3i();
		Point3d tempP3d = new Point3d();

		Plane3d plane = new Plane3d(points);
		// Collects the scan line bounds from the polygon edges.
		final ScanLineBoundsAdder scanBoundsAdder = new ScanLineBoundsAdder(plane, min, max);

		for (int m=0; m<points.length; m++) {
			int m2 = (m+1) % points.length;
			Point3d p1 = points[m];
			Point3d p2 = points[m2];
			Point3i p1i = ipoints[m];
			Point3i p2i = ipoints[m2];
			// The two temporary buffers are passed in swapped order relative to the parameter
			// names. The four-point overload swaps them back when it forwards the call.
			rasterizeLineSeg(p1, p2, p1i, p2i, testIncs, tempP3d, tempP3i, scanBoundsAdder);
		}

		scanBoundsAdder.sortScans();
		if (scanBoundsAdder.d_planeAlign == 0)
			rasterizeLocalPoly(count, d_currGroup, d_xDiv, d_yDiv, d_zDiv, plane, min.x, max.x, min.y, max.y,
					scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
					d_xyCells, d_xzCells, d_yzCells,
					s_xyLWXform, new Matrix3d(1,0,0,0,1,0,0,0,1));
		else if (scanBoundsAdder.d_planeAlign == 1)
			rasterizeLocalPoly(count, d_currGroup, d_xDiv, d_zDiv, d_yDiv, plane, min.x, max.x, min.z, max.z,
					scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
					d_xzCells, d_xyCells, d_yzCells,
					s_xzLWXform, new Matrix3d(1,0,0,0,0,1,0,1,0));
		else
			rasterizeLocalPoly(count, d_currGroup, d_yDiv, d_zDiv, d_xDiv, plane, min.y, max.y, min.z, max.z,
					scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
					d_yzCells, d_xyCells, d_xzCells,
					s_yzLWXform, new Matrix3d(0,0,1,1,0,0,0,1,0));
	}

	private static class Matrix3i {
		private int m00, m01, m02, m10, m11, m12, m20, m21, m22;
		public Matrix3i(int m00, int m01, int m02, int m10, int m11, int m12, int m20,
				int m21, int m22) {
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

		public <T extends Tuple3i> T transform(T t) {
			int x = m00 * t.x + m01 * t.y + m02 * t.z;
			int y = m10 * t.x + m11 * t.y + m12 * t.z;
			int z = m20 * t.x + m21 * t.y + m22 * t.z;
			t.set(x,y,z);
			return t;
		}
	}

	/**
	 * Rasters on the local plane.  Uses either x, y or z as the coord where
	 * the plane is aligned along the two others.  The first two dimensions
	 * are aligned along the plane, the last is the dimension perpendicular.
	 *
	 * @param divd0 dimension 0 divisions (x, y, or z)
	 * @param divd1 dimension 1 divisions (x, y, or z)
	 * @param divd2 dimension 2 divisions (x, y, or z)
	 * @param plane
	 * @param dmind0 so scanBounds arrays can be 0 indexed
	 * @param dmaxd0 dim 0 max range (not inclusive)
	 * @param dmind1 so scanBounds arrays can be 0 indexed
	 * @param dmaxd1 dim 1 max range (not inclusive)
	 * @param d0ScanBounds the bounds where dim 0 is the scan line
	 * @param d1ScanBounds the bounds where dim 1 is the scan line
	 * @param ixyCells indexible cell list; indexed by d0 vs d1
	 * @param ixzCells indexible cell list; indexed by d0 vs d2
	 * @param iyzCells indexible cell list; indexed by d1 vs d2
	 * @param lwXformi local to world xform to transform i coords in cell lists
	 * @param lwXformd local to world xform to transform local d pts to world
	 */
	private static void rasterizeLocalPoly(int count, int currGroup,
			double[] divd0, double[] divd1, double[] divd2, Plane3d plane,
			int dmind0, int dmaxd0, int dmind1, int dmaxd1,
			List<int[]>[] d0ScanBounds, List<int[]>[] d1ScanBounds, CellList ixyCells,
			CellList ixzCells, CellList iyzCells,
			Matrix3i lwXformi, Matrix3d lwXformd) {
		Point3d tempP3d = new Point3d();
		Point3d tempP3d2 = new Point3d();
		Point3i[] testIncs = new Point3i[] { new Point3i(), new Point3i() };

		// Indexed by plane point x,y.  Note for x,y, the actual coord is <x,y>.
		int[][] zRestrictions = new int[(dmaxd0-dmind0+2)][dmaxd1-dmind1+2];
		for (int m=0; m<zRestrictions.length; m++)
			Arrays.fill(zRestrictions[m], -1);

		// Include faces along the scan line, I can't rely on incremental bounds along scan line.
		for (int m=0; m < d1ScanBounds.length; m++) {
			List<int[]> scans = d1ScanBounds[m];
			if (scans == null)
				continue;
			final int y = m + dmind1;
			assert(scans.size() % 2 == 0);
			// Bounds are sorted by their first value and taken in pairs as the entry and exit of
			// one span. An odd leftover entry is skipped.
			for (int o=0; o + 1<scans.size(); o+=2) {
				int[] s1 = scans.get(o);
				int[] s2 = scans.get(o+1);
				int minx = s1[0];
				int minz = s1[1];
				int maxx = s2[0];
				int maxz = s2[1];
				final int zdir = compareNorm(maxz, minz);
				if (minx != maxx && zdir==0) {
					// Find zRestrictions
					for (int n=minx; n<maxx; n++) {
						ixyCells.addCell(count, lwXformi.transform(new Point3i(n,y,minz)), currGroup, plane);
						zRestrictions[n - dmind0 + 1][y - dmind1 + 1] = minz;
					}
				} else if (minx == maxx && zdir!=0) {
					for (int n=minz; n != maxz; n+=zdir) {
						// The lower of the two depths names the face cell, so walking up and
						// walking down both produce the same index.
						iyzCells.addCell(count, lwXformi.transform(new Point3i(minx, y, Math.min(n, n+zdir))), currGroup, plane);
					}
				} else if (minx != maxx || zdir != 0) {
					testIncs[0].set(1,0,0);
					testIncs[1].set(0,0,zdir);

					tempP3d.y = (divd1[y] + divd1[y+1]) * 0.5;
					int currz = minz;
					int closestFace;
					// The loop steps one cell at a time, either along x or along the perpendicular
					// axis. At each step it takes whichever next grid corner lies closest to the
					// plane, so the stair-step path follows the sloped edge.
					for (int currx = minx; currx != maxx || currz != maxz;
							currx += testIncs[closestFace].x, currz += testIncs[closestFace].z) {
						closestFace = -1;
						double closestDist = Double.MAX_VALUE;
						for (int n=0; n<2; n++) {
							final Point3i inc = testIncs[n];
							// Check to see if would go out of bounds.
							int nextx = currx + inc.x;
							int nextz = currz + inc.z;
							// A move along an axis is allowed only while that axis has not yet
							// reached its end value, so the walk never overshoots maxx or maxz.
							if ((inc.x == 0 || currx != maxx) && (inc.z == 0 || currz != maxz)) {
								// Evaluate 3D plane distance at next point
								tempP3d.x = divd0[nextx];
								tempP3d.z = divd2[nextz];
								lwXformd.transform(tempP3d, tempP3d2);
								double dist = plane.distance(tempP3d2);
								if (theUtil.lt(dist, closestDist, 1e-12)) {
									closestFace = n;
									closestDist = dist;
								}
							}
						}
						assert(closestDist != Double.MAX_VALUE);
						if (closestFace==0) {
							// Add to x/y cells
							ixyCells.addCell(count, lwXformi.transform(new Point3i(currx, y, currz)), currGroup,
									plane);
							zRestrictions[currx - dmind0 + 1][y-dmind1+1] = currz;
						} else {
							// Add to y/z cells
							iyzCells.addCell(count,
									lwXformi.transform(new Point3i(currx, y, Math.min(currz, currz+testIncs[closestFace].z))) ,
									currGroup, plane);
						}
					}
				}
			}
		}

		// Now the x-scan bounds, using zRestrictions for constraints...
		for (int m=0; m < d0ScanBounds.length; m++) {
			List<int[]> scans = d0ScanBounds[m];
			if (scans == null)
				continue;
			final int x = m + dmind0;
			assert(scans.size() % 2 == 0);
			for (int o=0; o + 1<scans.size(); o+=2) {
				int[] s1 = scans.get(o);
				int[] s2 = scans.get(o+1);
				int miny = s1[0];
				int minz = s1[1];
				int maxy = s2[0];
				int maxz = s2[1];

				int curry = miny;
				int currz = minz;
				while (curry != maxy || currz != maxz) {
					// On the last row the target is the segment's end depth; otherwise it is the
					// depth recorded by the first pass, so this pass must run after the first has
					// filled zRestrictions.
					int desiredZ = curry==maxy ? maxz : zRestrictions[x - dmind0 + 1][curry - dmind1 + 1];
					int dir = compareNorm(desiredZ, currz);
					// A value of -1 here means the first pass recorded no face for this column and
					// row.
					assert(desiredZ >= 0);
					if (dir==0) {
						curry++;
						continue;
					}

					ixzCells.addCell(count,
							lwXformi.transform(new Point3i(x, curry, Math.min(currz, currz+dir))),
							currGroup, plane);
					currz+=dir;
				}
			}
		}
	}


	/**
	 * Gets the face bounds (minx,maxx,miny,maxy,minz,maxz) of this
	 * raster.
	 *
	 * @return bounds for this raster
	 */
	private int[] getFaceBounds() {
		int[] bounds = new int[] {
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE,
		};

		d_xyCells.getBounds(bounds);
		d_yzCells.getBounds(bounds);
		d_xzCells.getBounds(bounds);
		return bounds;
	}

	@Override
	public void thicken(int fillGroup) {

		// Get face bounds for evaluation
		int[] faceBounds = getFaceBounds();


		// Thickening runs once for each face orientation. The swizzle maps local (x,y,z) back to
		// world axes, and the bounds are reordered to match.
		thicken(fillGroup, new int[] { 0,1,2 }, d_zDiv.length, d_xyCells, d_xzCells, d_yzCells,
				new int[] { faceBounds[0], faceBounds[1] }, // min,max x
				new int[] { faceBounds[2], faceBounds[3] }, // min,max y
				new int[] { faceBounds[4], faceBounds[5] }); // min,max z
		thicken(fillGroup, new int[] { 0,2,1 }, d_yDiv.length, d_xzCells, d_xyCells, d_yzCells,
				new int[] { faceBounds[0], faceBounds[1] }, // min,max x
				new int[] { faceBounds[4], faceBounds[5] }, // min,max y
				new int[] { faceBounds[2], faceBounds[3] }); // min,max z
		thicken(fillGroup, new int[] { 1,2,0 }, d_xDiv.length, d_yzCells, d_xyCells, d_xzCells,
				new int[] { faceBounds[2], faceBounds[3] }, // min,max x
				new int[] { faceBounds[4], faceBounds[5] }, // min,max y
				new int[] { faceBounds[0], faceBounds[1] }); // min,max z


		// Remove internal faces
		removeInternalFaces();
	}

	// (0,1,2) - xy, (0,2,1) - xz, (1,2,0) - yz
	private void thicken(int internalID, int[] swizzle, int numZDivs, CellList xylist, CellList xzlist, CellList yzlist,
			int[] xbounds, int[] ybounds, int[] zbounds) {

		Integer id = internalID;
		int[] vals = new int[3];
		Point3i tempp = new Point3i();
		for (int z=zbounds[0]; z<=zbounds[1]; z++) {
			for (int y=ybounds[0]; y<=ybounds[1]; y++) {
				for (int x=xbounds[0]; x<=xbounds[1]; x++) {
					// Xform p according to swizzle pattern
					swizzle(swizzle, x, y, z, vals, tempp);

					Cell cell = xylist.d_cells.get(tempp);
					// Faces that were crossed an odd number of times are closed boundaries between
					// inside and outside, so they are left alone. Only faces with an even count,
					// such as an isolated sheet, are thickened.
					if (cell==null || cell.count % 2 != 0)
						continue; // Only cells with an even count are thickened.

					// Be sure to check an existing d_cell here.  I want to consider this both as boundary and 3D.
					boolean filledAbove = d_cells.containsKey(tempp);
					swizzle(swizzle, x, y, z-1, vals, tempp);
					boolean filledBelow = d_cells.containsKey(tempp);
					if (filledAbove || filledBelow)
						continue; // A filled cell here, don't touch it.

					int thickenDir;
					int thickenID;

					// Top surface, offset up
					if (z==0) {
						thickenDir = 1;
						thickenID = cell.maxid;
					}
					else if (z==numZDivs-1) {
						// Bottom surface, offset down
						thickenDir = -1;
						thickenID = cell.minid;
					}
					else if (cell.maxdist >= 0 && cell.mindist >= 0) {
						// All exterior, offset up highest boundary
						thickenDir = 1;
						thickenID = cell.maxid;
					}
					else if (cell.maxdist <= 0 && cell.mindist <= 0) {
						// All interior, offset down lowest boundary
						thickenDir = -1;
						thickenID = cell.minid;
					} else {
						// Crossing boundary, offset towards the greatest absolute distance
						thickenDir = Math.abs(cell.maxdist) >= Math.abs(cell.mindist) ? 1 : -1;
						thickenID = thickenDir==1 ? cell.maxid : cell.minid;
					}

					// Every face bounding the new cell gets a phantom count, so that its parity
					// reflects a closed cell.
					cell.addPhantom();
					swizzle(swizzle, x, y, z+thickenDir, vals, tempp);
					xylist.addPhantom(tempp, thickenID); // On inside of xy cell.

					// On inside of xz/yz cells on boundary far from plane.
					int zloc = thickenDir < 0 ? z+thickenDir : z;
					swizzle(swizzle, x, y, zloc, vals, tempp);
					yzlist.addPhantom(tempp, thickenID);
					xzlist.addPhantom(tempp, thickenID);
					swizzle(swizzle, x+1, y, zloc, vals, tempp);
					yzlist.addPhantom(tempp, thickenID);
					swizzle(swizzle, x, y+1, zloc, vals, tempp);
					xzlist.addPhantom(tempp, thickenID);

					// Fill cell uses the face id if both sides agree, otherwise the internal id.
					int fillId = cell.maxid == cell.minid ? cell.maxid : id;
					swizzle(swizzle, x, y, zloc, vals, tempp);
					addCell(tempp, fillId);
				}
			}
		}
	}

	// (0,1,2) - xy, (0,2,1) - xz, (1,2,0) - yz
	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result, Point3i p) {
		swizzle(swizzle, lx, ly, lz, result);
		p.set(result);
	}

	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result) {
		result[swizzle[0]] = lx;
		result[swizzle[1]] = ly;
		result[swizzle[2]] = lz;
	}


	public void fill(int internalID) {
		Integer id = internalID;
		Point3i tempp = new Point3i();
		int[] faceBounds = getFaceBounds();

		for (int y=faceBounds[2]; y<=faceBounds[3]; y++) {
			for (int x=faceBounds[0]; x<=faceBounds[1]; x++) {
				int prevz = -1;
				for (int z=faceBounds[4]; z<=faceBounds[5]; z++) {
					tempp.set(x,y,z);
					Cell cell = d_xyCells.d_cells.get(tempp);
					// Faces with an even count are not boundaries. Along each column, consecutive
					// odd-count faces are paired up, and the cells between each pair are filled. A
					// trailing unpaired face fills nothing.
					if (cell == null || cell.count % 2 == 0)
						continue;
					if (prevz==-1)
						prevz = z;
					else {
						// Fill between this pair of odd-count faces
						for (int m=prevz; m<z; m++)
							d_cells.put(new Point3i(x,y,m), id);
						prevz = -1;
					}
				}
			}
		}
	}


	public void removeInternalFaces() {
		removeInternalFaces(d_xyCells, new int[] { 0,0,1 });
		removeInternalFaces(d_xzCells, new int[] { 0,1,0 });
		removeInternalFaces(d_yzCells, new int[] { 1,0,0 });
	}

	private void removeInternalFaces(CellList xyCells, int[] zdir) {
		Point3i tempp = new Point3i();
		Iterator<Map.Entry<Point3i, Cell>> it = xyCells.d_cells.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Point3i, Cell> entry = it.next();
			Point3i loc = entry.getKey();
			boolean above = d_cells.containsKey(loc);
			tempp.set(loc.x - zdir[0], loc.y - zdir[1], loc.z - zdir[2]);
			boolean below = d_cells.containsKey(tempp);
			// A face with filled cells on both sides is interior and is dropped. Removal goes
			// through the iterator because the map is being walked at the same time.
			if (above && below) {
				it.remove();
			}
		}
	}

	private class FillRange {
		public int localx;
		public int localy;
		public int localZBegin;
		public int localZEnd;

		public FillRange(int x, int y, int zBegin, int zEnd) {
			localx = x;
			localy = y;
			localZBegin = zBegin;
			localZEnd = zEnd;
		}
	}

	@Override
	public void rasterizeSolid(int fillGroup, int[] faceGroups, Point3d[][] polyPoints) {
		Pair<Point3d[][],int[]> clipped = clipVolume(polyPoints, faceGroups, fillGroup);
		if (clipped == null)
			return;
		polyPoints = clipped.v1;
		faceGroups = clipped.v2;

		for (int m=0; m<polyPoints.length; m++) {
			setCurrentGroup(faceGroups[m]);
			rasterizeClippedPoly(1, polyPoints[m]);
		}

		fill(fillGroup);

		removeInternalFaces();
	}

	private Pair<Point3d[][],int[]> clipVolume(Point3d[][] volume, int[] groups, int innerGroup) {
		// The fixed seed makes the random ray directions, and therefore the inside tests,
		// reproducible from one run to the next.
		Random rand = new Random(1);
		Point3d[][] origVol = volume;
		Plane3d[] facePlanes = null;
		// The volume is clipped against each of the six box faces in turn. Segments where the
		// volume crosses a box face become new cap faces, so the clipped volume stays closed.
		for (ConvexPolygon gridFace : d_rastVolume.d_polys) {
			List<Integer> newGroups = new ArrayList<Integer>(groups.length);
			List<Point3d[]> clippedVolFaces = new ArrayList<Point3d[]>(volume.length);
			List<Point3d> isectPoints = new ArrayList<Point3d>(); // Pairs, represent 'bounded segments'

			// Clip all volume faces to grid face
			for (int m=0; m<volume.length; m++) {
				Point3d[] volFace = volume[m];
				volFace = clipPolyToPoly(isectPoints, gridFace, volFace);
				volFace = deleteAdjacentDuplicates(EPSILON, volFace);
				if (volFace.length < 3)
					continue; // Degenerate after clipping
				clippedVolFaces.add(volFace);
				newGroups.add(groups[m]);
			}

			// If a face produced no crossings and no faces survived, the solid lies entirely
			// outside the box. In that case the result is empty.
			if (isectPoints.isEmpty()) {
				// Clipped poly is totally out, or totally encloses, skip
				if (clippedVolFaces.isEmpty())
					return new Pair<Point3d[][],int[]>(
							new Point3d[0][0],
							new int[0]); // No internal space
				continue; // no isects
			}

			assert(isectPoints.size() % 2 == 0);

			// Now find the internal shell of the intersection of clipped polys
			// with this grid face, which should lie completely on the face.
			List<LineSeg3D> edges = new ArrayList<LineSeg3D>(isectPoints.size()/2);
			for (int m=0; m+1<isectPoints.size(); m+=2) {
				Point3d p1 = isectPoints.get(m);
				Point3d p2 = isectPoints.get(m+1);
				edges.add(new LineSeg3D(p1,p2));
			}

			Model model = new Model();
			model.addFace(0, gridFace.d_plane, edges);
			// The face planes are computed once, from the unclipped solid. Degenerate faces are
			// dropped from both arrays together, so the indices stay aligned.
			if (facePlanes == null && model.getFaces().isEmpty() == false) {
				List<Plane3d> validPlanes = new ArrayList<Plane3d>(origVol.length); // Same size as orig vol
				List<Point3d[]> validFaces = new ArrayList<Point3d[]>(origVol.length);
				for (int m=0; m<origVol.length; m++) {
					Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(origVol[m]));
					if (plane == null)
						continue; // Degenerate face.
					validPlanes.add(plane);
					validFaces.add(origVol[m]);
				}
				facePlanes = validPlanes.toArray(new Plane3d[validPlanes.size()]);
				origVol = validFaces.toArray(new Point3d[validFaces.size()][]);
			}

			for (Face face : model.getFaces()) {
				if (faceInSolid(model, face, origVol, facePlanes, rand)==false)
					continue;
				Point3d[] fp = toPointFace(face);
				if (fp.length < 3)
					continue;
				clippedVolFaces.add(fp);
				newGroups.add(innerGroup);
			}

			volume = clippedVolFaces.toArray(new Point3d[clippedVolFaces.size()][]);
			groups = theUtil.toIntArray(newGroups);
		}

		return new Pair<Point3d[][],int[]>(volume, groups);
	}

	private static Point3d[] toPointFace(Face face) {
		List<Point3d> points = new ArrayList<Point3d>();
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse eu : loop.edges)
				points.add(eu.v1().loc);
			if (loop.edges.isEmpty()==false) // Add first again
				points.add(loop.edges.get(0).v1().loc);
		}
		Point3d[] pts = points.toArray(new Point3d[points.size()]);
		pts = deleteAdjacentDuplicates(EPSILON, pts);
		return pts;
	}

	private static boolean faceInSolid(Model faceModel, Face face, Point3d[][] solid,
			Plane3d[] solidFacePlanes, Random rand) {
		final double EPSILON = 1e-6;
		Point3d p = faceModel.findPointInFace(face);
		if (p == null)
			return false; // Probably coplanar, coincident face.

		// Intersect line with model, the first intersection must be odd to be in the solid.
		Vector3d testvec = newRandomVec3D(rand);
		int numIsects = 0;
		for (int m=0; m<solid.length; m++) {
			// Check intersection.
			Point3d[] solidFace = solid[m];
			double isect = isect(p, testvec, solidFace, solidFacePlanes[m], rand);
			if (Double.isNaN(isect))
				continue;

			Point3d isectPoint = Util3D.linePoint(p, testvec, isect);
			if (isectPoint.epsilonEquals(p, EPSILON)) {
				// boundary intersection
				return true;
			}
			numIsects++;
		}

		// This is an even-odd ray test: an odd number of hits ahead of the point means the point
		// is inside. A hit that lands on the point itself counts as being on the boundary, which
		// counts as inside.
		return numIsects % 2 != 0;
	}

	/**
	 * Intersects line with face, returns NaN if no valid intersection.
	 * The application of this is to count the number of intersections.
	 *
	 * @param lp
	 * @param ldir
	 * @param face
	 * @param facePlane
	 * @param rand
	 * @return isect t in line equation, or NaN if invalid isect.
	 */
	private static double isect(Point3d lp, Vector3d ldir, Point3d[] face,
			Plane3d facePlane, Random rand) {
		final double EPSILON = 1e-6;

		// Use plane.
		double isect = Inter3D.linePlaneIntersectionT(lp, ldir, facePlane, EPSILON);
		// Hits at or behind the start point, within 1e-6, are ignored.
		if (Double.isNaN(isect) || theUtil.lt0(isect, EPSILON))
			return Double.NaN; // No isect on plane or isect behind lp

		Point3d p = Util3D.linePoint(lp, ldir, isect);
		return pointInFace(p, face, facePlane, rand) ? isect : Double.NaN;
	}


	private static boolean pointInFace(Point3d p, Point3d[] face, Plane3d plane, Random rand) {
		final double EPSILON = 1e-6;
		Vector3d faceNorm = plane.getNormal();
		Vector3d testVec = newRandomVec3D(rand);
		testVec.normalize();
		// The random direction is drawn again up to three times if it equals the face normal,
		// because projecting it would give a zero vector.
		for (int m=0; m<3 && testVec.equals(faceNorm); m++) {
			// Try again once or twice.
			testVec = newRandomVec3D(rand);
			testVec.normalize();
		}

		// Create co-planar line
		Point3d projp = plane.projectOntoPlane(Util3D.add(p, testVec));
		testVec.sub(projp, p);
		testVec.normalize();


		// Count the number of intersections with exterior.
		int isects = 0;
		double[] st = new double[2];
		for (int m=0; m<face.length; m++) {
			Point3d p1 = face[m];
			Point3d p2 = face[(m+1) % face.length];
			if (Inter3D.copLineLineSeg(p, testVec, p1, p2, st, EPSILON, EPSILON)
					&& theUtil.ge0(st[0], EPSILON)) {
				if (theUtil.eq0(st[0], EPSILON)) {
					// boundary intersection
					return true;
				}
				isects++;
			}
		}

		return isects % 2 != 0;
	}

	private static double randomVecComp(Random rand) {
		return rand.nextDouble() * 2 - 1;
	}
	private static Vector3d newRandomVec3D(Random rand) {
		return new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
	}



	private Point3d[] clipPoly(Point3d... poly) {
		Point3d[] result = poly;
		for (ConvexPolygon clipPoly : d_rastVolume.d_polys)
			result = clipPolyToPoly(null, clipPoly, result);
		return result;
	}

	/**
	 * Clips the given polygon (convex/nonconvex) to the given convex polygon.
	 *
	 * @param isectPoints if not null, points will be added to this list for intersection
	 * 			points along the clip plane.
	 * @param clipPoly the convex clipping polygon
	 * @param poly the polygon to clip
	 * @return resulting polygon
	 */
	private static Point3d[] clipPolyToPoly(List<Point3d> isectPoints, ConvexPolygon clipPoly, Point3d... poly) {
		final double EPSILON = 1e-6;
		List<Point3d> result = new LinkedList<Point3d>();

		for (int m=0; m<poly.length; m++) {
			Point3d p1 = poly[m];
			Point3d p2 = poly[(m+1) % poly.length];
			// Points at most EPSILON on the negative side still count as kept. Only edges that
			// truly cross the plane add an intersection, and each such point is also added to
			// isectPoints.
			boolean p1Pos = theUtil.ge0(clipPoly.d_plane.dot(p1), EPSILON);
			boolean p2Pos = theUtil.ge0(clipPoly.d_plane.dot(p2), EPSILON);

			// Add endpoints that are on the positive side of the plane.
			if (p1Pos)
				result.add(p1);

			if ((p1Pos && p2Pos)==false && (p1Pos || p2Pos)) {
				// One of the points is on the negative side of the plane.
				Point3d intersection = new Point3d();
				if (Inter3D.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane, 0.0)) {
					result.add(intersection);
					if (isectPoints != null)
						isectPoints.add(intersection);
				}
			}
		}

		return result.toArray(new Point3d[result.size()]);
	}


	@SuppressWarnings("unchecked")
	private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T...points) {
		if (points.length <= 1)
			return points;
		List<T> uniquePoints = new ArrayList<T>(points.length);
		for (int m=0; m<points.length; m++) {
			T currPoint = points[m];
			// The neighbour test wraps around, so a last point equal to the first is also removed.
			T nextPoint = points[(m + 1)%points.length];
			if (currPoint.equals(nextPoint) == false)
				uniquePoints.add(currPoint);
		}
		if (uniquePoints.size() != points.length) {
			T[] arr = (T[]) Array.newInstance(type, uniquePoints.size());
			return uniquePoints.toArray(arr);
		} else
			return points;
	}

	private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d...points) {
		if (points.length <= 1)
			return points;
		List<Point3d> uniquePoints = new ArrayList<Point3d>(points.length);
		for (int m=0; m<points.length; m++) {
			Point3d currPoint = points[m];
			Point3d nextPoint = points[(m + 1)%points.length];
			if (currPoint.epsilonEquals(nextPoint, tol) == false)
				uniquePoints.add(currPoint);
		}
		if (uniquePoints.size() != points.length) {
			return uniquePoints.toArray(new Point3d[uniquePoints.size()]);
		} else
			return points;
	}

	private static class ConvexVolume {
		public final ConvexPolygon[] d_polys;
		public ConvexVolume(ConvexPolygon[] polys) {
			d_polys = polys;
		}
	}


	public class CellList {

		private final int[] d_adds;
		private final Vector3d d_dir;
		private Map<Point3i,Cell> d_cells;

		public CellList(Dir dir) {
			switch (dir) {
				case X:
					d_dir = new Vector3d(1,0,0);
					d_adds = new int[] { 0,1,1 };
					break;
				case Y:
					d_dir = new Vector3d(0,1,0);
					d_adds = new int[] { 1,0,1 };
					break;
				default:
					d_dir = new Vector3d(0,0,1);
					d_adds = new int[] { 1,1,0 };
					break;
			}
			d_cells = new HashMap<Point3i,Cell>();
		}

		public void clear() {
			d_cells.clear();
		}

		public Pair<Point3i,int[]>[] getCellListings() {
			return getCellListings(d_cells.keySet());
		}

		@SuppressWarnings("unchecked")
		public Pair<Point3i,int[]>[] getCellListings(Collection<Point3i> cells) {

			Point3i dir = new Point3i((int)d_dir.x, (int)d_dir.y, (int)d_dir.z);
			Point3i tempp = new Point3i();
			List<Pair<Point3i,int[]>>listings = new ArrayList<Pair<Point3i,int[]>>();
			for (Point3i loc : cells) {

				// The face at loc is the minimum face of the cell at loc, and the maximum face of
				// the cell one step back along the normal.
				boolean above = Raster3D_V2.this.d_cells.containsKey(loc);
				tempp.sub(loc,dir);
				boolean below = Raster3D_V2.this.d_cells.containsKey(tempp);
				// Faces that touch any filled cell are left out, because they are listed as part
				// of that cell.
				if (above || below) continue;

				Cell cell = d_cells.get(loc);
				listings.add(new Pair<Point3i,int[]>(loc,new int[] { cell.minid, cell.maxid }));
			}

			return listings.toArray(new Pair[listings.size()]);
		}

		private double calcDist(Point3i cellIx, Plane3d plane) {
			double x1 = Raster3D_V2.this.d_xDiv[cellIx.x];
			double y1 = Raster3D_V2.this.d_yDiv[cellIx.y];
			double z1 = Raster3D_V2.this.d_zDiv[cellIx.z];
			double x2 = Raster3D_V2.this.d_xDiv[cellIx.x+d_adds[0]];
			double y2 = Raster3D_V2.this.d_yDiv[cellIx.y+d_adds[1]];
			double z2 = Raster3D_V2.this.d_zDiv[cellIx.z+d_adds[2]];
			Point3d center = Util3D.getMidPoint(new Point3d(x1,y1,z1), new Point3d(x2,y2,z2));
			// The distance is the signed line parameter from the face center to the plane along
			// the face normal. A face parallel to the plane gives 0.
			double isect = Inter3D.linePlaneIntersectionT(center, d_dir, plane, 1e-6);
			return Double.isNaN(isect) ? 0 : isect;
		}

		public void addCell(int count, Point3i cellIx, int group, Plane3d plane) {
			double dist = calcDist(cellIx, plane);
			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				cell = new Cell(count, group, dist);
				d_cells.put(new Point3i(cellIx), cell);
			} else {
				cell.add(count, group, dist);
			}
		}

		public void addPhantom(Point3i cellIx, int group) {
			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				cell = new Cell(1, group, 0);
				d_cells.put(new Point3i(cellIx), cell);
			} else {
				cell.addPhantom();
			}
		}

		public void getBounds(int[] bounds) {
			for (Point3i cellix : d_cells.keySet()) {
				if (cellix.x < bounds[0])
					bounds[0] = cellix.x;
				if (cellix.x > bounds[1])
					bounds[1] = cellix.x;
				if (cellix.y < bounds[2])
					bounds[2] = cellix.y;
				if (cellix.y > bounds[3])
					bounds[3] = cellix.y;
				if (cellix.z < bounds[4])
					bounds[4] = cellix.z;
				if (cellix.z > bounds[5])
					bounds[5] = cellix.z;
			}
		}

		public void merge(CellList list) {
			for (Map.Entry<Point3i,Cell> entry : list.d_cells.entrySet()) {
				Point3i loc = entry.getKey();
				Cell cell = entry.getValue();

				Cell existing = d_cells.get(loc);
				if (existing == null) {
					d_cells.put(loc, cell);
				} else {
					existing.merge(cell);
				}
			}
		}
	}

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

		public void add(int count, int id, double dist) {
			// The equal comparison lets a later add at the same distance replace maxid. When a
			// cell is created with one distance, the first add always moves max or min, but never
			// both.
			if (dist >= maxdist) {
				maxdist = dist;
				maxid = id;
			} else if (dist < mindist) {
				mindist = dist;
				minid = id;
			}
			this.count+=count;
		}

		public void addPhantom() {
			count++;
		}

		public void merge(Cell cell) {
			// Ties take the incoming cell's ids. The counts add up, so parity stays correct across
			// merged rasters.
			if (cell.maxdist >= this.maxdist) {
				this.maxdist = cell.maxdist;
				this.maxid = cell.maxid;
			}
			if (cell.mindist <= this.mindist) {
				this.mindist = cell.mindist;
				this.minid = cell.minid;
			}
			this.count += cell.count;
		}


	}
}
