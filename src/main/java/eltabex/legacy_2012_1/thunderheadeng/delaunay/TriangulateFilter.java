package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/**
 * Decides which regions of a triangulation are dropped.
 */
public interface TriangulateFilter {
    /**
     * @param level the nesting level of the region (1 for the first region inside a boundary)
     * @param p a point of the region
     * @return true to filter the region out (its triangles get color 0)
     */
    public boolean filter(int level, Point2d p);
}
