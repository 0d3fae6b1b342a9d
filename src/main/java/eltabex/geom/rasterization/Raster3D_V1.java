package eltabex.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexPolygon;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Solid3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Raster3D_V1 implements IRaster3D {
	public static final int COLLPREF_FIRST = 0;
	public static final int COLLPREF_LAST = 1;
	private static final double EPSILON = 1e-9;
	private static final Vector3d XPOS = new Vector3d(1, 0, 0);
	private static final Vector3d YPOS = new Vector3d(0, 1, 0);
	private static final Vector3d ZPOS = new Vector3d(0, 0, 1);
	private ConvexVolume d_rastVolume;
	//these arrays are stored as given and never copied
	private double[] d_xDiv, d_yDiv, d_zDiv;
	private int d_collisionPref;
	private int d_currGroup;
	private final CellList d_cells;

	/*
	 * Params:
	 * -defaultGroup: default group to push cells into
	 * -collPref: how to handle collisions between cells with differing groups
	 */
	public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int collPref) {
		this(xDiv, yDiv, zDiv, 0, collPref);
	}
	public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int defaultGroup, int collPref) {
		assert(xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0);
		setCurrentGroup(defaultGroup);
		d_collisionPref = collPref;
		d_cells = new CellList();
		setDivisions(xDiv, yDiv, zDiv);
	}

	public void finalizeData() {
		//nothing
	}
	/**
	 * Returns length-1 midpoints; e.g. divisions {0, 2, 6} give centres {1, 4}.
	 */
	private static double[] getCenters(double[] div) {
		double[] centers = new double[div.length-1];
		for (int m = 0; m < centers.length; m++)
			centers[m] = (div[m] + div[m+1]) * 0.5;
		return centers;
	}

	public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv) {
		// Cells are cleared first, so a change of grid never leaves indexes from the old one.
		clear();
		// With a null array the old divisions and volume stay in place but no cells remain.
		if (xDiv == null || yDiv == null || zDiv == null)
			return ;
		this.d_xDiv = xDiv;
		this.d_yDiv = yDiv;
		this.d_zDiv = zDiv;
		double minx = d_xDiv[0];
		double maxx = d_xDiv[d_xDiv.length-1];
		double miny = d_yDiv[0];
		double maxy = d_yDiv[d_yDiv.length-1];
		double minz = d_zDiv[0];
		double maxz = d_zDiv[d_zDiv.length-1];
		assert(minx <= maxx && miny <= maxy && minz <= maxz) : "Inside out raster error";

		Point3d mmm = new Point3d(minx, miny, minz); //minx miny minz
		Point3d mmM = new Point3d(minx, miny, maxz); //minx miny maxz
		Point3d mMm = new Point3d(minx, maxy, minz); //minx maxy minz
		Point3d mMM = new Point3d(minx, maxy, maxz); //minx maxy maxz
		Point3d Mmm = new Point3d(maxx, miny, minz); //maxx miny minz
		Point3d MmM = new Point3d(maxx, miny, maxz); //maxx miny maxz
		Point3d MMm = new Point3d(maxx, maxy, minz); //maxx maxy minz
		Point3d MMM = new Point3d(maxx, maxy, maxz); //maxx maxy maxz
		// Faces are wound so each plane's positive side faces into the box, which is the side the
		// clipper keeps.
		ConvexPolygon[] faces = new ConvexPolygon[] {
			new ConvexPolygon(true, mmm, mMm, mMM, mmM), //min x
			new ConvexPolygon(true, Mmm, MmM, MMM, MMm), //max x
			new ConvexPolygon(true, mmm, mmM, MmM, Mmm), //min y
			new ConvexPolygon(true, MMm, MMM, mMM, mMm), //max y
			new ConvexPolygon(true, mmm, Mmm, MMm, mMm), //min z
			new ConvexPolygon(true, mmM, mMM, MMM, MmM), //max z
		};
		d_rastVolume = new ConvexVolume(faces);
	}

	public double[] getXDiv() {return d_xDiv;}
	public double[] getYDiv() {return d_yDiv;}
	public double[] getZDiv() {return d_zDiv;}

	public void setCurrentGroup(int group) {d_currGroup = group;}

	public void clear() {
		d_cells.clear();
	}
	public CellListing[] getListings(boolean separate) {
		// With no cells an empty array is returned instead of one empty listing.
		if (d_cells.d_cells.isEmpty())
			return new CellListing[]{};
		final CellListing listing = new CellListing();
		listing.cell = d_cells.getCellListings(d_collisionPref);
		// Only per-cell results are produced; face listings are always empty.
		listing.yz = listing.xz = listing.xy = new Pair[]{};
		return new CellListing[]{listing};
	}

	//all cells from rast are inserted into this raster. this will merge properly
	public boolean merge(IRaster3D irast) {
		// Rasters of another implementation are left unmerged and false is returned.
		if (!(irast instanceof Raster3D_V1))
			return false;
		final Raster3D_V1 r = (Raster3D_V1)irast;
		// Groups of each source cell are re-added one by one, keeping this raster's earlier groups
		// first.
		for (Map.Entry<Point3i, int[]> entry : r.d_cells.d_cells.entrySet()) {
			for (int group : entry.getValue()) {
				d_cells.addCell(entry.getKey(), group);
			}
		}
		return true;
	}

	private void addCell(Point3i ix) {
		d_cells.addCell(ix, d_currGroup);
	}

	public void rasterizeShell(boolean thicken, int internalId, int[] groups, Point3d[][] polys) {
		for (int m = 0; m < groups.length; m++) {
			//TODO Thicken
			setCurrentGroup(groups[m]);
			// Each polygon must have a matching group; polys must be at least as long as groups.
			rasterizeSimplePolygon(polys[m]);
		}
	}

	public void rasterizeSimplePolygon(Point3d... poly) {
		// Clipping happens before dedup because clipping can create coincident points on box
		// faces.
		Point3d[] clippedPoly = clipConvexPoly(poly);
		clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
		// A polygon fully outside the raster clips to nothing and adds no cells.
		if (clippedPoly.length <= 0)
			return ;
		rasterizeClippedConvexPoly(clippedPoly);
	}

	private static void addToMinMax(Point3i minix, Point3i maxix, Point3i ix) {
		if (ix.x < minix.x) minix.x = ix.x;
		if (ix.x > maxix.x) maxix.x = ix.x;
		if (ix.y < minix.y) minix.y = ix.y;
		if (ix.y > maxix.y) maxix.y = ix.y;
		if (ix.z < minix.z) minix.z = ix.z;
		if (ix.z > maxix.z) maxix.z = ix.z;
	}
	//rasters edges and resizes mins and maxs to follow edges
	private void rasterizeClippedEdges(Point3i minix, Point3i maxix, Point3d... poly) {
		for (int ix1 = 0; ix1 < poly.length; ix1++) {
			int ix2 = (ix1 + 1) % poly.length;
			Point3d p1 = poly[ix1];
			Point3d p2 = poly[ix2];
			Point3i i1 = getIndex(p1);
			Point3i i2 = getIndex(p2);
			rasterizeLineSeg(p1, p2, i1, i2);
			addToMinMax(minix, maxix, i1);
			addToMinMax(minix, maxix, i2);
		}
	}

	private void rasterizeClippedConvexPoly(Point3d... points) {
		//first get all of the cell edges for this poly
		Point3i minix = new Point3i(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE);
		// MIN_VALUE+1 keeps the start value representable if a bound is later negated or stepped
		// down.
		Point3i maxix = new Point3i(Integer.MIN_VALUE+1,Integer.MIN_VALUE+1,Integer.MIN_VALUE+1);
		rasterizeClippedEdges(minix, maxix, points);
		// Points and segments still get their edge cells, but no interior sweep is run.
		if (points.length < 3)
			return ;
		ConvexPolygon poly = new ConvexPolygon(true, points);
		//for each line, get the intersection with the poly
		//TODO optimize this search space to search only lines which intersect the bounds of the poly (save complexity)
		Point3d intersection = new Point3d();
		// Bounds come from the edge cells, and the upper bound is exclusive, so a polygon within
		// one cell layer on an axis adds no interior cells on the two sweeps along the other axes.
		for (int zix = minix.z; zix < maxix.z; zix++)
			for (int yix = minix.y; yix < maxix.y; yix++) {
				double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * 0.5;
				double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * 0.5;
				Point3d l1 = new Point3d(d_xDiv[0],               y, z);
				Point3d l2 = new Point3d(d_xDiv[d_xDiv.length-1], y, z);
				if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, XPOS, poly.d_plane, 1e-6, poly.d_points)) {
					addCell(new Point3i(getClampedBoundIndex(d_xDiv, intersection.x), yix, zix));
				}
			}
		for (int zix = minix.z; zix < maxix.z; zix++)
			for (int xix = minix.x; xix < maxix.x; xix++) {
				double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * 0.5;
				double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * 0.5;
				Point3d l1 = new Point3d(x, d_yDiv[0],               z);
				Point3d l2 = new Point3d(x, d_yDiv[d_yDiv.length-1], z);
				if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, YPOS, poly.d_plane, 1e-6, poly.d_points)) {
					addCell(new Point3i(xix, getClampedBoundIndex(d_yDiv, intersection.y), zix));
				}
			}
		for (int yix = minix.y; yix < maxix.y; yix++)
			for (int xix = minix.x; xix < maxix.x; xix++) {
				double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * 0.5;
				double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * 0.5;
				Point3d l1 = new Point3d(x, y, d_zDiv[0]);
				Point3d l2 = new Point3d(x, y, d_zDiv[d_zDiv.length-1]);
				if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, ZPOS, poly.d_plane, 1e-6, poly.d_points)) {
					addCell(new Point3i(xix, yix, getClampedBoundIndex(d_zDiv, intersection.z)));
				}
			}
	}

	//from a to b
	private void rasterizeLineSeg(Point3d... lineSeg) {
		rasterizeLineSeg(lineSeg[0], lineSeg[1], getIndex(lineSeg[0]), getIndex(lineSeg[1]));
	}
	private void rasterizeLineSeg(Point3d pa, Point3d pb, Point3i ixa, Point3i ixb) {
		final int numXCells = Math.abs(ixb.x - ixa.x);
		final int numYCells = Math.abs(ixb.y - ixa.y);
		final int numZCells = Math.abs(ixb.z - ixa.z);
		int xix = ixa.x;
		int yix = ixa.y;
		int zix = ixa.z;
		//check if we can bulk fill the edges before marching the volume
		if (numYCells == 0 && numZCells == 0) {
			//fill along x edge
			int minX = Math.min(ixa.x, ixb.x);
			int maxX = Math.max(ixa.x, ixb.x);
			for (xix = minX; xix <= maxX; xix++)
				addCell(new Point3i(xix, yix, zix));
			return ;
		}
		if (numXCells == 0 && numZCells == 0) {
			//fill along y edge
			int minY = Math.min(ixa.y, ixb.y);
			int maxY = Math.max(ixa.y, ixb.y);
			for (yix = minY; yix <= maxY; yix++)
				addCell(new Point3i(xix, yix, zix));
			return ;
		}
		if (numXCells == 0 && numYCells == 0) {
			//fill along z edge
			int minZ = Math.min(ixa.z, ixb.z);
			int maxZ = Math.max(ixa.z, ixb.z);
			for (zix = minZ; zix <= maxZ; zix++)
				addCell(new Point3i(xix, yix, zix));
			return ;
		}
		
		//have to actually march the volume
		MarchTester3D marchTester = new MarchTester3D(pa, pb, d_xDiv, d_yDiv, d_zDiv);

		// A zero delta counts as positive; that axis is already at its limit and is never tested.
		int xinc = (pb.x >= pa.x) ? 1 : -1;
		int yinc = (pb.y >= pa.y) ? 1 : -1;
		int zinc = (pb.z >= pa.z) ? 1 : -1;
		while (true) {
			addCell(new Point3i(xix, yix, zix));
			// The walk stops only when all three indexes reach the end cell; each axis moves by at
			// most one cell per step.
			final boolean xlimitReached = (xix == ixb.x);
			final boolean ylimitReached = (yix == ixb.y);
			final boolean zlimitReached = (zix == ixb.z);
			if (xlimitReached && ylimitReached && zlimitReached)
				break;
			final int nextx = xix + xinc;
			final int nexty = yix + yinc;
			final int nextz = zix + zinc;

			//TODO find the most efficient plane and shortcut the other tests

			//test what planes we have to march along, or if the path is forced in one direction because it falls on a plane
			marchTester.test(
				!xlimitReached, !ylimitReached, !zlimitReached,
				xix, yix, zix,
				nextx, nexty, nextz
			);
			// An axis advances only if both 2D testers that contain it agree, so the step follows
			// the cell the line actually enters next.
			if (marchTester.marchX())
				xix = nextx;
			if (marchTester.marchY())
				yix = nexty;
			if (marchTester.marchZ())
				zix = nextz;
		}
	}

	private class FillRange {
		//fill range from localZBegin to localZEnd inclusive
		public int localx, localy, localZBegin, localZEnd;
		public FillRange(int x, int y, int zBegin, int zEnd) {
			this.localx = x;
			this.localy = y;
			this.localZBegin = zBegin;
			this.localZEnd = zEnd;
		}
	}
	public void rasterizeSolid(boolean thicken, int fillGroup, int[] faceGroups, Point3d[][] polyPoints) {
		//take out invalid polys and create the solid
		List<Point3d[]> polys = new ArrayList<Point3d[]>(polyPoints.length);
		List<Integer> filteredFaceRasts = new ArrayList<Integer>(polyPoints.length);
		for (int m = 0; m < polyPoints.length; m++) {
			// The caller's array is replaced in place with the deduplicated points.
			polyPoints[m] = deleteAdjacentDuplicates(EPSILON, polyPoints[m]);
			if (polyPoints[m].length < 3)
				continue;
			polys.add(polyPoints[m]);
			filteredFaceRasts.add(faceGroups[m]);
		}

		Point3i minix = new Point3i(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE);
		Point3i maxix = new Point3i(Integer.MIN_VALUE+1,Integer.MIN_VALUE+1,Integer.MIN_VALUE+1);
		for (int m = 0; m < polys.size(); m++) {
			setCurrentGroup(filteredFaceRasts.get(m));
			Point3d[] clippedPoints = clipConvexPoly(polys.get(m));
			//raster up 2D outlines and record stats on the polygon
			for (int n = 0; n < clippedPoints.length; n++) {
				// Each pass redraws the same clipped edges; repeated addCell calls are no-ops, so
				// the result only gains the bounds.
				rasterizeClippedEdges(minix, maxix, clippedPoints);
			}
		}

		Solid3D solid = new Solid3D(polys);
		// Keyed by identity so each face maps to its own group even when two faces are equal.
		Map<Solid3D.Face, Integer> faceRastMap = new IdentityHashMap<Solid3D.Face, Integer>(solid.getFaces().length);
		for (int m = 0; m < polys.size(); m++)
			faceRastMap.put(solid.getFaces()[m], filteredFaceRasts.get(m));
		List<FillRange> xFillRanges = new ArrayList<FillRange>();
		List<FillRange> yFillRanges = new ArrayList<FillRange>();
		// Fill ranges are collected first and applied only after all three sweeps, so interior
		// cells are added under the fill group once all surface cells are recorded.
		List<FillRange> zFillRanges = new ArrayList<FillRange>();

		//add all solid-containing cells
		//fill once marched along one axis (and tracked to another)
		//TODO optimize the search space to get all of the index members of the solid (save complexity)
		int[] cellIxes = new int[solid.getVerts().length * 2];
		Point3d l1 = new Point3d(), l2 = new Point3d();
		// Unlike the polygon sweep, these loops include the max index, so each bound must be below
		// the last cell index or zix + 1 and yix + 1 read past the division arrays.
		for (int zix = minix.z; zix <= maxix.z; zix++)
			for (int yix = minix.y; yix <= maxix.y; yix++) {
				double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * 0.5;
				double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * 0.5;
				l1.set(d_xDiv[0],               y, z);
				l2.set(d_xDiv[d_xDiv.length-1], y, z);
				List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, XPOS, solid);
				// A ray with an odd number of surface hits cannot be paired into enter/exit spans,
				// so the whole line is skipped rather than filled wrongly.
				if (intersections.isEmpty() || ((intersections.size() % 2) != 0)) {
					continue;
				}
				//capture all index cells at and leading up to solid surfaces
				//normalize intersecting occurrences of equal cells
				for (int m = 0; m < intersections.size(); m++) {
					RayFaceIntersection rfIntersection = intersections.get(m);
					//has to go through an internal ray, so don't do a strict unbounding
					int ix = getUnclampedBoundIndex(d_xDiv, rfIntersection.d_intersection.x, +1);
					//try to record this cell if it's on the raster grid
					if (ix >= 0 && ix < d_xDiv.length-1) {
						// Each surface cell takes the group of the face it was hit on.
						int group = faceRastMap.get(rfIntersection.d_face);
						setCurrentGroup(group);
						addCell(new Point3i(ix, yix, zix));
					}
					// Indexes off the grid are kept here (possibly -1 or length-1) so that span
					// pairing still sees every entry and exit.
					cellIxes[m] = ix;
				}
				// Only the first intersections.size() slots are sorted; later slots hold stale
				// values from earlier rays.
				Arrays.sort(cellIxes, 0, intersections.size());
				//fill cells between solid surfaces
				for (int m = 0; m < intersections.size(); m += 2) {
					int n = m + 1;
					if ((cellIxes[m] <= -1      && cellIxes[n] <= -1     ) ||
					    (cellIxes[m] > d_xDiv.length-2 && cellIxes[n] > d_xDiv.length-2)
					)
						continue;
					//if we're leading off the edge, then make the leading fill start on an edge
					//can't have + 1/-1 bound for divisions lest an end of the range is always at a non-fill
					if (cellIxes[m] < -1)
						cellIxes[m] = -1;
					if (cellIxes[n] > d_xDiv.length-1)
						cellIxes[n] = d_xDiv.length-1;
					//record fill range (but not over intersection boundaries). this means the range could be empty
					int ix1 = cellIxes[m] + 1;
					int ix2 = cellIxes[n] - 1;
					xFillRanges.add(new FillRange(yix, zix, ix1, ix2));
				}
			}
		for (int zix = minix.z; zix <= maxix.z; zix++)
			for (int xix = minix.x; xix <= maxix.x; xix++) {
				double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * 0.5;
				double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * 0.5;
				l1.set(x, d_yDiv[0],               z);
				l2.set(x, d_yDiv[d_yDiv.length-1], z);
				List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, YPOS, solid);
				if (intersections.isEmpty() || ((intersections.size() % 2) != 0)) {
					continue;
				}
				//capture all index cells at and leading up to solid surfaces
				//normalize intersecting occurrences of equal cells
				for (int m = 0; m < intersections.size(); m++) {
					RayFaceIntersection rfIntersection = intersections.get(m);
					//has to go through an internal ray, so don't do a strict unbounding
					int ix = getUnclampedBoundIndex(d_yDiv, rfIntersection.d_intersection.y, +1);
					//try to record this cell if it's on the raster grid
					if (ix >= 0 && ix < d_yDiv.length-1) {
						int group = faceRastMap.get(rfIntersection.d_face);
						setCurrentGroup(group);
						addCell(new Point3i(xix, ix, zix));
					}
					cellIxes[m] = ix;
				}
				Arrays.sort(cellIxes, 0, intersections.size());
				//fill cells between solid surfaces
				for (int m = 0; m < intersections.size(); m += 2) {
					int n = m + 1;
					if ((cellIxes[m] <= -1          && cellIxes[n] <= -1    ) ||
					    (cellIxes[m] > d_yDiv.length-2 && cellIxes[n] > d_yDiv.length-2)
					)
						continue;
					//if we're leading off the edge, then make the leading fill start on an edge
					//can't have + 1/-1 bound for divisions lest an end of the range is always at a non-fill
					if (cellIxes[m] < -1)
						cellIxes[m] = -1;
					if (cellIxes[n] > d_yDiv.length-1)
						cellIxes[n] = d_yDiv.length-1;
					//record fill range (but not over intersection boundaries). this means the range could be empty
					int ix1 = cellIxes[m] + 1;
					int ix2 = cellIxes[n] - 1;
					yFillRanges.add(new FillRange(xix, zix, ix1, ix2));
				}
			}
		for (int yix = minix.y; yix <= maxix.y; yix++)
			for (int xix = minix.x; xix <= maxix.x; xix++) {
				double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * 0.5;
				double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * 0.5;
				l1.set(x, y, d_zDiv[0]);
				l2.set(x, y, d_zDiv[d_zDiv.length-1]);
				List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, ZPOS, solid);
				if (intersections.isEmpty() || ((intersections.size() % 2) != 0)) {
					continue;
				}
				//capture all index cells at and leading up to solid surfaces
				//normalize intersecting occurrences of equal cells
				for (int m = 0; m < intersections.size(); m++) {
					RayFaceIntersection rfIntersection = intersections.get(m);
					//has to go through an internal ray, so don't do a strict unbounding
					int ix = getUnclampedBoundIndex(d_zDiv, rfIntersection.d_intersection.z, +1);
					//try to record this cell if it's on the raster grid
					if (ix >= 0 && ix < d_zDiv.length-1) {
						int group = faceRastMap.get(rfIntersection.d_face);
						setCurrentGroup(group);
						addCell(new Point3i(xix, yix, ix));
					}
					cellIxes[m] = ix;
				}
				Arrays.sort(cellIxes, 0, intersections.size());
				//fill cells between solid surfaces
				for (int m = 0; m < intersections.size(); m += 2) {
					int n = m + 1;
					//if the range falls outside of a boundary, then ignore it
					if ((cellIxes[m] <= -1          && cellIxes[n] <= -1    ) ||
					    (cellIxes[m] > d_zDiv.length-2 && cellIxes[n] > d_zDiv.length-2)
					)
						continue;
					//if we're leading off the edge, then make the leading fill start on an edge
					//can't have + 1/-1 bound for divisions lest an end of the range is always at a non-fill
					if (cellIxes[m] < -1)
						cellIxes[m] = -1;
					if (cellIxes[n] > d_zDiv.length-1)
						cellIxes[n] = d_zDiv.length-1;
					//record fill range (but not over intersection boundaries). this means the range could be empty
					int ix1 = cellIxes[m] + 1;
					int ix2 = cellIxes[n] - 1;
					zFillRanges.add(new FillRange(xix, yix, ix1, ix2));
				}
			}

		//add all traversed solid cells we can find (it's guaranteed that we only go along an entire axis once)
		setCurrentGroup(fillGroup);
		for (FillRange xrange : xFillRanges)
			for (int xix = xrange.localZBegin; xix <= xrange.localZEnd; xix++)
				addCell(new Point3i(xix, xrange.localx, xrange.localy));
		for (FillRange yrange : yFillRanges)
			for (int yix = yrange.localZBegin; yix <= yrange.localZEnd; yix++)
				addCell(new Point3i(yrange.localx, yix, yrange.localy));
		for (FillRange zrange : zFillRanges)
			for (int zix = zrange.localZBegin; zix <= zrange.localZEnd; zix++)
				addCell(new Point3i(zrange.localx, zrange.localy, zix));
	}

	//source needs to be convex, or from a convex triangulation of the source
	private Point3d[] clipConvexPoly(Point3d... poly) {
		return clipPolyToVolume(d_rastVolume, poly);
	}
	private static Point3d[] clipPolyToVolume(ConvexVolume volume, Point3d... poly) {
		Point3d[] result = poly;
		//clip for each shell poly
		for (ConvexPolygon clipPoly : volume.d_polys)
			result = clipPolyToPoly(clipPoly, result);
		return result;
	}
	private static Point3d[] clipPolyToPoly(ConvexPolygon clipPoly, Point3d... poly) {
		//Sutherland-Hodgman clipping with backwards plane test
		List<Point3d> result = new LinkedList<Point3d>();
		// Wraps to the first point so the closing edge is clipped as well.
		for (int m = 0; m < poly.length; m++) {
			Point3d p1 = poly[m];
			Point3d p2 = poly[(m+1)%poly.length];
			// Points with plane value >= 0 are inside and kept; a crossing edge adds its
			// intersection with the plane.
			boolean p1Pos = clipPoly.d_plane.dot(p1) >= 0;
			boolean p2Pos = clipPoly.d_plane.dot(p2) >= 0;
			if (p1Pos)
				result.add(p1);
			if ((p1Pos && p2Pos) || (!p1Pos && !p2Pos))
				continue;
			Point3d intersection = new Point3d();
			if (Inter3D.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane, 0))
				result.add(intersection);
		}
		return result.toArray(new Point3d[result.size()]);
	}

	private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T... points) {
		if (points.length <= 1)
			return points;
		final List<T> uniquePoints = new ArrayList<T>(points.length);
		for (int m = 0; m < points.length; m++) {
			T currPoint = points[m];
			T nextPoint = points[(m+1) % points.length];
			// Uses equals rather than a tolerance; otherwise it matches the Point3d version.
			if (!currPoint.equals(nextPoint))
				uniquePoints.add(currPoint);
		}
		if (uniquePoints.size() != points.length) {
			T[] arr = (T[])Array.newInstance(type, uniquePoints.size());
			return uniquePoints.toArray(arr);
		}
		return points;
	}
	//TODO create private class with this as a member
	private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d... points) {
		if (points.length <= 1)
			return points;
		final List<Point3d> uniquePoints = new ArrayList<Point3d>(points.length);
		for (int m = 0; m < points.length; m++) {
			Point3d currPoint = points[m];
			Point3d nextPoint = points[(m+1) % points.length];
			// The last point is compared with the first, so a closed ring whose end repeats its
			// start loses the duplicate.
			if (!currPoint.epsilonEquals(nextPoint, tol))
				uniquePoints.add(currPoint);
		}
		if (uniquePoints.size() != points.length)
			return uniquePoints.toArray(new Point3d[uniquePoints.size()]);
		return points;
	}
	private Point3i getIndex(Point3d p) {
		return new Point3i(getClampedBoundIndex(d_xDiv, p.x), getClampedBoundIndex(d_yDiv, p.y), getClampedBoundIndex(d_zDiv, p.z));
	}
	private static boolean doubleEq(double d1, double d2, double tol) {return Math.abs(d1 - d2) <= tol;}
	private static boolean doubleEq(Double d1, Double d2, double tol) {return Math.abs(d1 - d2) <= tol;}
	//epsilon equal doubles are considered equal
	static final theUtil.DoubleComparator d_comp = new theUtil.DoubleComparator() {
		public int compare(double o1, double o2) {
			if (doubleEq(o1, o2, EPSILON))
				return 0;
			return Double.compare(o1, o2);
		}
	};
	//return the index of the cell containing value, without clamping it to the grid
	private static int getUnclampedBoundIndex(double[] divisions, double value, double boundaryRoundHint) {
		int ix = theUtil.binarySearch(divisions, value, d_comp);
		if (ix < 0) {
			// On a miss, the insertion point minus one is the division just below the value, so
			// values below the grid give -1 and above give length-1.
			ix = -(ix+1);
			ix--;
		} else {
			//value was near the bound
			//if we previously need round up, then instead push this down
			//if we need to round down, then instead push this up
			if (boundaryRoundHint < 0)
				ix--;
		}
		return ix;
	}
	/**
	 * Result always lies in [0, divisions.length - 2], so points outside the grid map to border
	 * cells.
	 */
	private static int getClampedBoundIndex(double[] divisions, double value) {
		int ix = getUnclampedBoundIndex(divisions, value, 1);
		//clamp
		if (ix < 0)
			ix = 0;
		else if (ix > divisions.length - 2)
			ix = divisions.length - 2;
		return ix;
	}

	//combines the march tests for all 3D planes
	private static class MarchTester3D {
		private final MarchTester2D d_marchTesterXY, d_marchTesterXZ, d_marchTesterYZ;
		public MarchTester3D(Point3d pa, Point3d pb, double[] xDiv, double[] yDiv, double[] zDiv) {
			Line2d linexy = new Line2d(pa.x, pa.y, pb.x, pb.y);
			Line2d linexz = new Line2d(pa.x, pa.z, pb.x, pb.z);
			Line2d lineyz = new Line2d(pa.y, pa.z, pb.y, pb.z);
			d_marchTesterXY = new MarchTester2D(linexy, xDiv, yDiv);
			d_marchTesterXZ = new MarchTester2D(linexz, xDiv, zDiv);
			d_marchTesterYZ = new MarchTester2D(lineyz, yDiv, zDiv);
		}
		public void test(
			boolean testx, boolean testy, boolean testz,
			int xix, int yix, int zix,
			int nextx, int nexty, int nextz
		) {
			d_marchTesterXY.test(testx, testy, xix, yix, nextx, nexty);
			d_marchTesterXZ.test(testx, testz, xix, zix, nextx, nextz);
			d_marchTesterYZ.test(testy, testz, yix, zix, nexty, nextz);
		}
		public boolean marchX() {return d_marchTesterXY.march1 && d_marchTesterXZ.march1;}
		public boolean marchY() {return d_marchTesterXY.march2 && d_marchTesterYZ.march1;}
		public boolean marchZ() {return d_marchTesterXZ.march2 && d_marchTesterYZ.march2;}
	}
	//test line against 2D planes
	private static class MarchTester2D {
		public boolean march1, march2;
		private final Line2d d_line;
		private final double[] d_div1, d_div2;
		public MarchTester2D(Line2d line, double[] div1, double[] div2) {
			d_div1 = div1;
			d_div2 = div2;
			d_line = line;
		}
		//determine all of the cells the line segs of this tester pass through going from these planes for the current cell indexes to the next
		public void test(
			boolean test1, boolean test2,
			int curr1,     int curr2,
			int next1,     int next2
		) {
			//TODO shortcut tests of all planes by just marching the shortest cell projection (trying to end up projecting welded squares for same planes)
			boolean xyMarchTry = (test1 || test2);
			if (!xyMarchTry) {
				march1 = false;
				march2 = false;
				return ;
			}
			if (!test1) {
				march1 = false;
				march2 = true;
				return ;
			}
			if (!test2) {
				march1 = true;
				march2 = false;
				return ;
			}
			//prefer +x so that an x-march initially occurs
			march1 = true;
			march2 = false;
			//walk direction 1 first (prefer direction 1 first)
			Point2d cellCenter1 = getCellCenter(next1, curr2);
			Point2d cellCenter2 = getCellCenter(next1, next2);
			double dist1 = d_line.distToPoint(cellCenter1), dist2 = d_line.distToPoint(cellCenter2);
			//if we're closer to cell 2 or going in the +q direction and the two have roughly the same measure, then we should walk direction 2
			if (doubleEq(dist1, dist2, EPSILON)) {
				if (curr2 > next2)
					return ;
			}
			else if (dist1 < dist2)
				return ;
			//setup direction 2 out walk test (prefer direction 2 second)
			march2 = true;
			Point2d cellCenter3 = getCellCenter(curr1, next2);
			double dist3 = d_line.distToPoint(cellCenter3);
			//if we're closer to cell 3 or going in the +q direction and the two have roughly the same measure, then we should walk direction 1
			if (doubleEq(dist2, dist3, EPSILON)) {
				if (next1 > curr1)
					return ;
			}
			else if (dist2 < dist3)
				return ;
			march1 = false;
		}
		private Point2d getCellCenter(int ix1, int ix2) {
			return new Point2d(
				(d_div1[ix1] + d_div1[ix1+1]) * 0.5,
				(d_div2[ix2] + d_div2[ix2+1]) * 0.5
			);
		}
	}

	//in equation form
	private static class Line2d {
		//Ax + By + C = 0
		//|Ax + By + C|/sqrt(A^2 + B^2) is the distance of point (x,y)
		//so the x is A, y is B, and z is C. further, it's normalized such that |(A,B)| = 1
		public final Vector3d d_eq;
		public Line2d(double x1, double y1, double x2, double y2) {
			//reduce equation as if slope up and to the right
			Vector2d dir = new Vector2d(x2 - x1, y2 - y1);
			// Equal end points give a zero vector; rasterizeLineSeg only builds a Line2d after the
			// single-row shortcuts, so the ends always differ in some cell.
			dir.normalize();
			//-x and y
			double nx = dir.y;
			double ny = -dir.x;
			double d = -(nx * x1 + ny * y1);
			d_eq = new Vector3d(nx, ny, d);
		}
		public double distToPoint(Point2d p) {
			return Math.abs(p.x * d_eq.x + p.y * d_eq.y + d_eq.z);
		}
	}

	private static class ConvexVolume {
		//implicitly point inward
		public final ConvexPolygon[] d_polys;
		public ConvexVolume(ConvexPolygon[] polys) {d_polys = polys;}
	}

	private static class RayFaceIntersection {
		public Point3d d_intersection;
		public Solid3D.Face d_face;
	}
	/**
	 * Hits at a vertex or edge are recorded once per vertex or edge instead of once per touching
	 * face, so a ray grazing a corner is not counted several times.
	 */
	private static List<RayFaceIntersection> getRaySolidIntersections(Point3d p, Vector3d dir, Solid3D solid) {
		Set<Solid3D.Face> edgeFacesToTest = Sets.fromArrayIHS(solid.getFaces());
		List<RayFaceIntersection> intersections = new ArrayList<RayFaceIntersection>(solid.getFaces().length);
		for (Solid3D.Vertex vert : solid.getVerts()) {
			if (Inter3D.linePointIntersect(p, dir, vert.getLocation(), 1e-9)) {
				RayFaceIntersection faceIntersection = new RayFaceIntersection();
				faceIntersection.d_intersection = vert.getLocation();
				faceIntersection.d_face = vert.getFaces().iterator().next();
				intersections.add(faceIntersection);
				//if not all faces are in alignment, then we need a phantom intersection so there are positive and negative face intersections
				if (!allFacesInSameAlignmentWithRay(dir, vert.getFaces()))
					intersections.add(faceIntersection);
				//remove all face intersections which are collocated with a vertex
				for (Solid3D.Face face : vert.getFaces())
					edgeFacesToTest.remove(face);
			}
		}
		//for each edge intersection, remove both of the faces collocated with these edge
		Set<Solid3D.Face> facesToTest = new LinkedIdentityHashSet<Solid3D.Face>(edgeFacesToTest);
		for (Solid3D.Edge edge : solid.getEdges()) {
			//need to make sure both faces border this edge are still candidates
			if (edgeFacesToTest.contains(edge.getFace1()) && edgeFacesToTest.contains(edge.getFace2())) {
				Point3d intersection = Inter3D.lineLineSegIntersection(p, dir, edge.getP1().getLocation(), edge.getP2().getLocation(), edge.getDirection(), 1e-9);
				if (intersection != null) {
					RayFaceIntersection faceIntersection = new RayFaceIntersection();
					faceIntersection.d_intersection = (Point3d)intersection.clone();
					faceIntersection.d_face = edge.getFace1();
					intersections.add(faceIntersection);
					//if not all faces are in alignment, then we need a phantom intersection so there are positive and negative face intersections
					if (!allFacesInSameAlignmentWithRay(dir, Arrays.asList(edge.getFace1(), edge.getFace2())))
						intersections.add(faceIntersection);
					facesToTest.remove(edge.getFace1());
					facesToTest.remove(edge.getFace2());
				}
			}
		}
		//test the ray against all remaining planes
		Point3d intersection = new Point3d();
		for (Solid3D.Face face : facesToTest) {
			if (Inter3D.linePolyIntersection(intersection, p, dir, face.getPlaneEquation(), 1e-6, face.getPoints())) {
				RayFaceIntersection faceIntersection = new RayFaceIntersection();
				faceIntersection.d_intersection = (Point3d)intersection.clone();
				faceIntersection.d_face = face;
				intersections.add(faceIntersection);
			}
		}
		return intersections;
	}
	//true if all of the face normals project to the same alignment on dir (positive or negative)
	private static boolean allFacesInSameAlignmentWithRay(Vector3d dir, Collection<Solid3D.Face> faces) {
		int numPos = 0, numNeg = 0;
		for (Solid3D.Face face : faces) {
			double dot = dir.dot(face.getNormal());
			if (doubleEq(dot, 0, EPSILON))
				continue;
			if (dot < 0) {
				if (numPos > 0)
					return false;
				numNeg++;
			} else {
				if (numNeg > 0)
					return false;
				numPos++;
			}
		}
		return true;
	}

	private class CellList {
		private Map<Point3i, int[]> d_cells;
		@SuppressWarnings("unchecked")
		public CellList() {
			d_cells = new LinkedHashMap<Point3i, int[]>();
		}
		public void clear() {
			d_cells.clear();
		}
		//collapse to a single result
		public Pair<Point3i, int[]>[] getCellListings(int collisionPreference) {
			// Every cell has at least one group, so groups[0] and the last entry always exist.
			Pair<Point3i, int[]>[] listings = (Pair<Point3i, int[]>[])new Pair[d_cells.size()];
			int m = 0;
			for (Map.Entry<Point3i, int[]> entry : d_cells.entrySet()) {
				int[] groups = entry.getValue();
				int resultGroup;
				if (collisionPreference == COLLPREF_FIRST)
					resultGroup = groups[0];
				else
					resultGroup = groups[groups.length-1];
				listings[m++] = new Pair<Point3i, int[]>(entry.getKey(), new int[]{resultGroup});
			}
			return listings;
		}
		/**
		 * Each group is stored once per cell in first-seen order; COLLPREF_FIRST and COLLPREF_LAST
		 * pick from this order.
		 */
		public void addCell(Point3i cellIx, int group) {
			int[] groups = d_cells.get(cellIx);
			if (groups == null) {
				groups = new int[]{group};
				d_cells.put(cellIx, groups);
			} else {
				int ix = indexOf(groups, group);
				if (ix != -1)
					return ;
				int[] newGroups = new int[groups.length + 1];
				//copy over old members
				for (int m = 0; m < groups.length; m++)
					newGroups[m] = groups[m];
				//insert at end
				newGroups[groups.length] = group;
				// A new array is stored, so arrays obtained earlier from the map are not changed.
				d_cells.put(cellIx, newGroups);
			}
		}
		private int indexOf(int[] arr, int v) {
			for (int m = 0; m < arr.length; m++) {
				if (arr[m] == v)
					return m;
			}
			return -1;
		}
	}
}
