package eltabex.domain.geom.plane;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/**
 * Models a plane using the equation below:
 *      x*X + y*Y + z*Z + w = 0
 */
public class EuclideanPlane implements IPlane, Serializable
{
    private static final long serialVersionUID = 1L;

    public final double x;
    public final double y;
    public final double z;
    public final double w;
    
    public EuclideanPlane(double x, double y, double z, double w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    @Override
    public boolean equals(Object obj)
    {
       if (obj == this) return true;
       /* strictly immutable since final (assuming that doubles 
        * don't behave strangely e.g. -0.0 and +0.0) */
       if (!(obj instanceof EuclideanPlane)) return false;
       EuclideanPlane p = (EuclideanPlane) obj;
       // Equality is exact per coefficient, so scaled copies of the same plane, such as (1,0,0,-1)
       // and (2,0,0,-2), are not equal.
       return (p.x == this.x && p.y == this.y && p.z == this.z && p.w == this.w);
    }
    
    @Override
    public int hashCode()
    {
        return 0x0398fad23 ^ (theUtil.hashCode(this.x) + theUtil.hashCode(this.y) + theUtil.hashCode(this.z) + theUtil.hashCode(this.w));
    }

    @Override
    public Plane3d get()
    {
        Plane3d result = new Plane3d(this.x, this.y, this.z, this.w);
        // The coefficients may be of any scale; the returned plane is normalized, e.g. (0, 0, 2,
        // -4) describes the same plane as (0, 0, 1, -2).
        return result.normalize();
    }

    private static String format(double val, Unit lu)
    {
        return Global.format(UnitDouble.convert(val, Geometry.LU, lu), lu);
    }
    
    @Override
    public String toString(Unit lu)
    {
        // x, y and z are printed raw because they only give the direction; w alone carries length
        // and is converted from model units to lu.
        return String.format("%s, %s, %s, %s", Global.format(this.x), Global.format(this.y), Global.format(this.z), format(this.w, lu));
    }
}
