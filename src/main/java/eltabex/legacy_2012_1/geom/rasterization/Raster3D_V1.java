/*
 * Rasterizes 3D polygons and closed polyhedra onto a rectilinear grid given by three ascending
 * division arrays, recording for each touched cell the distinct groups that claimed it, in claim
 * order. Polygons are clipped to the grid's bounding box, their edges are marched cell by cell,
 * and their faces are found by sweeping axis-aligned lines through the cell centers of every row
 * on all three axes. Solids also get interior runs: per row, the solid's crossings are sorted and
 * paired as entry and exit, and the cells between each pair take the fill group after all surface
 * cells are in. Every cell write uses the shared current group, which each rasterize call sets
 * before adding cells. setDivisions clears the cells and rebuilds the clipping box, so it must run
 * before rasterizing. getListings reduces each cell's group list to one group by the collision
 * preference.
 */
package eltabex.legacy_2012_1.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Solid3D;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * <p>
 * The implementation features depth testing (intersection with 3D volumes and detecting
 * voxels entirely contained within them).
 * </p>
 * 
 */
public class Raster3D_V1 implements IRaster3D {
    /**
     * Collision preferences read by getListings: FIRST keeps the group that claimed a cell first,
     * LAST keeps the most recently added distinct group.
     */
    public static final int COLLPREF_FIRST = 0;
    public static final int COLLPREF_LAST = 1;

    /**
     * Cell boundaries per axis, taken as ascending; n boundaries give n-1 cells, with cell i
     * spanning div[i] to div[i+1].
     */
    private double[] d_xDiv;
    private double[] d_yDiv;
    private double[] d_zDiv;

    /**
     * Axis-aligned box spanning the outermost divisions; every polygon is clipped against it
     * before any cell index is computed.
     */
    private ConvexVolume d_rastVolume;

    private int d_collisionPref;
    /**
     * Group used by every addCell; rasterize methods overwrite it, so after a call it holds the
     * last group that call used.
     */
    private int d_currGroup;
    /**
     * Holds the cell-to-groups map; it is also read directly by getListings and merge.
     */
    private final CellList d_cells;

