package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/**
 * The Voronoi cells of a triangulation: the cell corner points and, per cell, the indices of its
 * corners in order.
 */
public class VoronoiInfo {
    /** The cell corners. */
    public Point2d[] points;

    /** Per cell, indices into points. */
    public int[][] polys;
}
