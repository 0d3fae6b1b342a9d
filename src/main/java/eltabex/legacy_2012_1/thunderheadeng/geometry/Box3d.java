/*
 * Models a box that may be rotated or moved, kept as eight corners from which six quad faces and
 * their planes are built once in the constructor. Containment and intersection queries against
 * points, axis-aligned boxes, spheres, segments and convex polygons are all answered by checking
 * which side of each face plane things lie on, with a positive plane dot meaning outside. The
 * deprecated int-returning methods wrap the enum-returning tests through the legacy Containment
 * mapping. transform and toConvexHull build new objects, and the getters return the internal
 * arrays themselves.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A pseudo-axis-aligned box.  This is like a AABox that can undergo rotations and translations.
 */
public class Box3d implements ITest<AABox>
{
    /**
     * Corner order is Mmm, MMm, MMM, MmM, mmm, mMm, mMM, mmM, as the AABox constructor passes
     * them; the face table indexes into this order.
     */
    private final Point3d[] d_verts;
    /**
     * Each face row holds the same Point3d objects as d_verts, not copies.
     */
    private final Point3d[][] d_faces;
    /**
     * d_planes[m] is built from d_faces[m], so index m names the same side in both arrays;
     * intersectsLineSeg relies on that pairing.
     */
    private final Plane3d[] d_planes;
    
    public Box3d(Point3d... verts)
    {
        // Exactly eight corners are required; the assert only runs with assertions enabled, and
        // fewer corners would fail with an index error while the faces are built.
        assert verts.length == 8;
        d_verts = verts;
        
        d_faces = new Point3d[][]
        {
            {verts[0], verts[1], verts[2], verts[3]}, // x axis (Mmm, MMm, MMM, MmM)
            {verts[6], verts[5], verts[4], verts[7]}, // x axis (mMM, mMm, mmm, mmM)
            {verts[4], verts[0], verts[3], verts[7]}, // y axis (mmm, Mmm, MmM, mmM)
            {verts[1], verts[5], verts[6], verts[2]}, // y axis (MMm, mMm, mMM, MMM)
            {verts[2], verts[6], verts[7], verts[3]}, // z axis (MMM, mMM, mmM, MmM)
            {verts[0], verts[4], verts[5], verts[1]}, // z axis (Mmm, mmm, mMm, MMm)
        };
        
        // Must follow d_faces, because each plane is made from its face's corners.
        d_planes = new Plane3d[6];
        for (int m = 0; m < 6; m++)
            d_planes[m] = new Plane3d(d_faces[m]);
    }
    
    public Box3d(AABox bounds)
    {
        this(
            bounds.Mmm(), 
            bounds.MMm(), 
            bounds.MMM(), 
            bounds.MmM(), 
            bounds.mmm(), 
            bounds.mMm(), 
            bounds.mMM(), 
            bounds.mmM());
    }
    
    public Point3d[] getVerts() {return d_verts;}
    public Point3d[][] getFaces() {return d_faces;}
    public Plane3d[] getPlanes() {return d_planes;}
    
