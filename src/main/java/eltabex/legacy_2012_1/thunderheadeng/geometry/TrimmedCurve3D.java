/*
 * Restricts a base curve to the base parameters d_t1..d_t2 and maps them onto a local range of
 * 0..1. baseT and localT are the two linear maps that every query passes through. When d_t1 >
 * d_t2, the local direction runs backwards along the base curve. Length scales the base length by
 * the span, and the 2D results come from the base curve's own 2D form followed by subsegment.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * TrimmedCurve3D can be used to trim another curve to 2 different parameter values in the base
 * curve. It is also possible to specify a reverse segment which evaluates the base curve in
 * descending order.
 */
public class TrimmedCurve3D implements IParametric3D, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * t1 and t2 may come in either order. For example, t1=0.2 and t2=0.6 map local 0.5 to base
     * 0.4.
     */
    public TrimmedCurve3D(IParametric3D base, double t1, double t2)
    {
        d_baseCurve = base;
        d_t1 = t1;
        d_t2 = t2;
    }

    @Override
    public boolean isLinear()
    {
        return d_baseCurve.isLinear();
    }

    public IParametric3D getBaseCurve()
    {
        return d_baseCurve;
    }

    private double baseT(double localT)
    {
        return localT * (d_t2 - d_t1) + d_t1;
    }

    private double localT(double baseT)
    {
        // This is the inverse of baseT. With t1=0.2 and t2=0.6, base 0.5 maps to local
        // (0.5-0.2)/0.4 = 0.75.
        return (baseT - d_t1) / (d_t2 - d_t1);
    }

    public Point3d get(double t)
    {
        return d_baseCurve.get(baseT(t));
    }

    public double getClosestT(Point3d point)
    {
        // If the base returns NaN, as Spline3D.Cubic does, the NaN passes through clampT unchanged
        // because both of its comparisons are false.
        double baseT = d_baseCurve.getClosestT(point);
        double localT = localT(baseT);
        return Util.clampT(localT, 0, 1);
    }

    public double[] getIsects(Plane3d plane, double tol)
    {
        // Base hits outside the trimmed span map outside [0,1] and are dropped. tol is applied in
        // local units, so its reach in base units scales with the span.
        double[] baseIsects = d_baseCurve.getIsects(plane, tol);
        double[] localIsects = new double[baseIsects.length];
        int ix = 0;

        for (int i = 0; i < baseIsects.length; ++i) {
            double localIsect = localT(baseIsects[i]);
            localIsect = Util.clampTIfValid(localIsect, 0.0, 1.0, tol);
            if (!Double.isNaN(localIsect))
                localIsects[ix++] = localIsect;
        }
        // Shrinks the array to the number of hits that were kept.
        if (localIsects.length != ix) {
            double[] isects = new double[ix];
            for (int i = 0; i < isects.length; ++i)
                isects[i] = localIsects[i];
            localIsects = isects;
        }
        return localIsects;
    }

    public double length()
    {
        double baseLength = d_baseCurve.length();
        // This is exact only when the base parameter is proportional to arc length. abs keeps the
        // length positive for reversed segments.
        return baseLength * Math.abs(d_t2 - d_t1);
    }

    public Vector3d getTangent(double t)
    {
        Vector3d tangent = d_baseCurve.getTangent(baseT(t));
        // The tangent is negated because local t runs against base t when d_t2 < d_t1.
        if (d_t2 < d_t1)
            tangent.negate();

        return tangent;
    }

    public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform)
    {
        return this.d_baseCurve.projectToPlane(plane, wlXform).subsegment(d_t1, d_t2);
    }

    public IParametric3D transform(Matrix4d xform)
    {
        return new TrimmedCurve3D(d_baseCurve.transform(xform), d_t1, d_t2);
    }

    public IParametric2D transform2D(Matrix4d xform)
    {
        return d_baseCurve.transform2D(xform).subsegment(d_t1, d_t2);
    }

    public IParametric3D reverse()
    {
        // Swapping the ends reverses the direction over the same base curve and span.
        return new TrimmedCurve3D(d_baseCurve, d_t2, d_t1);
    }

    public String toString()
    {
        return "TrimmedCurve: " + get(0) + " -> " + get(1);
    }

    private final IParametric3D d_baseCurve;
    private final double d_t1, d_t2;
}
