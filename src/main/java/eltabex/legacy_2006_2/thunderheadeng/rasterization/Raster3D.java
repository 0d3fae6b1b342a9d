/*
 * Maps 3D geometry onto a rectilinear grid of cells bounded by ascending division coordinates
 * along x, y and z, and turns occupied cells into fragment objects of type T. Polygons are first
 * clipped to the grid's bounding box. Their edges are then walked cell by cell with a 3D line
 * march, and their interiors are found by casting axis-aligned rays through rows of cell centres.
 * Solids also have their enclosed cells filled between paired ray entry and exit hits. Every
 * occupied cell goes into one map shared by all calls, with the rasterization most recently set
 * through setRasterization as a candidate owner; the candidate with the lowest priority number
 * owns the cell and the rest wait as potential owners, and getFrags asks each owner's generator
 * for one fragment per cell or per merged block.
 */
package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.thunderheadeng.geometry.ConvexPolygon;
import eltabex.legacy_2006_2.thunderheadeng.geometry.Intersections;
import eltabex.legacy_2006_2.thunderheadeng.geometry.Solid3D;
import eltabex.legacy_2006_2.thunderheadeng.geometry.Util;
import eltabex.legacy_2006_2.thunderheadeng.util.Sets;
import eltabex.legacy_2006_2.thunderheadeng.util.theUtil;

/**
 * Grid state is the three division arrays, the bounding volume built from them and the cell map;
 * changing the divisions clears the map, since stored cell indices would no longer name the same
 * boxes.
 */
public class Raster3D<T> implements IRaster3D<T>
{
    /**
     * Tolerance for treating coordinates, distances and dot products as equal; used by the
     * binary-search comparator, point de-duplication and the march tie-breaks.
     */
    private static final double EPSILON = 1E-9;

    /**
     * Unit ray directions along each axis, used when casting rays through rows of cell centres.
     */
    private static final Vector3d XPOS = new Vector3d(1.0, 0, 0);
    private static final Vector3d YPOS = new Vector3d(0, 1.0, 0);
    private static final Vector3d ZPOS = new Vector3d(0, 0, 1.0);

    /**
     * Runtime element type used to create the typed fragment arrays that getFrags returns, because
     * a generic T[] cannot be created directly.
     */
    private final Class<T> d_fragType;
    /**
     * Box spanning the outer division values, rebuilt by setDivisions and used as the clip volume
     * for every polygon.
     */
    private ConvexVolume d_rastVolume;

    /**
     * Cell boundaries along x: n values define n-1 cells, and cell i spans d_xDiv[i] to
     * d_xDiv[i+1]. Binary search over these arrays needs them in ascending order.
     */
    private double[] d_xDiv;
    private double[] d_yDiv;
    private double[] d_zDiv;

    /**
     * Map from cell index to its owner bookkeeping; created once and emptied, never replaced, by
     * clear and setDivisions.
     */
    private final CellList d_cells;
    /**
     * Rasterization that addCell registers as a candidate owner of each new cell; it stays null
     * until a non-null one is set.
     */
    private IRasterization<? extends T> d_rast;

    public Raster3D(Class<T> fragType, double[] xDiv, double[] yDiv, double[] zDiv)
    {
        this(fragType, xDiv, yDiv, zDiv, null);
    }

    @SuppressWarnings("unchecked")
    public Raster3D(Class<T> fragType, double[] xDiv, double[] yDiv, double[] zDiv, IRasterization rast)
    {
        // Each axis needs at least one division value; with exactly one, that axis has no cells.
        assert xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0;

        d_fragType = fragType;
        setRasterization(rast);

        // Counts division values, not cells, so 10 values per axis give 1000 and an initial map
        // capacity of 125.
        final int numCells = xDiv.length * yDiv.length * zDiv.length;
        final int iniSize = numCells/8; // 0.125 * numCells
        d_cells = new CellList(iniSize);
        // Called after d_cells exists because setDivisions starts by clearing the cell map.
        setDivisions(xDiv, yDiv, zDiv);
    }

    /**
     * Returns the midpoint of each cell, one fewer than the divisions: {0, 1, 3} gives {0.5, 2.0}.
     */
    private static double[] getCenters(double[] div)
    {
        final double[] centers = new double[div.length-1];
        for(int m=0; m<centers.length; m++)
            centers[m] = (div[m] + div[m+1]) * 0.5;

        return centers;
    }