    @Deprecated
    public int contains(Point3d... points)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(test(points));
    }
    
    /**
     * Counts how many points pass contains: none gives OUTSIDE, all gives INSIDE, a mix gives
     * INTERSECTS, so three points with two inside give INTERSECTS; an empty argument list counts
     * zero and returns OUTSIDE.
     */
    public Containment test(Point3d... points)
    {
        int totalIn = 0;
        for (Point3d p : points)
            if (contains(p))
                totalIn++;
        if (totalIn == 0)
            return Containment.OUTSIDE;
        else if (totalIn == points.length)
            return Containment.INSIDE;
        else 
            return Containment.INTERSECTS;
    }

    public boolean containsAtLeastPart(Point3d... points)
    {
        return test(points) != Containment.OUTSIDE;
    }
    
    public boolean contains(Point3d p)
    {
        return contains(p, 0d);
    }
    
    /**
     * Rejects the point as soon as theUtil.gt0 judges one plane's dot positive with tolerance tol;
     * passing all six planes means inside.
     */
    public boolean contains(Point3d p, double tol)
    {
        for (int m = 0; m < 6; m++)
        {
            double dot = d_planes[m].dot(p);
            if (theUtil.gt0(dot, tol))
                return false;
        }
        
        return true;
    }
    
    @Deprecated
    public int contains(AABox bb)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(test(bb));
    }
    
    @Override
    public Containment test(AABox bb)
    {
        // A zero-size box is reduced to one point test, so it can only be INSIDE or OUTSIDE.
        if (bb.getMin().equals(bb.getMax()))
            return contains(bb.getMin()) ? Containment.INSIDE : Containment.OUTSIDE;
        
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        int totalIn = 0;
        
        // For each plane, counts corners lying on or beyond it (dot >= 0); ptIn stays 1 only if
        // all eight corners are strictly on the inner side.
        for (int m = 0; m < 6; m++)
        {
            int inCount = 8;
            int ptIn = 1;
            Plane3d plane = d_planes[m];
            if (plane.dot(min.x, min.y, min.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(min.x, min.y, max.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(min.x, max.y, min.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(min.x, max.y, max.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(max.x, min.y, min.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(max.x, min.y, max.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(max.x, max.y, min.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            if (plane.dot(max.x, max.y, max.z) >= 0d)
            {
                ptIn = 0;
                inCount--;
            }
            
            // all corners lie outside this plane, so box is definitely disjoint of the box.
            if (inCount == 0)
                return Containment.OUTSIDE;
            
            // totalIn counts the planes that have the whole box on their inner side.
            totalIn += ptIn;
        }
        
        // All six planes satisfied means every corner is inside; otherwise no single plane
        // separated the box, so the answer is INTERSECTS, which is conservative.
        return totalIn == 6 ? 
                Containment.INSIDE : Containment.INTERSECTS;
    }
    
    public boolean containsAtLeastPart(AABox bb)
    {
        return test(bb) != Containment.OUTSIDE;
    }
    
    @Deprecated
    public int contains(BoundingSphere bs)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(test(bs));
    }
    
    public Containment test(BoundingSphere bs)
    {
        int partialIn = 0;
        for (int m = 0; m < 6; m++)
        {
            Plane3d plane = d_planes[m];
            double dist = plane.dot(bs.center);
            // A center whose dot lies strictly between -radius and radius crosses this plane;
            // otherwise a nonnegative dot puts the sphere wholly beyond it. Example with radius 1:
            // dot 0.5 crosses, dot 2 returns OUTSIDE at once, dot -3 is wholly inside this plane.
            if (dist < bs.radius && dist > -bs.radius)
                partialIn++;
            else if (dist >= 0d)
                return Containment.OUTSIDE;
        }
        
        // INSIDE only when no plane was crossed.
        return partialIn == 0 ? 
                Containment.INSIDE : Containment.INTERSECTS;
    }
    
    public boolean containsAtLeastPart(BoundingSphere bs)
    {
        return test(bs) != Containment.OUTSIDE;
    }
    
    public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol)
    {
        // An endpoint inside within tol is enough; otherwise the segment must pierce one of the
        // six faces, tested with plane m and face m as the polygon.
        if (contains(p1, tol) || contains(p2, tol))
            return true;
        
        for (int m = 0; m < 6; m++)
        {
            Point3d isect = Inter3D.lineSegPolyIntersection(p1, p2, d_planes[m], tol, d_faces[m]);
            if (isect != null)
                return true;
        }
        
        return false;
    }
    
    public boolean intersectsConvexPoly(double tol, Point3d... poly)
    {
        // A polygon corner inside the box is a hit; otherwise each face is tested against the
        // polygon with Inter3D.faceFaceIsect.
        for (Point3d p : poly)
            if (contains(p, tol))
                return true;
        
        for (int m = 0; m < 6; m++)
            if (Inter3D.faceFaceIsect(d_faces[m], poly, tol))
                return true;
        
        return false;
    }
    
    public ConvexHull toConvexHull()
    {
        // Hands the same six plane objects to a ConvexHull, whose constructor adds its own edge
        // lines.
        return new ConvexHull(d_planes);
    }
    
    public Box3d transform(Matrix4d mat)
    {
        Point3d[] newVerts = new Point3d[d_verts.length];
        for (int m = 0; m < d_verts.length; m++)
            newVerts[m] = Util3D.xform(mat, d_verts[m]);
        // Faces and planes are rebuilt from the transformed corners by the constructor.
        return new Box3d(newVerts);
    }
}