    /**
     * Uses group 0 as the default current group.
     */
    public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int collPref) {
        this(xDiv, yDiv, zDiv, 0, collPref);
    }

    public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int defaultGroup, int collPref) {
        // With one division per axis there are zero cells, so at least two per axis are needed for
        // any cell to exist.
        assert (xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0);
        setCurrentGroup(defaultGroup);
        d_collisionPref = collPref;
        // Must be built before setDivisions, because setDivisions calls clear(), which uses
        // d_cells.
        d_cells = new CellList();
        setDivisions(xDiv, yDiv, zDiv);
    }
  
  @Override
  public void thicken(int fillGroup)
  {
   //not implemented
  }
  
  
  @Override
  public void finalizeData() {
      
  }

    /**
     * Midpoint of each cell; for example {0, 1, 3} gives {0.5, 2}, and a single division gives an
     * empty array.
     */
    private static double[] getCenters(double[] div) {
        double[] centers = new double[div.length - 1];
        for (int m = 0; m < centers.length; m++) {
            centers[m] = (div[m] + div[m + 1]) * .5;
        }
        return centers;
    }

    @Override
    public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv) {
        // Clearing comes first because stored cell indices are meaningless under new divisions;
        // with any null array the raster ends up empty but keeps its previous divisions and box.
        clear();
        if (xDiv == null || yDiv == null || zDiv == null) { return; }

        d_xDiv = xDiv;
        d_yDiv = yDiv;
        d_zDiv = zDiv;

        double minx = d_xDiv[0];
        double maxx = d_xDiv[d_xDiv.length - 1];

        double miny = d_yDiv[0];
        double maxy = d_yDiv[d_yDiv.length - 1];

        double minz = d_zDiv[0];
        double maxz = d_zDiv[d_zDiv.length - 1];

        assert (minx <= maxx && miny <= maxy && minz <= maxz) : "Inside out raster error";

        // Corner names give x, y, z in order, with lowercase m for the minimum and uppercase M for
        // the maximum on that axis.
        Point3d mmm = new Point3d(minx, miny, minz);
        Point3d mmM = new Point3d(minx, miny, maxz);
        Point3d mMm = new Point3d(minx, maxy, minz);
        Point3d mMM = new Point3d(minx, maxy, maxz);
        Point3d Mmm = new Point3d(maxx, miny, minz);
        Point3d MmM = new Point3d(maxx, miny, maxz);
        Point3d MMm = new Point3d(maxx, maxy, minz);
        Point3d MMM = new Point3d(maxx, maxy, maxz);

        // Faces at x-min, x-max, y-min, y-max, z-min and z-max. clipPolyToPoly keeps the side
        // where a face's d_plane.dot(p) >= 0, so together these faces must keep the box interior.
        ConvexPolygon[] faces = new ConvexPolygon[] { new ConvexPolygon(mmm, mMm, mMM, mmM),
                new ConvexPolygon(Mmm, MmM, MMM, MMm), new ConvexPolygon(mmm, mmM, MmM, Mmm),
                new ConvexPolygon(MMm, MMM, mMM, mMm), new ConvexPolygon(mmm, Mmm, MMm, mMm),
                new ConvexPolygon(mmM, mMM, MMM, MmM), };

        d_rastVolume = new ConvexVolume(faces);
    }

    @Override
    public double[] getXDiv() {
        return d_xDiv;
    }

    @Override
    public double[] getYDiv() {
        return d_yDiv;
    }

    @Override
    public double[] getZDiv() {
        return d_zDiv;
    }

    public void setCurrentGroup(int group) {
        d_currGroup = group;
    }

    @Override
    public void clear() {
        d_cells.clear();
    }

    @Override
    public CellListing[] getListings(boolean separate) {
        // An empty raster returns a zero-length array; otherwise exactly one listing is returned,
        // with only its cell part filled.
        if (d_cells.d_cells.isEmpty()) { return new CellListing[0]; }

        CellListing listing = new CellListing();
        // Each cell's group list is reduced to a single group here, according to d_collisionPref.
        listing.cell = d_cells.getCellListings(d_collisionPref);
        // One zero-length array is shared by all three face listings.
        Pair<Point3i, int[]>[] pairs = new Pair[0];
        listing.yz = pairs;
        listing.xz = pairs;
        listing.xy = pairs;
        return new CellListing[] { listing };
    }

    @Override
    public boolean merge(IRaster3D rast) {
        // Any other IRaster3D type returns false and leaves this raster unchanged.
        if (!(rast instanceof Raster3D_V1)) { return false; }
        Raster3D_V1 r = (Raster3D_V1) rast;

        // Cells are copied by index, not by position, so the result only matches geometry when
        // both rasters share divisions. Incoming groups are appended after the groups this raster
        // already has for the cell, and duplicates are skipped.
        for (Map.Entry<Point3i, int[]> entry : r.d_cells.d_cells.entrySet()) {
            for (int group : entry.getValue()) {
                d_cells.addCell(entry.getKey(), group);
            }
        }
        return true;
    }

    private void addCell(final Point3i cellIx) {
        d_cells.addCell(cellIx, d_currGroup);
    }

    @Override
    public void rasterizePolygon(int group, Point3d... poly) {
        // The group stays set after the call and applies to later addCell calls.
        setCurrentGroup(group);
        rasterizeSimplePolygon(poly);
    }

    public void rasterizeSimplePolygon(Point3d... poly) {
        // Clipping to the grid box first keeps every later vertex index in range; a polygon wholly
        // outside the box clips to zero points.
        Point3d[] clippedPoly = clipConvexPoly(poly);
        // Near-equal neighbours are dropped, including the closing last-to-first pair. A polygon
        // whose points are all within EPSILON of each other collapses to nothing and is skipped.
        clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
        if (clippedPoly.length <= 0) { return; }
        rasterizeClippedConvexPoly(clippedPoly);
    }

    /**
     * Widens the min/max bounds componentwise so they include ix; both bounds are mutated in
     * place.
     */
    private static void addToMinMax(final Point3i minix, final Point3i maxix, final Point3i ix) {
        if (ix.x < minix.x) {
            minix.x = ix.x;
        }
        if (ix.x > maxix.x) {
            maxix.x = ix.x;
        }
        if (ix.y < minix.y) {
            minix.y = ix.y;
        }
        if (ix.y > maxix.y) {
            maxix.y = ix.y;
        }
        if (ix.z < minix.z) {
            minix.z = ix.z;
        }
        if (ix.z > maxix.z) {
            maxix.z = ix.z;
        }
    }

    /**
     * Walks the polygon as a closed loop, with the modulo pairing the last vertex back to the
     * first. It marks each edge's cells and grows the index bounds from the clamped vertex cells.
     * A vertex lying exactly on the top boundary, for example, is found at index length-1 and
     * clamped to the last cell, length-2.
     */
    private void rasterizeClippedEdges(final Point3i minix, final Point3i maxix, Point3d... poly) {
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
        // Sentinels start min at MAX_VALUE and max at -MAX_VALUE, so the first addToMinMax sets
        // both bounds.
        Point3i minix = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point3i maxix = new Point3i(-Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);

        rasterizeClippedEdges(minix, maxix, points);

        // Points and segments have only edges; face sampling needs at least a triangle.
        if (points.length < 3) { return; }
        ConvexPolygon poly = new ConvexPolygon(points);
        Point3d intersection = new Point3d();
        // For each (y, z) row in the bounds, a segment spans the full grid width along x through
        // the row's cell centers. Where it hits the polygon, the hit's x picks the cell. Sampling
        // along all three axes catches faces that are nearly parallel to one of them.
        for (int zix = minix.z; zix < maxix.z; zix++) {
            for (int yix = minix.y; yix < maxix.y; yix++) {
                double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * .5;
                double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * .5;
                Point3d l1 = new Point3d(d_xDiv[0], y, z);
                Point3d l2 = new Point3d(d_xDiv[d_xDiv.length - 1], y, z);
                if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, XPOS, poly.d_plane,
                        PLANAR_EPS, poly.d_points)) {
                    addCell(new Point3i(getClampedBoundIndex(d_xDiv, intersection.x), yix, zix));
                }
            }
        }

        // Same sampling with segments along y through (x, z) cell centers.
        for (int zix = minix.z; zix < maxix.z; zix++) {
            for (int xix = minix.x; xix < maxix.x; xix++) {
                double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * .5;
                double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * .5;
                Point3d l1 = new Point3d(x, d_yDiv[0], z);
                Point3d l2 = new Point3d(x, d_yDiv[d_yDiv.length - 1], z);
                if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, YPOS, poly.d_plane,
                        PLANAR_EPS, poly.d_points)) {
                    addCell(new Point3i(xix, getClampedBoundIndex(d_yDiv, intersection.y), zix));
                }
            }
        }

        // Same sampling with segments along z through (x, y) cell centers.
        for (int yix = minix.y; yix < maxix.y; yix++) {
            for (int xix = minix.x; xix < maxix.x; xix++) {
                double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * .5;
                double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * .5;
                Point3d l1 = new Point3d(x, y, d_zDiv[0]);
                Point3d l2 = new Point3d(x, y, d_zDiv[d_zDiv.length - 1]);
                if (Inter3D.lineSegPolyIntersection(intersection, l1, l2, ZPOS, poly.d_plane,
                        PLANAR_EPS, poly.d_points)) {
                    addCell(new Point3i(xix, yix, getClampedBoundIndex(d_zDiv, intersection.z)));
                }
            }
        }
    }

    private void rasterizeLineSeg(Point3d... lineSeg) {
        // Computes both endpoints' clamped cell indices, then uses the general overload.
        rasterizeLineSeg(lineSeg[0], lineSeg[1], getIndex(lineSeg[0]), getIndex(lineSeg[1]));
    }

    /**
     * Marks every cell from ixa to ixb. When the indices differ on at most one axis, the straight
     * run is filled directly: ixa=(2,5,1) and ixb=(6,5,1) add x = 2..6. Identical indices add a
     * single cell through the first branch.
     */
    private void rasterizeLineSeg(Point3d pa, Point3d pb, final Point3i ixa, final Point3i ixb) {
        final int numXCells = Math.abs(ixb.x - ixa.x);
        final int numYCells = Math.abs(ixb.y - ixa.y);
        final int numZCells = Math.abs(ixb.z - ixa.z);

        int xix = ixa.x;
        int yix = ixa.y;
        int zix = ixa.z;

        if (numYCells == 0 && numZCells == 0) {
            int minX = Math.min(ixa.x, ixb.x);
            int maxX = Math.max(ixa.x, ixb.x);
            for (xix = minX; xix <= maxX; xix++) {
                addCell(new Point3i(xix, yix, zix));
            }
            return;
        }

        if (numXCells == 0 && numZCells == 0) {
            int minY = Math.min(ixa.y, ixb.y);
            int maxY = Math.max(ixa.y, ixb.y);
            for (yix = minY; yix <= maxY; yix++) {
                addCell(new Point3i(xix, yix, zix));
            }
            return;
        }

        if (numXCells == 0 && numYCells == 0) {
            int minZ = Math.min(ixa.z, ixb.z);
            int maxZ = Math.max(ixa.z, ixb.z);
            for (zix = minZ; zix <= maxZ; zix++) {
                addCell(new Point3i(xix, yix, zix));
            }
            return;
        }

        // Otherwise the walk steps cell by cell. MarchTester3D decides which axes advance by
        // comparing the segment's distance to candidate cell centers in the XY, XZ and YZ
        // projections.
        MarchTester3D marchTester = new MarchTester3D(pa, pb, d_xDiv, d_yDiv, d_zDiv);

        // Step directions come from the endpoint coordinates; they agree with the index order
        // because indices do not decrease as coordinates grow.
        int xinc = pb.x >= pa.x ? 1 : -1;
        int yinc = pb.y >= pa.y ? 1 : -1;
        int zinc = pb.z >= pa.z ? 1 : -1;

        // Each pass records the current cell before testing, so both end cells are included; the
        // loop exits only once all three indices equal ixb.
        while (true) {
            addCell(new Point3i(xix, yix, zix));
            final boolean xlimitReached = xix == ixb.x;
            final boolean ylimitReached = yix == ixb.y;
            final boolean zlimitReached = zix == ixb.z;

            if (xlimitReached && ylimitReached && zlimitReached) { return; }

            int nextx = xix + xinc;
            int nexty = yix + yinc;
            int nextz = zix + zinc;

            // Axes already at their target are passed as not testable, so the tester never moves
            // them past ixb.
            marchTester.test(!xlimitReached, !ylimitReached, !zlimitReached, xix, yix, zix, nextx,
                    nexty, nextz);
            if (marchTester.marchX()) {
                xix = nextx;
            }

            if (marchTester.marchY()) {
                yix = nexty;
            }

            if (marchTester.marchZ()) {
                zix = nextz;
            }
        }
    }

    /**
     * A run of interior cells along one swept axis: localx and localy hold the row's two fixed
     * indices, and localZBegin..localZEnd is the inclusive run along the swept axis, whichever
     * axis that is.
     */
    private class FillRange {
        public int localx, localy;
        public int localZBegin, localZEnd;

        public FillRange(int x, int y, int zBegin, int zEnd) {
            localx = x;
            localy = y;
            localZBegin = zBegin;
            localZEnd = zEnd;
        }
    }

    @Override
    public void rasterizeSolid(final int fillGroup, final int[] faceGroups, Point3d[][] polyPoints) {

        List<Point3d[]> polys = new ArrayList<Point3d[]>(polyPoints.length);
        List<Integer> filteredFaceRasts = new ArrayList<Integer>(polyPoints.length);
        // Each face is cleaned in place in the caller's array. Faces left with fewer than three
        // points are dropped, and the group list is filtered at the same index, so polys.get(m)
        // pairs with filteredFaceRasts.get(m).
        for (int m = 0; m < polyPoints.length; m++) {
            polyPoints[m] = deleteAdjacentDuplicates(EPSILON, polyPoints[m]);
            if (polyPoints[m].length < 3) {
                continue;
            }
            polys.add(polyPoints[m]);
            filteredFaceRasts.add(faceGroups[m]);
        }

        // Bounds come only from clipped edge vertices, so the sweeps below cover only the part of
        // the solid inside the grid.
        Point3i minix = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point3i maxix = new Point3i(-Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);

        for (int m = 0; m < polys.size(); m++) {
            // Each face's edges are marked with that face's own group.
            setCurrentGroup(filteredFaceRasts.get(m));
            Point3d[] clippedPoints = clipConvexPoly(polys.get(m));
            for (int n = 0; n < clippedPoints.length; n++) {
                rasterizeClippedEdges(minix, maxix, clippedPoints);
            }
        }

        // The solid is built from the unclipped faces, so crossings can lie outside the grid; that
        // is why unclamped indices are used below.
        Solid3D solid = new Solid3D(polys);

        // Faces are keyed by identity, and the solid's m-th face is paired with the m-th filtered
        // group, so the two lists match by position.
        Map<Solid3D.Face, Integer> faceRastMap = new IdentityHashMap<Solid3D.Face, Integer>(solid.getFaces().length);
        for (int m = 0; m < polys.size(); m++) {
            faceRastMap.put(solid.getFaces()[m], filteredFaceRasts.get(m));
        }

        List<FillRange> xFillRanges = new ArrayList<FillRange>();
        List<FillRange> yFillRanges = new ArrayList<FillRange>();
        List<FillRange> zFillRanges = new ArrayList<FillRange>();

        // Scratch buffer reused for every ray; it holds the cell index of each crossing so the
        // crossings can be sorted into entry and exit pairs.
        final int[] cellIxes = new int[solid.getVerts().length * 2];

        final Point3d l1 = new Point3d();
        final Point3d l2 = new Point3d();

        // One line per (y, z) row in the bounds, starting at the grid's low x edge and running
        // along +x through the row's cell centers.
        for (int zix = minix.z; zix <= maxix.z; zix++) {
            for (int yix = minix.y; yix <= maxix.y; yix++) {
                double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * .5;
                double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * .5;
                l1.set(d_xDiv[0], y, z);
                l2.set(d_xDiv[d_xDiv.length - 1], y, z);

                List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, XPOS, solid);

                // With no crossings the row misses the solid. An odd count cannot be paired into
                // entry and exit, so that row gets neither surface nor interior cells from this
                // sweep.
                if (intersections.isEmpty() || intersections.size() % 2 == 1) {
                    continue;
                }

                for (int m = 0; m < intersections.size(); m++) {
                    final RayFaceIntersection rfIntersection = intersections.get(m);
                    // Unclamped so off-grid crossings stay distinguishable. With divisions {0, 1,
                    // 2}, x=-0.5 gives -1, x=2.5 gives 2 (length-1), x=1 exactly gives 1, and x=2
                    // exactly gives 2, which is off grid.
                    final int ix = getUnclampedBoundIndex(d_xDiv, rfIntersection.d_intersection.x, 1.);

                    // Only crossings inside a real cell mark a surface cell, using the group of
                    // the face that was hit.
                    if (ix >= 0 && ix < d_xDiv.length - 1) {
                        int group = faceRastMap.get(rfIntersection.d_face);
                        setCurrentGroup(group);
                        addCell(new Point3i(ix, yix, zix));
                    }
                    cellIxes[m] = ix;
                }

                // After sorting, consecutive pairs are an entry and its exit along the row.
                Arrays.sort(cellIxes, 0, intersections.size());

                // Each pair lo..hi bounds one inside span; lo and hi are surface cells, so the
                // interior run is lo+1..hi-1. Pairs lying wholly below or wholly above the grid
                // are skipped. Clamping lo to -1 and hi to length-1 makes the run start at cell 0
                // and end at length-2. With 5 divisions, lo=-3 and hi=7 become -1 and 4, giving
                // the full row 0..3. When hi <= lo+1 the run is empty because begin exceeds end.
                for (int m = 0; m < intersections.size(); m += 2) {
                    int lo = cellIxes[m];
                    int hi = cellIxes[m + 1];
                    if ((lo < 0 && hi < 0) || (lo > d_xDiv.length - 2 && hi > d_xDiv.length - 2)) { //entirely off grid
                        continue;
                    }

                    if (lo < -1) {
                        lo = -1;
                    }

                    if (hi > d_xDiv.length - 1) {
                        hi = d_xDiv.length - 1;
                    }

                    final int ix1 = lo + 1;
                    final int ix2 = hi - 1;

                    xFillRanges.add(new FillRange(yix, zix, ix1, ix2));
                }
            }
        }

        // Same sweep along y: crossings give y cell indices, and ranges store the row as (x, z).
        for (int zix = minix.z; zix <= maxix.z; zix++) {
            for (int xix = minix.x; xix <= maxix.x; xix++) {
                double z = (d_zDiv[zix] + d_zDiv[zix + 1]) * .5;
                double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * .5;
                l1.set(x, d_yDiv[0], z);
                l2.set(x, d_yDiv[d_yDiv.length - 1], z);

                List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, YPOS, solid);

                if (intersections.isEmpty() || intersections.size() % 2 == 1) {
                    continue;
                }

                for (int m = 0; m < intersections.size(); m++) {
                    final RayFaceIntersection rfIntersection = intersections.get(m);
                    final int ix = getUnclampedBoundIndex(d_yDiv, rfIntersection.d_intersection.y, 1.);

                    if (ix >= 0 && ix < d_yDiv.length - 1) {
                        int group = faceRastMap.get(rfIntersection.d_face);
                        setCurrentGroup(group);
                        addCell(new Point3i(xix, ix, zix));
                    }
                    cellIxes[m] = ix;
                }

                Arrays.sort(cellIxes, 0, intersections.size());

                for (int m = 0; m < intersections.size(); m += 2) {
                    int lo = cellIxes[m];
                    int hi = cellIxes[m + 1];
                    if ((lo < 0 && hi < 0) || (lo > d_yDiv.length - 2 && hi > d_yDiv.length - 2)) { //entirely off grid
                        continue;
                    }

                    if (lo < -1) {
                        lo = -1;
                    }

                    if (hi > d_yDiv.length - 1) {
                        hi = d_yDiv.length - 1;
                    }

                    final int ix1 = lo + 1;
                    final int ix2 = hi - 1;

                    yFillRanges.add(new FillRange(xix, zix, ix1, ix2));
                }
            }
        }

        // Same sweep along z: crossings give z cell indices, and ranges store the row as (x, y).
        for (int yix = minix.y; yix <= maxix.y; yix++) {
            for (int xix = minix.x; xix <= maxix.x; xix++) {
                double y = (d_yDiv[yix] + d_yDiv[yix + 1]) * .5;
                double x = (d_xDiv[xix] + d_xDiv[xix + 1]) * .5;
                l1.set(x, y, d_zDiv[0]);
                l2.set(x, y, d_zDiv[d_zDiv.length - 1]);

                List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, ZPOS, solid);

                if (intersections.isEmpty() || intersections.size() % 2 == 1) {
                    continue;
                }

                for (int m = 0; m < intersections.size(); m++) {
                    final RayFaceIntersection rfIntersection = intersections.get(m);
                    final int ix = getUnclampedBoundIndex(d_zDiv, rfIntersection.d_intersection.z, 1.);

                    if (ix >= 0 && ix < d_zDiv.length - 1) {
                        int group = faceRastMap.get(rfIntersection.d_face);
                        setCurrentGroup(group);
                        addCell(new Point3i(xix, yix, ix));
                    }
                    cellIxes[m] = ix;
                }

                Arrays.sort(cellIxes, 0, intersections.size());

                for (int m = 0; m < intersections.size(); m += 2) {
                    int lo = cellIxes[m];
                    int hi = cellIxes[m + 1];
                    if ((lo < 0 && hi < 0) || (lo > d_zDiv.length - 2 && hi > d_zDiv.length - 2)) { //entirely off grid
                        continue;
                    }

                    if (lo < -1) {
                        lo = -1;
                    }

                    if (hi > d_zDiv.length - 1) {
                        hi = d_zDiv.length - 1;
                    }

                    final int ix1 = lo + 1;
                    final int ix2 = hi - 1;

                    zFillRanges.add(new FillRange(xix, yix, ix1, ix2));
                }
            }
        }

        // Interior runs are added only after all three sweeps, so those cells come after the
        // surface cells in each cell's group order. They use the fill group.
        setCurrentGroup(fillGroup);
        // x ranges store (y, z) in localx and localy, so the loop index walks x.
        for (FillRange xrange : xFillRanges) {
            for (int xix = xrange.localZBegin; xix <= xrange.localZEnd; xix++) {
                addCell(new Point3i(xix, xrange.localx, xrange.localy));
            }
        }

        // y ranges store (x, z), so the loop index walks y.
        for (FillRange yrange : yFillRanges) {
            for (int yix = yrange.localZBegin; yix <= yrange.localZEnd; yix++) {
                addCell(new Point3i(yrange.localx, yix, yrange.localy));
            }
        }

        // z ranges store (x, y), so the loop index walks z.
        for (FillRange zrange : zFillRanges) {
            for (int zix = zrange.localZBegin; zix <= zrange.localZEnd; zix++) {
                addCell(new Point3i(zrange.localx, zrange.localy, zix));
            }
        }
    }

    private Point3d[] clipConvexPoly(Point3d... poly) {
        // Clips against the raster box built in setDivisions.
        return clipPolyToVolume(d_rastVolume, poly);
    }

    /**
     * Clips against each bounding polygon's plane in turn. Once a stage yields no points, every
     * later stage also yields none.
     */
    private static Point3d[] clipPolyToVolume(ConvexVolume volume, Point3d... poly) {
        Point3d[] result = poly;
        for (ConvexPolygon clipPoly : volume.d_polys) {
            result = clipPolyToPoly(clipPoly, result);
        }
        return result;
    }

    /**
     * One clipping pass over the closed polygon. Vertices with d_plane.dot(p) >= 0 are kept, so a
     * vertex exactly on the plane counts as inside. For an edge that crosses the plane, the
     * crossing point is appended after the edge's start vertex. Inside-to-outside keeps p1 and
     * then the crossing; outside-to-inside adds only the crossing, and p2 is added when it becomes
     * p1. If linePlaneIntersection reports no hit, that crossing is left out.
     */
    private static Point3d[] clipPolyToPoly(ConvexPolygon clipPoly, Point3d... poly) {
        List<Point3d> result = new LinkedList<Point3d>();
        for (int m = 0; m < poly.length; m++) {
            final Point3d p1 = poly[m];
            final Point3d p2 = poly[(m + 1) % poly.length];
            boolean p1Pos = clipPoly.d_plane.dot(p1) >= 0.;
            boolean p2Pos = clipPoly.d_plane.dot(p2) >= 0.;
            if (p1Pos) {
                result.add(p1);
            }
            if ((p1Pos && p2Pos) || (!p1Pos && !p2Pos)) {
                continue;
            }

            Point3d intersection = new Point3d();

            if (Inter3D.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane,
                    PLANE_INTERSECTION_TEST_EPS)) {
                result.add(intersection);
            }
        }
        return result.toArray(new Point3d[result.size()]);
    }

    /**
     * Drops every element equal to its cyclic successor, so each run of equal elements keeps only
     * its last member. The same array is returned when nothing is dropped. type is needed to
     * create the result array because T is erased at runtime.
     */
    private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T... points) {
        if (points.length <= 1) { return points; }

        List<T> uniquePoints = new ArrayList<T>(points.length);

        for (int m = 0; m < points.length; m++) {
            T currPoint = points[m];
            T nextPoint = points[(m + 1) % points.length];
            if (currPoint.equals(nextPoint)) {
                continue;
            }

            uniquePoints.add(currPoint);
        }

        if (uniquePoints.size() != points.length) {
            @SuppressWarnings("unchecked")
            T[] arr = (T[]) Array.newInstance(type, uniquePoints.size());
            return uniquePoints.toArray(arr);
        }

        return points;
    }

    /**
     * Like the generic version, but compares with Point3d.epsilonEquals, which limits each
     * coordinate's difference to tol. For {A, A', B} with A' within tol of A, the result is {A',
     * B}; if all points are within tol of each other, the result is empty.
     */
    private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d... points) {
        if (points.length <= 1) { return points; }

        List<Point3d> uniquePoints = new ArrayList<Point3d>(points.length);

        for (int m = 0; m < points.length; m++) {
            Point3d currPoint = points[m];
            Point3d nextPoint = points[(m + 1) % points.length];
            if (currPoint.epsilonEquals(nextPoint, tol)) {
                continue;
            }

            uniquePoints.add(currPoint);
        }

        if (uniquePoints.size() != points.length) {
            return uniquePoints.toArray(new Point3d[uniquePoints.size()]);
        }

        return points;
    }

    /**
     * Clamped per axis, so any point outside the grid, or on its top boundary, maps to an edge
     * cell.
     */
    private Point3i getIndex(Point3d p) {
        return new Point3i(getClampedBoundIndex(d_xDiv, p.x), getClampedBoundIndex(d_yDiv, p.y),
                getClampedBoundIndex(d_zDiv, p.z));
    }

    /**
     * Absolute-tolerance equality; the boxed overload unboxes and applies the same test.
     */
    private static boolean doubleEq(double d1, double d2, double tol) {
        return Math.abs(d1 - d2) <= tol;
    }

    private static boolean doubleEq(Double d1, Double d2, double tol) {
        return Math.abs(d1 - d2) <= tol;
    }

    /**
     * Treats values within EPSILON as equal, so a coordinate within 1e-9 of a division is found as
     * that exact division.
     */
    final static theUtil.DoubleComparator d_comp = new theUtil.DoubleComparator() {

        @Override
        public int compare(double o1, double o2) {
            if (Raster3D_V1.doubleEq(o1, o2, EPSILON)) { return 0; }
            return o1 < o2 ? -1 : 1;
        }
    };

    /**
     * A negative search result is decoded as -(insertion point) - 1, as with Arrays.binarySearch,
     * and the cell is the one just before the insertion point. On an exact hit, a hint >= 0 picks
     * the cell starting at that division and a negative hint picks the cell ending there. With
     * divisions {0, 1, 2} and value 1, hint 1 gives 1 and hint -1 gives 0. Values below the first
     * division give -1, and values above the last give length-1.
     */
    private static int getUnclampedBoundIndex(double[] divisions, double value,
            double boundaryRoundHint) {
        int ix = theUtil.binarySearch(divisions, value, d_comp);
        if (ix < 0) {
            ix = -(ix + 1);
            --ix;
        } else {
            if (boundaryRoundHint < 0.) {
                --ix;
            }
        }
        return ix;
    }

    /**
     * Forces the index into 0..length-2, the range of valid cells.
     */
    private static int getClampedBoundIndex(double[] divisions, double value) {
        int ix = getUnclampedBoundIndex(divisions, value, 1.);
        if (ix < 0) {
            ix = 0;
        } else if (ix > divisions.length - 2) {
            ix = divisions.length - 2;
        }
        return ix;
    }

    /**
     * An axis advances only when both 2D projections that contain it allow it; for example, x
     * needs agreement from the XY and XZ testers.
     */
    private static class MarchTester3D {
        private final MarchTester2D d_marchTesterXY;
        private final MarchTester2D d_marchTesterXZ;
        private final MarchTester2D d_marchTesterYZ;

        public MarchTester3D(final Point3d pa, final Point3d pb, final double[] xDiv,
                final double[] yDiv, final double[] zDiv) {
            Line2d linexy = new Line2d(pa.x, pa.y, pb.x, pb.y);
            Line2d linexz = new Line2d(pa.x, pa.z, pb.x, pb.z);
            Line2d lineyz = new Line2d(pa.y, pa.z, pb.y, pb.z);

            d_marchTesterXY = new MarchTester2D(linexy, xDiv, yDiv);
            d_marchTesterXZ = new MarchTester2D(linexz, xDiv, zDiv);
            d_marchTesterYZ = new MarchTester2D(lineyz, yDiv, zDiv);
        }

        /**
         * All three projections must be updated here before marchX, marchY or marchZ is read.
         */
        public void test(boolean testx, boolean testy, boolean testz, int xix, int yix, int zix,
                int nextx, int nexty, int nextz) {
            d_marchTesterXY.test(testx, testy, xix, yix, nextx, nexty);
            d_marchTesterXZ.test(testx, testz, xix, zix, nextx, nextz);
            d_marchTesterYZ.test(testy, testz, yix, zix, nexty, nextz);
        }

        /**
         * Use only after calling test
         */
        public boolean marchX() {
            return d_marchTesterXY.march1 && d_marchTesterXZ.march1;
        }

        /**
         * Use only after calling test
         */
        public boolean marchY() {
            return d_marchTesterXY.march2 && d_marchTesterYZ.march1;
        }

        /**
         * Use only after calling test
         */
        public boolean marchZ() {
            return d_marchTesterXZ.march2 && d_marchTesterYZ.march2;
        }
    }

    private static class MarchTester2D {
        /**
         * Results of the last test call: whether the first and second axes of this projection
         * should step.
         */
        public boolean march1;
        public boolean march2;

        private final Line2d d_line;
        private final double[] d_div1;
        private final double[] d_div2;

        public MarchTester2D(Line2d line, double[] div1, double[] div2) {
            d_div1 = div1;
            d_div2 = div2;
            d_line = line;
        }

        /**
         * When only one axis may move, it moves. When both may, the tester starts with axis 1
         * alone and checks whether the diagonal cell (next1, next2) is closer to the line than
         * (next1, curr2). If it is, the tester then checks whether (curr1, next2) is closer still,
         * and if so moves axis 2 alone.
         */
        public void test(boolean test1, boolean test2, int curr1, int curr2, int next1, int next2) {
            if (!test1 && !test2) {
                march1 = false;
                march2 = false;
                return;
            }

            if (!test1) {
                march1 = false;
                march2 = true;
                return;
            }

            if (!test2) {
                march1 = true;
                march2 = false;
                return;
            }

            march1 = true;
            march2 = false;

            Point2d cellCenter1 = getCellCenter(next1, curr2);
            Point2d cellCenter2 = getCellCenter(next1, next2);
            double dist1 = d_line.distToPoint(cellCenter1);
            double dist2 = d_line.distToPoint(cellCenter2);

            // On a tie within EPSILON, it stays with axis 1 alone when axis 2 is stepping toward
            // lower indices; otherwise it goes on to consider axis 2.
            if (Raster3D_V1.doubleEq(dist1, dist2, EPSILON)) {
                if (curr2 > next2) { return; }
            } else {
                if (dist1 < dist2) {
                    return;
                }
            }

            march2 = true;
            Point2d cellCenter3 = getCellCenter(curr1, next2);
            double dist3 = d_line.distToPoint(cellCenter3);

            // On a tie between the diagonal and axis 2 alone, it keeps the diagonal when axis 1 is
            // stepping toward higher indices; otherwise it drops axis 1.
            if (Raster3D_V1.doubleEq(dist2, dist3, EPSILON)) {
                if (next1 > curr1) { return; }
            } else {
                if (dist2 < dist3) {
                    return;
                }
            }

            march1 = false;
        }

        private Point2d getCellCenter(int ix1, int ix2) {
            // Center of cell (ix1, ix2) in this projection's two division arrays.
            return new Point2d((d_div1[ix1] + d_div1[ix1 + 1]) * .5,
                    (d_div2[ix2] + d_div2[ix2 + 1]) * .5);
        }
    }

    /**
     * d_eq - equation of line in the form ax + by + d = 0, stored as (a, b, d)
     */
    private static class Line2d {
        public final Vector3d d_eq;

        /**
         * The normal is the unit direction rotated by -90 degrees, so distToPoint gives the true
         * perpendicular distance. From (0,0) to (2,0): the direction is (1,0), the normal (0,-1)
         * and d=0, so the point (1,3) lies at distance 3.
         */
        public Line2d(double x1, double y1, double x2, double y2) {
            Vector2d dir = new Vector2d(x2 - x1, y2 - y1);
            dir.normalize();
            final double nx = dir.y;
            final double ny = -dir.x;
            final double d = -(nx * x1 + ny * y1);
            d_eq = new Vector3d(nx, ny, d);
        }

        public double distToPoint(Point2d p) {
            return Math.abs(p.x * d_eq.x + p.y * d_eq.y + d_eq.z);
        }
    }

    /**
     * Region bounded by the planes of these polygons; clipping keeps the nonnegative side of each.
     */
    private static class ConvexVolume {
        public final ConvexPolygon[] d_polys;

        public ConvexVolume(ConvexPolygon[] polys) {
            d_polys = polys;
        }
    }

    /**
     * One counted crossing: where the line met the solid, and which face supplies its group.
     */
    private static class RayFaceIntersection {
        public Point3d d_intersection;
        public Solid3D.Face d_face;
    }

    /**
     * Crossings are found in three tiers, so that a line through a shared vertex or edge is not
     * counted once per adjacent face. A vertex on the line counts once when its non-parallel faces
     * all face the same way along the line, as in a pass-through. It counts twice when they
     * disagree, as in a touch, which keeps entry and exit parity. The face credited for a vertex
     * is the first one from getFaces. The vertex's faces are then excluded from the later tiers.
     */
    private static List<RayFaceIntersection> getRaySolidIntersections(Point3d p, Vector3d dir,
            Solid3D solid) {
        Set<Solid3D.Face> edgeFacesToTest = Sets.fromArrayIHS(solid.getFaces());
        List<RayFaceIntersection> intersections = new ArrayList<RayFaceIntersection>(
                solid.getFaces().length);

        Solid3D.Vertex[] verts = solid.getVerts();
        for (int m = 0; m < verts.length; m++) {
            final Solid3D.Vertex vert = verts[m];
            if (!Inter3D.linePointIntersect(p, dir, vert.getLocation(), EPSILON)) {
                continue;
            }

            RayFaceIntersection faceIntersection = new RayFaceIntersection();
            faceIntersection.d_intersection = vert.getLocation();
            faceIntersection.d_face = vert.getFaces().iterator().next();
            intersections.add(faceIntersection);
            if (!allFacesInSameAlignmentWithRay(dir, vert.getFaces())) {
                intersections.add(faceIntersection);
            }

            for (Solid3D.Face face : vert.getFaces()) {
                edgeFacesToTest.remove(face);
            }
        }

        // Edges are filtered against the set left after the vertex tier, while the copy collects
        // what the edge tier removes for the face tier.
        Set<Solid3D.Face> facesToTest = new IdentityHashSet<Solid3D.Face>(edgeFacesToTest);
        Solid3D.Edge[] edges = solid.getEdges();
        for (int m = 0; m < edges.length; m++) {
            final Solid3D.Edge edge = edges[m];
            // An edge is tested only if neither of its faces was already accounted for at a
            // vertex.
            if (!edgeFacesToTest.contains(edge.getFace1()) || !edgeFacesToTest.contains(edge.getFace2())) {
                continue;
            }

            Point3d intersection = Inter3D.lineLineSegIntersection(p, dir, edge.getP1()
                    .getLocation(), edge.getP2().getLocation(), edge.getDirection(), EPSILON);
            if (intersection == null) {
                continue;
            }

            RayFaceIntersection faceIntersection = new RayFaceIntersection();
            // Stored as a copy so the entry does not share the point returned by the intersection
            // call.
            faceIntersection.d_intersection = (Point3d) intersection.clone();
            faceIntersection.d_face = edge.getFace1();
            intersections.add(faceIntersection);
            // As with vertices, an edge that the line only grazes is counted twice, so parity is
            // unchanged.
            if (!allFacesInSameAlignmentWithRay(dir, Arrays.asList(edge.getFace1(), edge.getFace2()))) {
                intersections.add(faceIntersection);
            }
            facesToTest.remove(edge.getFace1());
            facesToTest.remove(edge.getFace2());
        }

        // Faces touched by no hit vertex or edge are tested as polygons. One scratch point is
        // reused across faces, so each hit is cloned.
        Point3d intersection = new Point3d();
        for (Solid3D.Face face : facesToTest) {
            if (!Inter3D.linePolyIntersection(intersection, p, dir, face.getPlaneEquation(),
                    PLANAR_EPS, face.getPoints())) {
                continue;
            }

            RayFaceIntersection faceIntersection = new RayFaceIntersection();
            faceIntersection.d_intersection = (Point3d) intersection.clone();
            faceIntersection.d_face = face;
            intersections.add(faceIntersection);
        }

        return intersections;
    }

    /**
     * Faces whose normal is perpendicular to dir within EPSILON are ignored. The method returns
     * false as soon as normals pointing both with and against dir have both appeared. An empty or
     * all-perpendicular collection returns true.
     */
    private static boolean allFacesInSameAlignmentWithRay(Vector3d dir, Collection<Solid3D.Face> faces) {
        int numPos = 0;
        int numNeg = 0;
        for (Solid3D.Face face : faces) {
            double dot = dir.dot(face.getNormal());
            if (doubleEq(dot, 0., EPSILON)) {
                continue;
            }
            if (dot < 0.) {
                if (numPos > 0) { return false; }
                ++numNeg;
            } else {
                if (numNeg > 0) { return false; }
                ++numPos;
            }
        }
        return true;
    }

    /**
     * Per cell, the distinct groups in the order they first claimed it; Point3i keys compare by
     * value.
     */
    private class CellList {
        private Map<Point3i, int[]> d_cells;

        public CellList() {
            d_cells = new HashMap<Point3i, int[]>();
        }

        public void clear() {
            d_cells.clear();
        }

        @SuppressWarnings("unchecked")
        public Pair<Point3i, int[]>[] getCellListings(int collisionPreference) {
            Pair<Point3i, int[]>[] listings = new Pair[d_cells.size()];
            int m = 0;
            for (Map.Entry<Point3i, int[]> entry : d_cells.entrySet()) {
                int[] groups = entry.getValue();
                int resultGroup;

                if (collisionPreference == COLLPREF_FIRST) {
                    resultGroup = groups[0];
                } else {
                    resultGroup = groups[groups.length - 1];
                }

                listings[m++] = new Pair<Point3i, int[]>(entry.getKey(), new int[] { resultGroup });
            }
            return listings;
        }

        /**
         * A group already on the cell is ignored, so it keeps its first position. A new group is
         * appended by replacing the array: {2} plus 5 gives {2, 5}, and adding 2 again leaves it
         * unchanged.
         */
        public void addCell(Point3i cellIx, int group) {
            int[] groups = d_cells.get(cellIx);
            if (groups == null) {
                groups = new int[] { group };
                d_cells.put(cellIx, groups);
            } else {
                int ix = indexOf(groups, group);
                if (ix != -1) { return; }
                int[] newGroups = new int[groups.length + 1];
                for (int m = 0; m < groups.length; m++) {
                    newGroups[m] = groups[m];
                }
                newGroups[groups.length] = group;
                d_cells.put(cellIx, newGroups);
            }
        }

        /**
         * Linear scan; returns -1 when v is absent.
         */
        private int indexOf(int[] arr, int v) {
            for (int m = 0; m < arr.length; m++) {
                if (arr[m] == v) { return m; }
            }
            return -1;
        }
    }

    /**
     * Tolerance for point and coordinate equality, including division lookup and vertex-on-line
     * tests.
     */
    private static final double EPSILON = 1E-9;
    /**
     * Tolerance passed to polygon intersection tests.
     */
    private static final double PLANAR_EPS = 1E-6;
    /**
     * Zero tolerance for the line-plane crossings used in clipping.
     */
    private static final double PLANE_INTERSECTION_TEST_EPS = 0.;
    /**
     * Unit directions for the x, y and z sweeps.
     */
    private static final Vector3d XPOS = new Vector3d(1., 0., 0.);
    private static final Vector3d YPOS = new Vector3d(0., 1., 0.);
    private static final Vector3d ZPOS = new Vector3d(0., 0., 1.);
}