    /**
     * Replaces the grid and rebuilds the clip box. The arrays are stored as given, not copied.
     */
    public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv)
    {
        // Cells are cleared first, even when the new divisions turn out to be null.
        clear();

        // With any null array the old divisions and clip volume stay in place, but the cell map is
        // already empty.
        if(xDiv == null || yDiv == null || zDiv == null)
            return;

        d_xDiv = xDiv;
        d_yDiv = yDiv;
        d_zDiv = zDiv;

        final double minx = d_xDiv[0];
        final double maxx = d_xDiv[d_xDiv.length-1];
        final double miny = d_yDiv[0];
        final double maxy = d_yDiv[d_yDiv.length-1];
        final double minz = d_zDiv[0];
        final double maxz = d_zDiv[d_zDiv.length-1];

        // Only the outer bounds are checked; interior ordering is assumed.
        assert minx <= maxx && miny <= maxy && minz <= maxz : "Inside out raster error";

        final Point3d mmm = new Point3d(minx, miny, minz);
        final Point3d mmM = new Point3d(minx, miny, maxz);
        final Point3d mMm = new Point3d(minx, maxy, minz);
        final Point3d mMM = new Point3d(minx, maxy, maxz);
        final Point3d Mmm = new Point3d(maxx, miny, minz);
        final Point3d MmM = new Point3d(maxx, miny, maxz);
        final Point3d MMm = new Point3d(maxx, maxy, minz);
        final Point3d MMM = new Point3d(maxx, maxy, maxz);

        // Faces lie on the planes x=min, x=max, y=min, y=max, z=min and z=max in that order.
        // Clipping keeps points with non-negative distance to each face plane, so the vertex order
        // of each face decides which side survives.
        final ConvexPolygon[] faces = new ConvexPolygon[] {
            new ConvexPolygon(mmm, mMm, mMM, mmM),
            new ConvexPolygon(Mmm, MmM, MMM, MMm),
            new ConvexPolygon(mmm, mmM, MmM, Mmm),
            new ConvexPolygon(MMm, MMM, mMM, mMm),
            new ConvexPolygon(mmm, Mmm, MMm, mMm),
            new ConvexPolygon(mmM, mMM, MMM, MmM)
        };

        d_rastVolume = new ConvexVolume(faces);
    }

    /**
     * Returns the stored array itself, so changes to it alter the grid without rebuilding the clip
     * volume.
     */
    public double[] getXDiv()
    {
        return d_xDiv;
    }

    public double[] getYDiv()
    {
        return d_yDiv;
    }

    public double[] getZDiv()
    {
        return d_zDiv;
    }

    /**
     * A null argument is ignored and the previous rasterization stays current, so calls that pass
     * null reuse whatever was set last.
     */
    @Override
    public void setRasterization(IRasterization<? extends T> rast)
    {
        if(rast == null)
            return;

        d_rast = rast;
    }

    /**
     * Only the shared map is emptied; each rasterization keeps its own cell lists until
     * removeRasterization clears them.
     */
    @Override
    public void clear()
    {
        d_cells.clear();
    }

    /**
     * Builds fragments for the set of distinct rasterizations that currently own at least one cell
     * in the map.
     */
    @Override
    public T[] getFrags(boolean mergeCells)
    {
        return d_cells.getFrags(mergeCells);
    }

    /**
     * Builds fragments from the cell lists of the given rasterizations, not from the shared map.
     */
    public T[] getFrags(Collection<? extends IRasterization<? extends T>> rasts, boolean mergeCells)
    {
        return d_cells.getFrags(rasts, mergeCells);
    }

    /**
     * Removes rast from every cell it owns or waits on, promoting the next candidate where there
     * is one.
     */
    @Override
    public void removeRasterization(IRasterization<? extends T> rast)
    {
        d_cells.removeCells(rast);
    }

    /**
     * Registers the current d_rast for the cell; whether it owns the cell depends on priority in
     * Cell.addRast.
     */
    private void addCell(Point3i cellIx)
    {
        d_cells.addCell(cellIx, d_rast);
    }

    private void markDirty()
    {
        // Nothing
    }

    /**
     * Any extra points beyond three are passed through and rasterized as a convex polygon.
     */
    public void rasterizeTriangle(Point3d... tri)
    {
        assert tri.length >= 3;

        rasterizeConvexPolygon(tri);
    }

    public void rasterizeTriangle(IRasterization<? extends T> rast, Point3d... tri)
    {
        setRasterization(rast);
        rasterizeTriangle(tri);
    }

    @Override
    public void rasterizeConvexPolygon(IRasterization<? extends T> rast, Point3d... poly)
    {
        setRasterization(rast);
        rasterizeConvexPolygon(poly);
    }

    /**
     * Points are clipped to the grid box, then near-duplicate neighbours are dropped; a polygon
     * lying wholly outside the box, or collapsing to one repeated point, leaves nothing and
     * returns without adding cells.
     */
    @Override
    public void rasterizeConvexPolygon(Point3d... poly)
    {
        markDirty();
        Point3d[] clippedPoly = clipConvexPoly(poly);
        // Clipping can produce coincident points where an edge meets a box face at a vertex; for
        // example [A, A, B] becomes [A, B].
        clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
        if(clippedPoly.length <= 0)
            return;

        rasterizeClippedConvexPoly(clippedPoly);
    }

    /**
     * Widens the index bounding box so it covers ix.
     */
    private static void addToMinMax(Point3i minix, Point3i maxix, Point3i ix)
    {
        if(ix.x < minix.x) minix.x = ix.x;
        if(ix.x > maxix.x) maxix.x = ix.x;
        if(ix.y < minix.y) minix.y = ix.y;
        if(ix.y > maxix.y) maxix.y = ix.y;
        if(ix.z < minix.z) minix.z = ix.z;
        if(ix.z > maxix.z) maxix.z = ix.z;
    }

    /**
     * Walks each edge, including the closing edge from the last point back to the first, and grows
     * minix/maxix to cover all endpoint cells.
     */
    private void rasterizeClippedEdges(Point3i minix, Point3i maxix, Point3d... poly)
    {
        for(int ix1 = 0; ix1 < poly.length; ix1++)
        {
            final int ix2 = (ix1 + 1) % poly.length;

            final Point3d p1 = poly[ix1];
            final Point3d p2 = poly[ix2];

            final Point3i i1 = getIndex(p1);
            final Point3i i2 = getIndex(p2);

            rasterizeLineSeg(p1, p2, i1, i2);

            addToMinMax(minix, maxix, i1);
            addToMinMax(minix, maxix, i2);
        }
    }

    /**
     * Edges are marched first so thin or edge-on polygons still get connected cells. The interior
     * is then found by casting rays along each axis through the centres of the cell rows inside
     * the edge bounds and adding the cell where each ray meets the polygon.
     */
    private void rasterizeClippedConvexPoly(Point3d... points)
    {
        final Point3i minix = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        final Point3i maxix = new Point3i(-Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);

        rasterizeClippedEdges(minix, maxix, points);

        // A clipped point or segment has only its edge cells; a segment is walked both ways, which
        // adds the same cells twice.
        if(points.length < 3) // not enough points for a polygon
            return;

        final ConvexPolygon poly = new ConvexPolygon(points);

        final Point3d intersection = new Point3d();

        // Rays run along x through each (y, z) cell centre in the bounds; with minix.z=2 and
        // maxix.z=4 the rows with zix 2 and 3 are cast.
        for(int zix=minix.z; zix<maxix.z; zix++)
            for(int yix=minix.y; yix<maxix.y; yix++)
            {
                final double z = (d_zDiv[zix] + d_zDiv[zix+1]) * 0.5;
                final double y = (d_yDiv[yix] + d_yDiv[yix+1]) * 0.5;

                final Point3d l1 = new Point3d(d_xDiv[0], y, z);
                final Point3d l2 = new Point3d(d_xDiv[d_xDiv.length-1], y, z);

                // The hit's x coordinate is turned into a cell index clamped to the grid, so a hit
                // exactly on the outer face still maps to the last cell.
                if(Intersections.lineSegPolyIntersection(intersection, l1, l2, XPOS, poly.d_plane, poly.d_points))
                    addCell(new Point3i(getClampedBoundIndex(d_xDiv, intersection.x), yix, zix));
            }

        // Same scan with rays along y through each (x, z) cell centre.
        for(int zix=minix.z; zix<maxix.z; zix++)
            for(int xix=minix.x; xix<maxix.x; xix++)
            {
                final double z = (d_zDiv[zix] + d_zDiv[zix+1]) * 0.5;
                final double x = (d_xDiv[xix] + d_xDiv[xix+1]) * 0.5;

                final Point3d l1 = new Point3d(x, d_yDiv[0], z);
                final Point3d l2 = new Point3d(x, d_yDiv[d_yDiv.length-1], z);

                if(Intersections.lineSegPolyIntersection(intersection, l1, l2, YPOS, poly.d_plane, poly.d_points))
                    addCell(new Point3i(xix, getClampedBoundIndex(d_yDiv, intersection.y), zix));
            }

        // Same scan with rays along z through each (x, y) cell centre.
        for(int yix=minix.y; yix<maxix.y; yix++)
            for(int xix=minix.x; xix<maxix.x; xix++)
            {
                final double y = (d_yDiv[yix] + d_yDiv[yix+1]) * 0.5;
                final double x = (d_xDiv[xix] + d_xDiv[xix+1]) * 0.5;

                final Point3d l1 = new Point3d(x, y, d_zDiv[0]);
                final Point3d l2 = new Point3d(x, y, d_zDiv[d_zDiv.length-1]);

                if(Intersections.lineSegPolyIntersection(intersection, l1, l2, ZPOS, poly.d_plane, poly.d_points))
                    addCell(new Point3i(xix, yix, getClampedBoundIndex(d_zDiv, intersection.z)));
            }
    }

    /**
     * Convenience form taking two points and computing their clamped cell indices.
     */
    private void rasterizeLineSeg(Point3d... lineSeg)
    {
        rasterizeLineSeg(lineSeg[0], lineSeg[1], getIndex(lineSeg[0]), getIndex(lineSeg[1]));
    }

    /**
     * Walks from cell ixa to cell ixb and adds every cell visited, both ends included. Runs along
     * a single axis are filled directly; otherwise each step moves one or more axes by one cell,
     * chosen so the visited cells stay close to the segment.
     */
    private void rasterizeLineSeg(Point3d pa, Point3d pb, Point3i ixa, Point3i ixb)
    {
        final int numXCells = Math.abs(ixb.x - ixa.x);
        final int numYCells = Math.abs(ixb.y - ixa.y);
        final int numZCells = Math.abs(ixb.z - ixa.z);

        int xix = ixa.x;
        int yix = ixa.y;
        int zix = ixa.z;

        // Only x changes: fill the run from the smaller to the larger x index. When all three
        // indices match, this branch adds the single cell.
        if(numYCells == 0 && numZCells == 0)
        {
            final int minX = Math.min(ixa.x, ixb.x);
            final int maxX = Math.max(ixa.x, ixb.x);
            for(xix=minX; xix <= maxX; xix++)
                addCell(new Point3i(xix, yix, zix));

            return;
        }

        if(numXCells == 0 && numZCells == 0)
        {
            final int minY = Math.min(ixa.y, ixb.y);
            final int maxY = Math.max(ixa.y, ixb.y);
            for(yix=minY; yix <= maxY; yix++)
                addCell(new Point3i(xix, yix, zix));

            return;
        }

        if(numXCells == 0 && numYCells == 0)
        {
            final int minZ = Math.min(ixa.z, ixb.z);
            final int maxZ = Math.max(ixa.z, ixb.z);
            for(zix=minZ; zix <= maxZ; zix++)
                addCell(new Point3i(xix, yix, zix));

            return;
        }

        // The general case needs at least two axes to change, so every 2D projection used by the
        // march has a non-zero direction.
        final MarchTester3D marchTester = new MarchTester3D(pa, pb, d_xDiv, d_yDiv, d_zDiv);

        // Step direction per axis follows the sign of the coordinate difference.
        final int xinc = (pb.x >= pa.x) ? 1 : -1;
        final int yinc = (pb.y >= pa.y) ? 1 : -1;
        final int zinc = (pb.z >= pa.z) ? 1 : -1;

        while(true)
        {
            // The cell is added before the end test, so the final cell ixb is included.
            addCell(new Point3i(xix, yix, zix));

            final boolean xlimitReached = xix == ixb.x;
            final boolean ylimitReached = yix == ixb.y;
            final boolean zlimitReached = zix == ixb.z;

            if(xlimitReached && ylimitReached && zlimitReached)
                break;

            final int nextx = xix + xinc;
            final int nexty = yix + yinc;
            final int nextz = zix + zinc;

            // Axes already at their target index are excluded, so they are never moved past the
            // end.
            marchTester.test(
                !xlimitReached, !ylimitReached, !zlimitReached,
                xix, yix, zix,
                nextx, nexty, nextz
            );

            if(marchTester.marchX())
                xix = nextx;

            if(marchTester.marchY())
                yix = nexty;

            if(marchTester.marchZ())
                zix = nextz;
        }
    }

    /**
     * One run of interior cells found by a solid scan. localx and localy hold the two fixed
     * indices of the ray's row and localZBegin..localZEnd the inclusive range along the ray's
     * axis; for x rays the fixed pair is (y, z), for y rays (x, z) and for z rays (x, y).
     */
    private class FillRange
    {
        public int localx;
        public int localy;
        public int localZBegin;
        public int localZEnd;

        public FillRange(int x, int y, int zBegin, int zEnd)
        {
            this.localx = x;
            this.localy = y;
            this.localZBegin = zBegin;
            this.localZEnd = zEnd;
        }
    }

    /**
     * Rasterizes a closed solid given as convex faces. Each face's edges and ray hits are owned by
     * its own face rasterization, and the cells between each entry and exit hit along rays in all
     * three axes are filled with fillRast. It prints the elapsed time in seconds to standard
     * output.
     */
    public void rasterizeSolid(
        IRasterization<? extends T> fillRast,
        IRasterization<? extends T>[] faceRasts,
        Point3d[][] polyPoints
    )
    {
        final long timeBegin = System.nanoTime();

        // polys and filteredFaceRasts must stay index-aligned, so fill both in one loop
        final List<Point3d[]> polys = new ArrayList<Point3d[]>(polyPoints.length);
        final List<IRasterization<? extends T>> filteredFaceRasts = new ArrayList<IRasterization<? extends T>>(polyPoints.length);
        for(int m = 0; m < polyPoints.length; m++)
        {
            // Each entry of the caller's polyPoints array is replaced by its de-duplicated
            // version; faces left with fewer than three points are skipped together with their
            // face rasterization.
            polyPoints[m] = deleteAdjacentDuplicates(EPSILON, polyPoints[m]);
            if(polyPoints[m].length < 3)
                continue;

            polys.add(polyPoints[m]);
            filteredFaceRasts.add(faceRasts[m]);
        }

        // Index bounds of every clipped face edge; the ray scans below are limited to this box.
        final Point3i minix = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        final Point3i maxix = new Point3i(-Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);

        // Each face's edges are marched with that face's rasterization as candidate owner.
        for(int m = 0; m < polys.size(); m++)
        {
            setRasterization(filteredFaceRasts.get(m));
            final Point3d[] clippedPoints = clipConvexPoly(polys.get(m));

            for(int n = 0; n < clippedPoints.length; n++)
                rasterizeClippedEdges(minix, maxix, clippedPoints);
        }

        // faceRastMap pairs faces by position, so it relies on solid.getFaces() keeping the order
        // of polys.
        final Solid3D solid = new Solid3D(polys);
        final Map<Solid3D.Face, IRasterization<? extends T>> faceRastMap = new HashMap<Solid3D.Face, IRasterization<? extends T>>(solid.getFaces().length);

        for(int m = 0; m < polys.size(); m++)
            faceRastMap.put(solid.getFaces()[m], filteredFaceRasts.get(m));

        final List<FillRange> xFillRanges = new ArrayList<FillRange>();
        final List<FillRange> yFillRanges = new ArrayList<FillRange>();
        final List<FillRange> zFillRanges = new ArrayList<FillRange>();

        // Sorted cell indices of one ray's hits; pairs (0,1), (2,3) and so on are taken as entry
        // and exit.
        final int[] cellIxes = new int[polys.size()];

        final Point3d l1 = new Point3d();
        final Point3d l2 = new Point3d();

        // Rays along x through each (y, z) cell centre in the bounds, which include maxix; each
        // hit adds a surface cell and pairs of hits yield fill ranges.
        for(int zix=minix.z; zix<=maxix.z; zix++)
            for(int yix=minix.y; yix<=maxix.y; yix++)
            {
                final double z = (d_zDiv[zix] + d_zDiv[zix+1]) * 0.5;
                final double y = (d_yDiv[yix] + d_yDiv[yix+1]) * 0.5;

                l1.set(d_xDiv[0], y, z);
                l2.set(d_xDiv[d_xDiv.length-1], y, z);

                final List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, XPOS, solid);
                if(intersections.isEmpty())
                    continue;

                // A closed solid gives an even number of crossings; an odd count cannot be paired,
                // so the row is reported and skipped.
                if((intersections.size() % 2) != 0)
                {
                    System.err.println("Intersection count not even on x Ray/Solid intersection: " + y + ", " + z + "; " + intersections.size());
                    continue;
                }

                for(int m = 0; m < intersections.size(); m++)
                {
                    final RayFaceIntersection rfIntersection = intersections.get(m);

                    // Unclamped so hits beyond the grid still order correctly when paired; a hit
                    // on a boundary maps to the following cell.
                    final int ix = getUnclampedBoundIndex(d_xDiv, rfIntersection.d_intersection.x, 1.0);
                    if(ix >= 0 && ix < d_xDiv.length-1) // if inside rast box
                    {
                        final IRasterization<? extends T> rast = faceRastMap.get(rfIntersection.d_face);
                        setRasterization(rast);
                        addCell(new Point3i(ix, yix, zix));
                    }

                    cellIxes[m] = ix;
                }

                // Only the first intersections.size() slots belong to this ray; later slots hold
                // values from earlier rays.
                Arrays.sort(cellIxes, 0, intersections.size());
                for(int m = 0; m < intersections.size(); m += 2)
                {
                    int ix1 = cellIxes[m];
                    int ix2 = cellIxes[m+1];
                    // A pair is skipped when both indices are below 0 or both above the last cell,
                    // since the span between them lies outside the grid.
                    if(!((ix1 >= 0 || ix2 >= 0) && (ix1 <= d_xDiv.length-2 || ix2 <= d_xDiv.length-2)))
                        continue;

                    // Clamping to -1 and length-1 makes the filled range start at cell 0 or end at
                    // the last cell: with 10 x values (cells 0..8), the pair [-3, 4] fills 0..3
                    // and [2, 12] fills 3..8.
                    if(ix1 < -1)
                        ix1 = -1;
                    if(ix2 > d_xDiv.length-1)
                        ix2 = d_xDiv.length-1;

                    // The entry and exit cells are excluded because they were already added as
                    // surface cells; a pair in one cell such as [3, 3] gives an empty range.
                    xFillRanges.add(new FillRange(yix, zix, ix1 + 1, ix2 - 1));
                }
            }

        // Same scan with rays along y through each (x, z) cell centre.
        for(int zix=minix.z; zix<=maxix.z; zix++)
            for(int xix=minix.x; xix<=maxix.x; xix++)
            {
                final double z = (d_zDiv[zix] + d_zDiv[zix+1]) * 0.5;
                final double x = (d_xDiv[xix] + d_xDiv[xix+1]) * 0.5;

                l1.set(x, d_yDiv[0], z);
                l2.set(x, d_yDiv[d_yDiv.length-1], z);

                final List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, YPOS, solid);
                if(intersections.isEmpty())
                    continue;

                if((intersections.size() % 2) != 0)
                {
                    System.err.println("Intersection count not even on y Ray/Solid intersection: " + x + ", " + z + "; " + intersections.size());
                    continue;
                }

                for(int m = 0; m < intersections.size(); m++)
                {
                    final RayFaceIntersection rfIntersection = intersections.get(m);

                    final int ix = getUnclampedBoundIndex(d_yDiv, rfIntersection.d_intersection.y, 1.0);
                    if(ix >= 0 && ix < d_yDiv.length-1) // if inside rast box
                    {
                        final IRasterization<? extends T> rast = faceRastMap.get(rfIntersection.d_face);
                        setRasterization(rast);
                        addCell(new Point3i(xix, ix, zix));
                    }

                    cellIxes[m] = ix;
                }

                Arrays.sort(cellIxes, 0, intersections.size());
                for(int m = 0; m < intersections.size(); m += 2)
                {
                    int ix1 = cellIxes[m];
                    int ix2 = cellIxes[m+1];
                    if(!((ix1 >= 0 || ix2 >= 0) && (ix1 <= d_yDiv.length-2 || ix2 <= d_yDiv.length-2)))
                        continue;

                    if(ix1 < -1)
                        ix1 = -1;
                    if(ix2 > d_yDiv.length-1)
                        ix2 = d_yDiv.length-1;

                    yFillRanges.add(new FillRange(xix, zix, ix1 + 1, ix2 - 1));
                }
            }

        // Same scan with rays along z through each (x, y) cell centre.
        for(int yix=minix.y; yix<=maxix.y; yix++)
            for(int xix=minix.x; xix<=maxix.x; xix++)
            {
                final double y = (d_yDiv[yix] + d_yDiv[yix+1]) * 0.5;
                final double x = (d_xDiv[xix] + d_xDiv[xix+1]) * 0.5;

                l1.set(x, y, d_zDiv[0]);
                l2.set(x, y, d_zDiv[d_zDiv.length-1]);

                final List<RayFaceIntersection> intersections = getRaySolidIntersections(l1, ZPOS, solid);
                if(intersections.isEmpty())
                    continue;

                if((intersections.size() % 2) != 0)
                {
                    System.err.println("Intersection count not even on z Ray/Solid intersection: " + x + ", " + y + "; " + intersections.size());
                    continue;
                }

                for(int m = 0; m < intersections.size(); m++)
                {
                    final RayFaceIntersection rfIntersection = intersections.get(m);

                    final int ix = getUnclampedBoundIndex(d_zDiv, rfIntersection.d_intersection.z, 1.0);
                    if(ix >= 0 && ix < d_zDiv.length-1) // if inside rast box
                    {
                        final IRasterization<? extends T> rast = faceRastMap.get(rfIntersection.d_face);
                        setRasterization(rast);
                        addCell(new Point3i(xix, yix, ix));
                    }

                    cellIxes[m] = ix;
                }

                Arrays.sort(cellIxes, 0, intersections.size());
                for(int m = 0; m < intersections.size(); m += 2)
                {
                    int ix1 = cellIxes[m];
                    int ix2 = cellIxes[m+1];
                    if(!((ix1 >= 0 || ix2 >= 0) && (ix1 <= d_zDiv.length-2 || ix2 <= d_zDiv.length-2)))
                        continue;

                    if(ix1 < -1)
                        ix1 = -1;
                    if(ix2 > d_zDiv.length-1)
                        ix2 = d_zDiv.length-1;

                    zFillRanges.add(new FillRange(xix, yix, ix1 + 1, ix2 - 1));
                }
            }

        // Fills are applied only after all three axis scans, so they do not change the surface
        // cells that the scans read. The fill uses fillRast, and an existing cell keeps or
        // changes owner according to priority.
        setRasterization(fillRast);
        for(FillRange xrange : xFillRanges)
            for(int xix=xrange.localZBegin; xix<=xrange.localZEnd; xix++)
                addCell(new Point3i(xix, xrange.localx, xrange.localy));

        for(FillRange yrange : yFillRanges)
            for(int yix=yrange.localZBegin; yix<=yrange.localZEnd; yix++)
                addCell(new Point3i(yrange.localx, yix, yrange.localy));

        for(FillRange zrange : zFillRanges)
            for(int zix=zrange.localZBegin; zix<=zrange.localZEnd; zix++)
                addCell(new Point3i(zrange.localx, zrange.localy, zix));

        final long timeEnd = System.nanoTime();
        // Elapsed time in seconds.
        System.out.println((timeEnd-timeBegin)/1000000000.0);
    }

    /**
     * Clips against the current grid box.
     */
    private Point3d[] clipConvexPoly(Point3d... poly)
    {
        return clipPolyToVolume(d_rastVolume, poly);
    }

    /**
     * Clips against each face plane in turn; once a step leaves no points, the later steps also
     * return none.
     */
    private static Point3d[] clipPolyToVolume(ConvexVolume volume, Point3d... poly)
    {
        Point3d[] result = poly;
        for(ConvexPolygon clipPoly : volume.d_polys)
            result = clipPolyToPoly(clipPoly, result);

        return result;
    }

    /**
     * Keeps points on the non-negative side of the plane. For each edge p1 to p2 it adds p1 if
     * kept and, when exactly one end is kept, the point where the edge crosses the plane. A
     * triangle with one vertex outside becomes a quadrilateral.
     */
    private static Point3d[] clipPolyToPoly(ConvexPolygon clipPoly, Point3d... poly)
    {
        // Sutherland-Hodgman polygon clipping against the plane of clipPoly

        final List<Point3d> result = new LinkedList<Point3d>();
        for(int m = 0; m < poly.length; m++)
        {
            final Point3d p1 = poly[m];
            final Point3d p2 = poly[(m+1) % poly.length];

            final boolean p1Pos = Util.distance(p1, clipPoly.d_plane) >= 0.0;
            final boolean p2Pos = Util.distance(p2, clipPoly.d_plane) >= 0.0;

            if(p1Pos)
                result.add(p1);

            // Both ends on the same side means the edge does not cross the plane, so there is no
            // crossing point to add.
            if(p1Pos && p2Pos || !p1Pos && !p2Pos)
                continue;

            final Point3d intersection = new Point3d();
            Intersections.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane);
            result.add(intersection);
        }

        return result.toArray(new Point3d[result.size()]);
    }

    /**
     * Compares points with equals instead of a tolerance; otherwise it matches the tolerance
     * version below and builds its result array from type.
     */
    private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T... points)
    {
        if(points.length <= 1)
            return points;

        final List<T> uniquePoints = new ArrayList<T>(points.length);
        for(int m = 0; m < points.length; m++)
        {
            final T currPoint = points[m];
            final T nextPoint = points[(m+1) % points.length];

            if(!currPoint.equals(nextPoint))
                uniquePoints.add(currPoint);
        }

        if(uniquePoints.size() != points.length)
        {
            @SuppressWarnings("unchecked")
            final T[] arr = (T[])Array.newInstance(type, uniquePoints.size());
            return uniquePoints.toArray(arr);
        }

        return points;
    }

    /**
     * Compares each point with its cyclic successor and keeps it only when they differ by more
     * than tol, so each run of equal points keeps its last member. [A, A, B] gives [A, B], and [A,
     * A] or [A, A, A] gives an empty array. Input that loses nothing is returned as the same
     * array.
     */
    private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d... points)
    {
        if(points.length <= 1)
            return points;

        final List<Point3d> uniquePoints = new ArrayList<Point3d>(points.length);
        for(int m = 0; m < points.length; m++)
        {
            final Point3d currPoint = points[m];
            final Point3d nextPoint = points[(m+1) % points.length];

            if(!currPoint.epsilonEquals(nextPoint, tol))
                uniquePoints.add(currPoint);
        }

        if(uniquePoints.size() != points.length)
            return uniquePoints.toArray(new Point3d[uniquePoints.size()]);

        return points;
    }

    /**
     * Clamped per axis, so points on or beyond the outer faces map to the nearest edge cell.
     */
    private Point3i getIndex(Point3d p)
    {
        return new Point3i(getClampedBoundIndex(d_xDiv, p.x), getClampedBoundIndex(d_yDiv, p.y), getClampedBoundIndex(d_zDiv, p.z));
    }

    private static boolean doubleEq(double d1, double d2, double tol)
    {
        return Math.abs(d1-d2) <= tol;
    }

    private static boolean doubleEq(Double d1, Double d2, double tol)
    {
        return Math.abs(d1-d2) <= tol;
    }

    /**
     * Orders doubles but treats values within EPSILON as equal, so a coordinate that differs from
     * a boundary only by rounding is found as an exact hit.
     */
    static final theUtil.DoubleComparator d_comp = new theUtil.DoubleComparator()
    {
        @Override
        public int compare(double o1, double o2)
        {
            if(doubleEq(o1, o2, EPSILON))
                return 0;
            else
                return (o1 < o2) ? -1 : 1;
        }

    };

    /**
     * Returns the index of the cell containing value, unclamped to the division range.
     * @param boundaryRoundHint if negative, a value lying on a boundary maps to the preceding cell
     */
    private static int getUnclampedBoundIndex(double[] divisions, double value, double boundaryRoundHint)
    {
        // A negative result is decoded as -(insertion point)-1, and one is subtracted to get the
        // cell to the left of the insertion point. With divisions {0, 1, 2, 3}, 1.5 gives cell 1,
        // -0.5 gives -1 and 3.5 gives 3, one past the last cell.
        int ix = theUtil.binarySearch(divisions, value, d_comp);
        if(ix < 0)
        {
            ix = -(ix+1);
            ix--;
        }
        else
        {
            // On an exact hit at index i the value starts cell i; a negative hint selects cell i-1
            // instead. With hint 1.0, the value 3 in {0, 1, 2, 3} gives 3, outside the grid.
            if(boundaryRoundHint < 0)
                ix--;
        }

        return ix;
    }

    /**
     * Forces the result into 0..length-2, the valid cell range; with {0, 1, 2, 3}, both 3 and 7
     * give cell 2.
     */
    private static int getClampedBoundIndex(double[] divisions, double value)
    {
        int ix = getUnclampedBoundIndex(divisions, value, 1.0);

        if(ix < 0)
            ix = 0;
        else if(ix > divisions.length-2)
            ix = divisions.length-2;

        return ix;
    }

    /**
     * Decides 3D march steps from the segment's projections onto the XY, XZ and YZ planes; an axis
     * steps only when both planes containing it agree.
     */
    private static class MarchTester3D
    {
        private final MarchTester2D d_marchTesterXY;
        private final MarchTester2D d_marchTesterXZ;
        private final MarchTester2D d_marchTesterYZ;

        public MarchTester3D(Point3d pa, Point3d pb, double[] xDiv, double[] yDiv, double[] zDiv)
        {
            final Line2d linexy = new Line2d(pa.x, pa.y, pb.x, pb.y);
            final Line2d linexz = new Line2d(pa.x, pa.z, pb.x, pb.z);
            final Line2d lineyz = new Line2d(pa.y, pa.z, pb.y, pb.z);

            d_marchTesterXY = new MarchTester2D(linexy, xDiv, yDiv);
            d_marchTesterXZ = new MarchTester2D(linexz, xDiv, zDiv);
            d_marchTesterYZ = new MarchTester2D(lineyz, yDiv, zDiv);
        }

        /**
         * Each 2D tester sets its own march flags; the 3D answers are read afterwards through
         * marchX, marchY and marchZ.
         */
        public void test(
            boolean testx, boolean testy, boolean testz,
            int xix, int yix, int zix, int nextx, int nexty, int nextz
        )
        {
            d_marchTesterXY.test(testx, testy, xix, yix, nextx, nexty);
            d_marchTesterXZ.test(testx, testz, xix, zix, nextx, nextz);
            d_marchTesterYZ.test(testy, testz, yix, zix, nexty, nextz);
        }

        public boolean marchX()
        {
            return d_marchTesterXY.march1 && d_marchTesterXZ.march1;
        }

        public boolean marchY()
        {
            return d_marchTesterXY.march2 && d_marchTesterYZ.march1;
        }

        public boolean marchZ()
        {
            return d_marchTesterXZ.march2 && d_marchTesterYZ.march2;
        }
    }

    /**
     * Chooses the next step on a 2D grid by comparing distances from the projected line to
     * candidate cell centres. march1 and march2 hold the result of the last test call.
     */
    private static class MarchTester2D
    {
        public boolean march1;
        public boolean march2;

        private final Line2d d_line;
        private final double[] d_div1;
        private final double[] d_div2;

        public MarchTester2D(Line2d line, double[] div1, double[] div2)
        {
            d_div1 = div1;
            d_div2 = div2;
            d_line = line;
        }

        /**
         * An axis that may not move never marches. When both may move, it starts with a step on
         * axis 1, adds a step on axis 2 if the diagonal cell is closer to the line, and then drops
         * axis 1 if the cell reached by axis 2 alone is closer still.
         */
        public void test(boolean test1, boolean test2, int curr1, int curr2, int next1, int next2)
        {
            if(!test1 && !test2)
            {
                march1 = false;
                march2 = false;
                return;
            }

            if(!test1)
            {
                march1 = false;
                march2 = true;
                return;
            }

            if(!test2)
            {
                march1 = true;
                march2 = false;
                return;
            }

            // Optimistically march along axis 1 only, then check whether axis 2 should march too
            march1 = true;
            march2 = false;

            // cellCenter1 is the cell after stepping axis 1 only, cellCenter2 the diagonal cell
            // after stepping both.
            final Point2d cellCenter1 = getCellCenter(next1, curr2);
            final Point2d cellCenter2 = getCellCenter(next1, next2);

            final double dist1 = d_line.distToPoint(cellCenter1);
            final double dist2 = d_line.distToPoint(cellCenter2);
            if(doubleEq(dist1, dist2, EPSILON)) // tie: decide by marching direction
            {
                // On a tie the diagonal is taken unless axis 2 is moving toward lower indices.
                if(curr2 > next2)
                    return;
            }
            else if(dist1 < dist2)
                return;

            march2 = true;

            // check whether marching along axis 2 alone is closer to the line
            final Point2d cellCenter3 = getCellCenter(curr1, next2);
            final double dist3 = d_line.distToPoint(cellCenter3);
            if(doubleEq(dist2, dist3, EPSILON)) // tie: decide by marching direction
            {
                // On a tie the diagonal is kept when axis 1 is moving toward higher indices.
                if(next1 > curr1)
                    return;
            }
            else if(dist2 < dist3)
                return;

            march1 = false;
        }

        /**
         * Centre of cell (ix1, ix2); both indices must be at most length-2 of their division
         * arrays.
         */
        private Point2d getCellCenter(int ix1, int ix2)
        {
            return new Point2d(
                (d_div1[ix1] + d_div1[ix1+1]) * 0.5,
                (d_div2[ix2] + d_div2[ix2+1]) * 0.5
            );
        }
    }

    /**
     * Line through two points stored as nx*x + ny*y + d = 0 with a unit normal, so the equation's
     * value at a point is its signed distance from the line.
     */
    private static class Line2d
    {
        public final Vector3d d_eq;

        public Line2d(double x1, double y1, double x2, double y2)
        {
            final Vector2d dir = new Vector2d(x2-x1, y2-y1);
            dir.normalize();

            // Rotating the unit direction (dx, dy) to (dy, -dx) gives a unit normal; for example
            // direction (1, 0) gives normal (0, -1).
            final double nx = dir.y; // Set perpendicular to direction
            final double ny = -dir.x;
            final double d = -(nx * x1 + ny * y1); // Plug back in for d

            d_eq = new Vector3d(nx, ny, d);
        }

        /**
         * Perpendicular distance to the infinite line, not to the segment.
         */
        public double distToPoint(Point2d p)
        {
            return Math.abs(p.x * d_eq.x + p.y * d_eq.y + d_eq.z);
        }
    }

    /**
     * Convex region given by bounding polygons whose planes are used one after another for
     * clipping.
     */
    private static class ConvexVolume
    {
        public final ConvexPolygon[] d_polys;

        public ConvexVolume(ConvexPolygon[] polys)
        {
            d_polys = polys;
        }
    }

    /**
     * One ray hit: the point where the ray meets the solid and the face whose rasterization owns
     * the hit cell.
     */
    private static class RayFaceIntersection
    {
        public Point3d d_intersection;
        public Solid3D.Face d_face;
    }

    /**
     * Intersects an infinite line through p with direction dir with the solid. Hits on vertices
     * are checked first, then hits on edges whose two faces were not touched at a vertex, then
     * face interiors of faces not yet touched. Tests at a shared vertex or edge therefore report
     * one crossing there instead of one per adjacent face.
     */
    private static List<RayFaceIntersection> getRaySolidIntersections(Point3d p, Vector3d dir, Solid3D solid)
    {
        final Set<Solid3D.Face> edgeFacesToTest = Sets.fromArrayHS(solid.getFaces());
        final List<RayFaceIntersection> intersections = new ArrayList<RayFaceIntersection>(solid.getFaces().length);

        final Solid3D.Vertex[] verts = solid.getVerts();
        for(int m = 0; m < verts.length; m++)
        {
            final Solid3D.Vertex vert = verts[m];
            // The hit cell is credited to the first face that the vertex's face collection yields.
            if(Intersections.linePointIntersect(p, dir, vert.getLocation(), EPSILON))
            {
                final RayFaceIntersection faceIntersection = new RayFaceIntersection();
                faceIntersection.d_intersection = vert.getLocation();
                faceIntersection.d_face = vert.getFaces().iterator().next();
                intersections.add(faceIntersection);

                // When the faces around the vertex do not all face the same way along the ray, the
                // ray touches the solid there without passing through, and adding the hit twice
                // keeps the hit count's parity unchanged.
                if(!allFacesInSameAlignmentWithRay(dir, vert.getFaces()))
                    intersections.add(faceIntersection);

                for(Solid3D.Face face : vert.getFaces())
                    edgeFacesToTest.remove(face);
            }
        }

        final Set<Solid3D.Face> facesToTest = new HashSet<Solid3D.Face>(edgeFacesToTest);
        final Solid3D.Edge[] edges = solid.getEdges();
        for(int m = 0; m < edges.length; m++)
        {
            final Solid3D.Edge edge = edges[m];
            // An edge is tested only if neither of its faces was already used by a vertex hit.
            if(!edgeFacesToTest.contains(edge.getFace1()) || !edgeFacesToTest.contains(edge.getFace2()))
                continue;

            final Point3d intersection = Intersections.lineLineSegIntersection(
                p, dir, edge.getP1().getLocation(), edge.getP2().getLocation(), edge.getDirection(), EPSILON
            );

            if(intersection != null)
            {
                final RayFaceIntersection faceIntersection = new RayFaceIntersection();
                faceIntersection.d_intersection = (Point3d)intersection.clone();
                faceIntersection.d_face = edge.getFace1();
                intersections.add(faceIntersection);

                // Same parity rule as for vertices, applied to the edge's two faces.
                if(!allFacesInSameAlignmentWithRay(dir, Arrays.asList(edge.getFace1(), edge.getFace2())))
                    intersections.add(faceIntersection);

                facesToTest.remove(edge.getFace1());
                facesToTest.remove(edge.getFace2());
            }
        }

        final Point3d intersection = new Point3d();
        // Interior hits on any face not already used by a vertex or edge hit; each face gives at
        // most one hit.
        for(Solid3D.Face face : facesToTest)
        {
            if(Intersections.linePolyIntersection(intersection, p, dir, face.getPlaneEquation(), face.getPoints()))
            {
                final RayFaceIntersection faceIntersection = new RayFaceIntersection();
                faceIntersection.d_intersection = (Point3d)intersection.clone();
                faceIntersection.d_face = face;
                intersections.add(faceIntersection);
            }
        }

        return intersections;
    }

    /**
     * True when every face normal not perpendicular to dir points the same way along it, or when
     * all are perpendicular. For example normals with dot products 0.5, 0 and 0.8 give true, while
     * 0.5 and -0.3 give false.
     */
    private static boolean allFacesInSameAlignmentWithRay(Vector3d dir, Collection<Solid3D.Face> faces)
    {
        int numPos = 0;
        int numNeg = 0;

        for(Solid3D.Face face : faces)
        {
            final double dot = dir.dot(face.getNormal());
            // Faces parallel to the ray do not count toward either side.
            if(doubleEq(dot, 0.0, EPSILON))
                continue;

            if(dot < 0.0)
            {
                if(numPos > 0)
                    return false;
                numNeg++;
            }
            else
            {
                if(numNeg > 0)
                    return false;
                numPos++;
            }
        }

        return true;
    }

    /**
     * Shared map from cell index to its ownership record; every add and removal also updates the
     * affected rasterizations' own cell and potential-cell lists.
     */
    private class CellList
    {
        private final Map<Point3i, Cell<T>> d_cells;

        public CellList(int sizeHint)
        {
            d_cells = new HashMap<Point3i, Cell<T>>(sizeHint);
        }

        /**
         * Merged mode asks Raster3DMerger for blocks that span inclusive cell index ranges, so
         * each fragment runs from division x1 to division x2+1 and likewise on y and z. Unmerged
         * mode emits one fragment per cell listed by each rasterization.
         */
        @SuppressWarnings("unchecked")
        public T[] getFrags(Collection<? extends IRasterization<? extends T>> rasts, boolean mergeCells)
        {
            if(mergeCells)
            {
                final Map<Raster3DMerger.MergedCell, IRasterization<? extends T>> mergedCells = Raster3DMerger.mergeCells(rasts);
                final T[] frags = (T[])Array.newInstance(d_fragType, mergedCells.size());
                int index = 0;

                for(Map.Entry<Raster3DMerger.MergedCell, IRasterization<? extends T>> entry : mergedCells.entrySet())
                {
                    final Raster3DMerger.MergedCell cell = entry.getKey();
                    frags[index++] = entry.getValue().getFragGenerator().generateFrag(
                        d_xDiv[cell.x1], d_yDiv[cell.y1], d_zDiv[cell.z1], d_xDiv[cell.x2+1], d_yDiv[cell.y2+1], d_zDiv[cell.z2+1]
                    );
                }

                return frags;
            }
            else
            {
                // The array is sized to the total number of cells in the rasterizations' lists.
                int numFrags = 0;
                for(IRasterization<? extends T> rast : rasts)
                    numFrags += rast.getCells().size();

                final T[] frags = (T[])Array.newInstance(d_fragType, numFrags);
                int index = 0;

                for(IRasterization<? extends T> rast : rasts)
                    for(Point3i cell : rast.getCells())
                        frags[index++] = rast.getFragGenerator().generateFrag(
                            d_xDiv[cell.x], d_yDiv[cell.y], d_zDiv[cell.z], d_xDiv[cell.x+1], d_yDiv[cell.y+1], d_zDiv[cell.z+1]
                        );

                return frags;
            }
        }

        /**
         * Collects the distinct owners of the cells in the map; rasterizations that own no cell
         * contribute no fragments.
         */
        public T[] getFrags(boolean mergeCells)
        {
            final Set<IRasterization<? extends T>> rasts = new HashSet<IRasterization<? extends T>>();
            for(Map.Entry<Point3i, Cell<T>> entry : d_cells.entrySet())
                rasts.add(entry.getValue().getCurrentRast());

            return getFrags(rasts, mergeCells);
        }

        /**
         * A new cell is owned outright by rast; for an existing cell, Cell.addRast applies the
         * priority rule.
         */
        public void addCell(Point3i cellIx, IRasterization<? extends T> rast)
        {
            Cell<T> cell = d_cells.get(cellIx);
            if(cell == null)
            {
                cell = new Cell<T>(cellIx, rast);
                d_cells.put(cellIx, cell);
            }
            else
                cell.addRast(cellIx, rast);
        }

        public void removeCells(IRasterization<? extends T> rast)
        {
            // Cells that rast still lists but no longer owns in the map (after clear or
            // setDivisions) are skipped. When the owner is removed, ownership passes to the next
            // potential rasterization, or the cell is deleted if there is none.
            for(Point3i cellIx : rast.getCells())
            {
                final Cell<T> cell = d_cells.get(cellIx);
                if(cell == null || cell.getCurrentRast() != rast)
                    continue;
                // Promotes the highest-priority waiting rasterization, or reports the cell empty
                // so it is removed from the map; rast's own lists are emptied by the clear call at
                // the end.
                final boolean cellEmpty = cell.removeCurrentRast(cellIx);
                if(cellEmpty)
                    d_cells.remove(cellIx);
            }

            // rast is also dropped from cells where it only waited, so it can never be promoted
            // later.
            for(Point3i cellIx : rast.getPotentialCells())
            {
                final Cell<T> cell = d_cells.get(cellIx);
                if(cell != null)
                    cell.removePotentialRast(rast);
            }

            rast.clear();
        }

        public void clear()
        {
            d_cells.clear();
        }
    }

    /**
     * Ownership of one cell: exactly one current rasterization plus any number of waiting ones,
     * each also listing this cell as owned or potential.
     */
    private static class Cell<T2>
    {
        private IRasterization<? extends T2> d_currentRast;
        private Set<IRasterization<? extends T2>> d_potentialRasts;

        /**
         * The new cell is registered in rast's owned list at once, so the two stay in step.
         */
        public Cell(Point3i cellIx, IRasterization<? extends T2> rast)
        {
            d_potentialRasts = new HashSet<IRasterization<? extends T2>>();

            d_currentRast = rast;
            d_currentRast.addCell(cellIx);
        }

        public IRasterization<? extends T2> getCurrentRast()
        {
            return d_currentRast;
        }

        /**
         * A lower priority number wins, and a tie keeps the current owner. With a current owner of
         * priority 2, a newcomer of priority 1 takes the cell and the old owner waits; a newcomer
         * of priority 2 or 3 waits. A rasterization already listed here is ignored.
         */
        public void addRast(Point3i cellIx, IRasterization<? extends T2> rast)
        {
            if(d_currentRast == rast || d_potentialRasts.contains(rast))
                return;

            final int newPriority = rast.getFragGenerator().getCellPriority();
            final int currPriority = d_currentRast.getFragGenerator().getCellPriority();

            if(newPriority >= currPriority)
            {
                rast.addPotentialCell(cellIx);
                d_potentialRasts.add(rast);
            }
            else
            {
                d_currentRast.removeCell(cellIx);
                d_currentRast.addPotentialCell(cellIx);
                d_potentialRasts.add(d_currentRast);

                rast.addCell(cellIx);
                d_currentRast = rast;
            }
        }

        /**
         * Removes current rast, promotes to new current rast if there is a next in line
         * @param cellIx
         * @return True if removed and no more potential rasts and is now empty cell; false otherwise
         */
        public boolean removeCurrentRast(Point3i cellIx)
        {
            // With no waiting rasterization nothing is promoted and the caller deletes the cell.
            if(d_potentialRasts.isEmpty())
                return true;

            final IRasterization<? extends T2> nextInLine = getHighestPriorityRast();
            assert nextInLine != null;

            // The promoted rasterization moves the cell from its potential list to its owned list,
            // so its lists match this record.
            nextInLine.removePotentialCell(cellIx);
            nextInLine.addCell(cellIx);

            d_potentialRasts.remove(nextInLine);
            d_currentRast = nextInLine;

            return false;
        }

        public void removePotentialRast(IRasterization<? extends T2> rast)
        {
            assert rast != d_currentRast && d_currentRast != null;
            d_potentialRasts.remove(rast);
        }

        /**
         * Returns the waiting rasterization with the smallest priority number; one with priority 0
         * is returned at once without checking the rest.
         */
        private IRasterization<? extends T2> getHighestPriorityRast()
        {
            assert d_potentialRasts.size() > 0;

            IRasterization<? extends T2> highest = null;
            int highestPriority = Integer.MAX_VALUE;

            for(IRasterization<? extends T2> rast : d_potentialRasts)
            {
                final int priority = rast.getFragGenerator().getCellPriority();

                if(priority == 0)
                    return rast;
                if(priority < highestPriority)
                {
                    highestPriority = priority;
                    highest = rast;
                }
            }

            return highest;
        }
    }
}
