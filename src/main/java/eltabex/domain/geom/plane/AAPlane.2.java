package eltabex.domain.geom.plane;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * The IPlane that is used for axis aligned planes (slices)
 *
 */
public class AAPlane implements IPlane, Serializable
{
    private static final long serialVersionUID = 1L;
    
    public enum Axis 
    {
        X, Y, Z
    }

    
    /**
     * The axis normal to the AAPlane
     * That is for Axis.X the AAPlane is a YZ plane.
     */
    public final Axis axis;

    /**
     * The position of the AAPlane along its axis
     * Measured in model length units
     * */
    public final double val;
    /**
     * Set the direction that the normal faces
     * true is in the positive direction
     * false is in the negative direction
     */
    public final boolean pnormal;

    
    public AAPlane(Axis axis, double val, boolean pnormal)
    {
        this.axis = axis;
        this.val = val;
        this.pnormal = pnormal;
    }
    
    
    @Override
    public boolean equals(Object obj)
    {
       if (obj == this) return true;
       /* strictly immutable since final (assuming that doubles 
        * don't behave strangely e.g. -0.0 and +0.0) */
       if (!(obj instanceof AAPlane)) return false;
       AAPlane p = (AAPlane) obj;
       // Doubles are compared with ==, so -0.0 equals +0.0 here, while Objects.hash in hashCode
       // boxes them and gives them different hashes.
       return (p.axis == this.axis && p.pnormal == this.pnormal && p.val == this.val);
    }
    
    @Override
    public int hashCode()
    {
        // The hash uses the same three fields that equals compares, so equal planes hash alike.
        return 0x23498fa ^ Objects.hash(this.axis, this.val, this.pnormal);
    }


    @Override
    public Plane3d get()
    {
        // The sign of the normal picks the facing side; v = -n*val puts the plane at axis=val,
        // e.g. pnormal=false, val=2 gives -x + 2 = 0, so x = 2.
        double n = this.pnormal ? +1d : -1d;
        double v = -n * this.val;
        switch (this.axis)
        {
        case X:
            return new Plane3d(n, 0, 0, v);
            
        case Y:
            return new Plane3d(0, n, 0, v);
        case Z:
        // Any axis not matched above falls through to a Z-normal plane.
        default:
            return new Plane3d(0, 0, n, v);
        }
    }


    @Override
    public String toString(Unit lu)
    {
        char c = this.pnormal ? '+' : '-';
        String normal = String.format("%c%s", c, this.axis);
        // Only val is converted from model length units to lu; the normal is a direction and has
        // no unit.
        return String.format(Intl.intl("%s=%s, normal=%s"), this.axis.toString(),
                Global.format(UnitDouble.convert(this.val, Geometry.LU, lu), lu), normal);
    }
}
