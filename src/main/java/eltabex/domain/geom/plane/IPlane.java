package eltabex.domain.geom.plane;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;

/**
 * Models a plane.
 * 
 * EuclideanPlanes specified by the equation ax + by + cz + d = 0 and 
 * PointNormalPlanes are specified by a start point and a normal.
 */
public interface IPlane
{
    /**
     * Returns the equivalent thunderhead plane
     */
    public Plane3d get();

    /**
     * A unit sensitive toString
     * @param lu the length unit used for display
     */
    public String toString(Unit lu);
}
