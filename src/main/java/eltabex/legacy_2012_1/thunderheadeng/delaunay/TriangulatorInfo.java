package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/**
 * The output of a triangulation: the points used, three point indices per triangle and, on
 * request, the triangles' neighbours and colors (nesting levels).
 */
public class TriangulatorInfo {
    /** The points used by the triangles. */
    public Point2d[] points;

    /** Three indices into points per triangle. */
    public int[] triangles;

    /** For each triangle edge, the index of the triangle across it (-1 for none); may be null. */
    public int[] adjTris;

    /** One color per triangle; may be null. */
    public int[] colors;
}
