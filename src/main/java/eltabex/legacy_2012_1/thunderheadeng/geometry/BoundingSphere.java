package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

public class
    BoundingSphere
implements
    ITest<AABox>
{
    /**
     * Final and changed in place by set() and scaleEq(), so any reference to it sees those
     * changes.
     */
    public final Point3d    center = new Point3d();
    /** radius < 0.0 is a marker that the sphere is invalid */
    public double           radius = -1.0;

    public
        BoundingSphere()
    {
    }

    public
    BoundingSphere(Point3d center, double radius)
    {
        set(center, radius);
    }

    public
    BoundingSphere(BoundingSphere s)
    {
        set(s);
    }

    public
    BoundingSphere(AABox bb)
    {
        set(bb);
    }

    public
    BoundingSphere reset()
    {
        radius = -1;
        return this;
    }

    public
        void set(Point3d center, double radius)
    {
        this.center.set(center);
        this.radius = radius;
    }

    public
    void set(AABox bb)
    {
        // Adds onto the current center, so it is only the midpoint if center starts at the origin.
        center.add(bb.getMin(), bb.getMax());
        center.scale(0.5); // Midpoint
        // Distance from centre to the max corner, i.e. half the box diagonal.
        radius = center.distance(bb.getMax());
    }

    public
    void set(BoundingSphere bs)
    {
        center.set(bs.center);
        radius = bs.radius;
    }

    public
        boolean isValid()
    {
        return radius >= 0.0;
    }

    /** Grows the sphere to enclose p */
    public
    BoundingSphere addEq(Point3d p)
    {
        if ( !isValid() )
        {
            // Start sphere
            center.set(p);
            radius = 0.0;
            return this;
        }

        // A point already within the radius leaves the sphere unchanged.
        double radiusSq = radius * radius;
        Vector3d vec = new Vector3d();

        vec.sub(p, center);
        double veclenSq = vec.lengthSquared();
        if ( veclenSq <= radiusSq )
        {
            return this;
        }

        double veclen = Math.sqrt(veclenSq);

        // New diameter spans from the far side of the old sphere to p, e.g. radius 1 and p at
        // distance 3 give radius 2.
        radius = 0.5 * (radius + veclen);

        // New center lies one radius back from p toward the old center
        double scale = -radius / veclen;
        vec.scale( scale );

        center.add(p, vec);

        return this;
    }

    /** Grows the sphere to enclose bs */
    public
    BoundingSphere addEq(BoundingSphere bs)
    {
        // Ignore the invalid
        if ( !bs.isValid() )
        {
            return this;
        }

        // When both are invalid, this stays invalid because bs was ignored above.
        if ( !isValid() )
        {
            // Just copy target - simple
            set( bs );
            return this;
        }

        Vector3d vec = new Vector3d();
        vec.sub(bs.center, this.center);
        double veclen = vec.length();

        // Concentric spheres: no direction to extend along
        if ( veclen == 0.0 )
        {
            // Comparing radii alone is enough when both spheres share a centre.
            radius = Math.max(radius, bs.radius);
            return this;
        }

        // bs already encloses this sphere
        if ( veclen + radius <= bs.radius )
        {
            set( bs );
            return this;
        }

        // Extend the offset to the far edge of bs
        double scale = 1.0 + (bs.radius / veclen);
        vec.scale(scale);

        // Far point of bs as seen from this center
        Point3d p = new Point3d();
        p.add(this.center, vec);

        return addEq(p);
    }

    public
    BoundingSphere scaleEq(double scale)
    {
        // Scales about the origin, so the centre moves too unless it sits at the origin.
        center.scale(scale);
        radius *= scale;
        return this;
    }

    /**
     * @deprecated Use {@link #test(AABox)}.  Supported for legacy methods.
     */
    @Deprecated
    public int contains(AABox bb)
    {
        // The radius is passed squared, as the distance checks compare squared lengths.
        return Inter3D.sphereContainsAABB(
            center, radius * radius,
            bb.getMin(), bb.getMax());
    }


    @Override
    public Containment test(AABox bb)
    {
        return Inter3D.testSphereAABB(
            center, radius * radius,
            bb.getMin(), bb.getMax());
    }
}
