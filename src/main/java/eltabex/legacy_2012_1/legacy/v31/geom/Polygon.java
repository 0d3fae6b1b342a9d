/*
 * A serializable legacy polygon kept as a bare array of 3D points. Its only behaviour is adding
 * those points to a given bounding box.
 */
package eltabex.legacy_2012_1.legacy.v31.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;

/**
 * Class representing a polygon.
 */
public class Polygon implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected Point3d[] d_points;

    /**
     * The caller supplies the box; Vent passes a fresh AABox to get the quad's bounds alone.
     */
    public void getBoundingBox(AABox aabb)
    {
        aabb.add(d_points);
    }
}

// kate: indent-width 4;
