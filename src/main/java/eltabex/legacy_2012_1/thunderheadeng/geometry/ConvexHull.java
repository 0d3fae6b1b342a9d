/*
 * Describes a convex region as the intersection of half-spaces: a point is inside only when every
 * plane's dot for it is negative (or not positive within a tolerance), and a hull with no planes
 * accepts everything. The constructor also precomputes the intersection lines of plane pairs,
 * which intersectsConvexPoly uses to catch hull edges piercing a polygon. Point, AABox and sphere
 * tests return the search Containment enum, with deprecated int wrappers. intersect,
 * mergeIfTouching and optimize build new hulls from plane lists; optimize drops planes that a
 * parallel neighbour makes redundant or that bound no part of the region, and returns the shared
 * ACCEPT_NONE hull when nothing is left.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A bounded set of planes oriented by normal, each representing half of space.  
 * Represents much the same data a set of triangles would, but at a higher level.  
 * Useful for performing things collision queries with many triangles at a higher level for greater efficiency.
 */
public class ConvexHull implements ITest<AABox>
{
    /**
     * Shared sentinel for an empty selection: acceptsNone matches it by identity or by its single
     * plane, and optimize returns it when the planes leave no region.
     */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0, 0, -1, Double.MAX_VALUE));
    private final Plane3d[] d_planes;
    /**
     * Each entry is a line stored as [Point3d, Vector3d], as the casts in intersectsConvexPoly
     * read it.
     */
    private final Tuple3d[][] d_planeEdges;
    
    public ConvexHull(Plane3d... planes)
    {
        this(Arrays.asList(planes));
    }
        
    public ConvexHull(Collection<? extends Plane3d> planes)
    {
        // Plane order is kept; isValidPlane's tie rule and optimize depend on it.
        d_planes = planes.toArray(new Plane3d[planes.size()]);
        List<Tuple3d[]> edges = new ArrayList<>();
    
        for (int m = 0; m < d_planes.length; m++)
        {
            Plane3d plane1 = d_planes[m];
            // Every intersection line found with tolerance 1e-9 becomes an edge; a null result
            // adds nothing.
            for (int n = 1; n < d_planes.length; n++)
            {
                Plane3d plane2 = d_planes[n];
                Tuple3d[] isect = Inter3D.planePlaneIsect(plane1, plane2, 1e-9);
                if (isect != null)
                    edges.add(isect);
            }
        }
        
        d_planeEdges = edges.toArray(new Tuple3d[edges.size()][]);
    }
    
    public Plane3d[] getPlanes() { return d_planes; }
    
    //--------------------------------------------------------------------------------------------------------------------------------
    // containment tests
    //--------------------------------------------------------------------------------------------------------------------------------
    
    @Deprecated
    public int contains(Point3d... points)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(test(points));
    }
    
    /**
     * No point inside gives OUTSIDE, all inside gives INSIDE, a mix gives INTERSECTS; an empty
     * argument list returns OUTSIDE.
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
        // Strict test: a dot of exactly 0 counts as outside, so points on a plane are rejected;
        // with no planes the loop is skipped and the result is true.
        for (int m = 0; m < d_planes.length; m++)
        {
            double dot = d_planes[m].dot(p);
            if (dot >= 0d)
                return false;
        }
        
        return true;
    }
    
    public boolean contains(Point3d p, double tol)
    {
        for (int m = 0; m < d_planes.length; m++)
        {
            double dot = d_planes[m].dot(p);
            // Unlike the strict overload, a small positive dot is still accepted when theUtil.gt0
            // does not judge it positive under tol.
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
        return test(bb, 0d);
    }
    
    public Containment test(AABox bb, double tol)
    {
        // FIXME doesn't handle planar boxes
        if (bb.getMin().epsilonEquals(bb.getMax(), tol))
            return contains(bb.getMin(), tol) ? Containment.INSIDE : Containment.OUTSIDE;
        
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        int totalIn = 0;
        
        // tol only affects the point shortcut above; corners are judged against each plane with a
        // fixed 1e-9, and a corner counts as outside when its dot is judged positive.
        for (int m = 0; m < d_planes.length; m++)
        {
            int inCount = 8;
            int ptIn = 1;
            Plane3d plane = d_planes[m];
            if (theUtil.gt0(plane.dot(min.x, min.y, min.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(min.x, min.y, max.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(min.x, max.y, min.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(min.x, max.y, max.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(max.x, min.y, min.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(max.x, min.y, max.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(max.x, max.y, min.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            if (theUtil.gt0(plane.dot(max.x, max.y, max.z), 1e-9))
            {
                ptIn = 0;
                inCount--;
            }
            
            // all corners lie outside this plane, so box is definitely disjoint of hull.
            if (inCount == 0)
                return Containment.OUTSIDE;
            
            totalIn += ptIn;
        }
        
        // With zero planes totalIn and the length are both 0, so every box is INSIDE.
        return totalIn == d_planes.length ? Containment.INSIDE : Containment.INTERSECTS;
    }
    
    public boolean containsAtLeastPart(AABox bb)
    {
        // Relies on the positive flag of the search Containment result rather than comparing with
        // OUTSIDE.
        return test(bb).positive;
    }
    
    @Deprecated
    public int contains(BoundingSphere bs)
    {
        return eltabex.legacy_2012_1.thunderheadeng.geometry.Containment.convert(test(bs));
    }
    
    public Containment test(BoundingSphere bs)
    {
        int partialIn = 0;
        for (int m = 0; m < d_planes.length; m++)
        {
            Plane3d plane = d_planes[m];
            double dist = plane.dot(bs.center);
            // A center closer than radius on either side marks the plane as crossed; otherwise a
            // nonnegative dot puts the sphere wholly outside. Example with radius 2: dot 1
            // crosses, dot 5 returns OUTSIDE, dot -5 is wholly inside that plane.
            if (dist > -bs.radius && dist < bs.radius)
                partialIn++;
            else if (dist >= 0d)
                return Containment.OUTSIDE;
        }
        
        return partialIn == 0 ? 
                Containment.INSIDE : Containment.INTERSECTS;
    }
    
    public boolean containsAtLeastPart(BoundingSphere bs)
    {
        return test(bs).positive;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------
    // intersection tests
    //--------------------------------------------------------------------------------------------------------------------------------

    public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol)
    {
        // Either endpoint inside within tol is a hit without further work.
        if (contains(p1, tol) || contains(p2, tol))
            return true;
        else
        {
            Vector3d ldir = Util3D.vector(p1, p2);
            for (Plane3d plane : d_planes)
            {
                // t places the crossing on the line p1 + t * ldir; NaN is treated as no single
                // crossing with this plane.
                double t = Inter3D.linePlaneIntersectionT(p1, ldir, plane, 1e-9);
                // Only crossings with t between 0 and 1 (each bound widened by tol) are
                // considered, and such a crossing counts only if the point also lies inside the
                // hull.
                if (!Double.isNaN(t) && theUtil.ge0(t, tol) && theUtil.le(t, 1d, tol))
                    if (contains(Util3D.linePoint(p1, ldir, t), tol))
                        return true;
            }
            
            return false;
        }
    }
    
    public boolean intersectsConvexPoly(double tol, Point3d... poly)
    {
        // The polygon's plane is found once here; when Util3D.simplePolygonPlane finds none, the
        // answer is false.
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly));
        if (plane == null)
            return false;
        
        return intersectsConvexPoly(tol, plane, poly);
    }
    
    /**
     * Tries three cheaper-to-costlier checks in order, stopping at the first hit: a polygon corner
     * inside, a polygon edge crossing a hull plane inside the hull, then a precomputed hull edge
     * line piercing the polygon inside the hull.
     */
    public boolean intersectsConvexPoly(double tol, Plane3d polyPlane, Point3d... poly)
    {
        // test for polygon points within hull
        for (Point3d p : poly)
            if (contains(p, tol))
                return true;
        
        // test each poly edge against all hull planes.
        for (int m = 0; m < poly.length; m++)
        {
            Point3d p1 = poly[m];
            // Wraps to close the polygon: with four corners, m = 3 pairs corner 3 with corner 0.
            Point3d p2 = poly[(m + 1) % poly.length];
            
            for (Plane3d plane : d_planes)
            {
                Point3d isect = Inter3D.lineSegPlaneIntersection(p1, p2, plane, tol);
                if (isect != null)
                    if (contains(isect, tol))
                        return true;
            }
        }
        
        // lastly, test each plane edge against the polygon.
        for (Tuple3d[] edge : d_planeEdges)
        {
            Point3d p = (Point3d) edge[0];
            Vector3d v = (Vector3d) edge[1];
            // Needs polyPlane to match poly, since the line is intersected with that plane and
            // then checked against the polygon outline.
            Point3d isect = Inter3D.linePolyIntersection(p, v, polyPlane, tol, poly);
            if (isect != null)
                if (contains(isect, tol))
                    return true;
        }
        
        return false;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------
    // manipulation
    //--------------------------------------------------------------------------------------------------------------------------------
    
    public ConvexHull transform(Matrix4d mat)
    {
        Plane3d[] newPlanes = new Plane3d[d_planes.length];
        for (int m = 0; m < d_planes.length; m++)
        {
            Plane3d plane = d_planes[m];
            // Only planes are transformed; the new hull's constructor recomputes the edge lines
            // from them.
            newPlanes[m] = plane.transformBy(mat);
        }
        return new ConvexHull(newPlanes);
    }
    
    public ConvexHull intersect(ConvexHull ch, boolean optimize)
    {
        // don't clip empty selections.
        if (ch.acceptsAll() || acceptsNone())
            return this;
        else if (acceptsAll() || ch.acceptsNone())
            return ch;
        
        List<Plane3d> planes = new ArrayList<>(d_planes.length + ch.d_planes.length);
        
        // concat together plane lists, removing duplicates.
        for (Plane3d plane : d_planes)
            if (!planes.contains(plane))
                planes.add(plane);
        for (Plane3d plane : ch.d_planes)
            if (!planes.contains(plane))
                planes.add(plane);
        
        ConvexHull result = new ConvexHull(planes.toArray(new Plane3d[planes.size()]));
        
        // Without optimize the merged hull may keep redundant planes; they do not change which
        // points it contains.
        if (optimize)
            result = result.optimize();
        
        return result;
    }
    
    public boolean acceptsAll()
    {
        // No planes means contains accepts every point and every AABox test returns INSIDE.
        return d_planes.length == 0;
    }
    
    public boolean acceptsNone()
    {
        // The plane comparison lets a hull rebuilt from the sentinel's plane, such as after
        // transform, still count as empty only if its plane still equals the sentinel's.
        return this == ACCEPT_NONE || (d_planes.length == 1 && d_planes[0].equals(ACCEPT_NONE.d_planes[0]));
    }
    
    /**
     * Returns null when neither hull has a plane made redundant by the other or repeated;
     * otherwise builds an optimized hull from the remaining planes of both.
     */
    public ConvexHull mergeIfTouching(ConvexHull ch)
    {
        int cancelCount1 = 0;
        int cancelCount2 = 0;
        
        List<Plane3d> keepPlanes = new ArrayList<>();
        
        for (Plane3d plane1 : d_planes)
        {
            // A plane is dropped if the other hull has a parallel plane and none of those parallel
            // planes has this plane's point beyond it, or if an equal plane was already kept.
            if (isPlaneRedundant(ch.d_planes, plane1) || keepPlanes.contains(plane1))
                cancelCount1++;
            else
                keepPlanes.add(plane1);
        }
        
        for (Plane3d plane2 : ch.d_planes)
        {
            if (isPlaneRedundant(d_planes, plane2) || keepPlanes.contains(plane2))
                cancelCount2++;
            else
                keepPlanes.add(plane2);
        }
        
        if (cancelCount1 == 0 && cancelCount2 == 0)
            return null;
        else
            return new ConvexHull(keepPlanes).optimize();
    }
    
    /**
     * Get the planes that best define the boundaries of the poly.
     */
    public ConvexHull optimize()
    {
        // Works on a copy, so the removals below leave d_planes untouched.
        List<Plane3d> newPlanes = new ArrayList<>(Arrays.asList(d_planes));
        
        // Within a parallel set a plane is invalid if another parallel plane lies on or beyond its
        // point; of a near-coincident same-facing pair only the later one is dropped.
        List<List<Plane3d>> parSets = getParallelSets(d_planes);
        for (List<Plane3d> list : parSets)
        {
            List<Plane3d> invalidPlanes = new ArrayList<>();
            for (Plane3d plane : list)
                if (!isValidPlane(list, plane))
                    invalidPlanes.add(plane);
            
            // each and every plane in the group is redundant!
            if (invalidPlanes.size() == list.size())
                return ACCEPT_NONE;
            
            for (Plane3d invalidPlane : invalidPlanes)
                newPlanes.remove(invalidPlane);
        }
        
        // Only parallel planes remain, so there are no intersection lines to check; the filtered
        // list is kept as is.
        if (areAllParallel(newPlanes))
            return new ConvexHull(newPlanes);
        
        // remove planes that are totally useless.
        // planes are helpful if, given any other plane, the lines of intersection of that plane with it 
        // and the set of valid planes stretches along the full line.
        // essentially, both sides have an unbounded extent.
        List<Plane3d> tempList = new ArrayList<>();
        for (Plane3d plane1 : newPlanes)
            for (Plane3d plane2 : newPlanes)
            {
                // Skips pairing a plane with itself by identity; equal but distinct objects are
                // still paired.
                if (plane1 == plane2)
                    continue;
                
                // A plane is kept once any partner gives an intersection line that still has a
                // nonempty range after clipping by the other planes.
                boolean isPart = partOfMinHullOutline(newPlanes, plane1, plane2);
                if (isPart)
                {
                    tempList.add(plane1);
                    break;
                }
            }
        newPlanes = tempList;
        
        // Nothing bordering a nonempty edge means no region is left, reported as ACCEPT_NONE.
        if (newPlanes.isEmpty())
            return ACCEPT_NONE;
        else
            return new ConvexHull(newPlanes.toArray(new Plane3d[newPlanes.size()]));
    }
    
    private static boolean partOfMinHullOutline(List<Plane3d> planes, Plane3d plane1, Plane3d plane2)
    {
        // A null intersection means this pair forms no edge.
        Tuple3d[] lineIsect = Inter3D.planePlaneIsect(plane1, plane2, 1e-9);
        if (lineIsect == null)
            return false;
        
        double[] clipped = clipToMinHull(planes, (Point3d) lineIsect[0], (Vector3d) lineIsect[1], plane1, plane2);
        return clipped != null;
    }
    
    /**
     * Clips the line l1 + t * ldir, where plane1 and plane2 meet, to the t range where every other
     * plane accepts it, starting unbounded; returns {t1, t2} or null when that range is empty.
     */
    private static double[] clipToMinHull(List<Plane3d> planes, Point3d l1, Vector3d ldir, Plane3d plane1, Plane3d plane2)
    {
        double t1 = -Double.MAX_VALUE;
        double t2 = Double.MAX_VALUE;
        
        for (Plane3d plane3 : planes)
        {
            if (plane3 == plane1 || plane3 == plane2)
                continue;
            
            double isect = Inter3D.linePlaneIntersectionT(l1, ldir, plane3, 1e-9);
            
            // any plane parallel to the line must have origin that either lies on line (= impossible)
            // or entirely on one side (= impossible, would cause empty set.)
            if (Double.isNaN(isect))
            {
                // A line the plane never crosses lies wholly on one side; if its origin is
                // outside, the whole line is.
                if (plane3.dot(l1) > 0d)
                    return null;
            }
            // similarly, any plane that appears as an illusion because the segment exists entirely on one side.
            else if (isect <= t1)
            {
                // A crossing at or before the current lower bound cannot tighten the range, so the
                // plane is checked at t1 instead; if that point is outside, the rest of the range
                // is too.
                Point3d p = Util3D.linePoint(l1, ldir, t1);
                if (plane3.dot(p) > 0d)
                    return null;
            }
            else if (isect >= t2)
            {
                Point3d p = Util3D.linePoint(l1, ldir, t2);
                if (plane3.dot(p) > 0d)
                    return null;
            }
            // deal only with planes that limit the t value: intersections are between with bounds or equal to one.
            else
            {
                // If moving along ldir raises the plane's dot, points past the crossing are
                // outside and it caps the upper end; otherwise it raises the lower end. Example:
                // ldir (0,0,1) against a plane with normal (0,0,1) crossing at t = 3 sets t2 = 3.
                if (ldir.dot(plane3.getNormal()) >= 0d)
                    t2 = isect;
                else
                    t1 = isect;
                
                // when crossovers occur, the whole range is killed.
                if (t1 >= t2)
                    return null;
            }
        }
        
        return new double[] {t1, t2};
    }
    
    /**
     * Compares each plane with the first only, at tolerance 1e-9; an empty or single-plane list
     * counts as parallel.
     */
    private static boolean areAllParallel(List<Plane3d> list)
    {
        if (list.isEmpty())
            return true;
        
        Plane3d first = list.get(0);
        for (int m = 1; m < list.size(); m++)
            if (!first.isParallel(list.get(m), 1e-9))
                return false;
        return true;
    }
    
    private static boolean isValidPlane(List<Plane3d> list, Plane3d plane)
    {
        // Judges plane against each parallel partner by where plane's own point sits relative to
        // the partner. Example with normals along +z: A keeps z < 0 and B keeps z < 1; B's point
        // is on A's outer side, so B is invalid and A stays.
        for (Plane3d plane2 : list)
        {
            // Skips planes equal to this one, so exact duplicates never invalidate each other
            // here.
            if (plane2.equals(plane))
                continue;
            
            if (plane2.isParallel(plane, 1e-9))
            {
                double dot = parallelPlaneDot(plane2, plane);
                // Returns false when a parallel plane's point is beyond this plane by more than 1e-9,
                // or within 1e-9 of it when opposite-facing or when same-facing and listed earlier.
                if (theUtil.gt0(dot, 1e-9) || (theUtil.ge0(dot, 1e-9)
                        && (plane2.getNormal().dot(plane.getNormal()) < 0d || list.indexOf(plane2) < list.indexOf(plane))))
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Groups planes by whether they are parallel to a group's first plane, creating groups in
     * order of first appearance and keeping the input order inside each.
     */
    private static List<List<Plane3d>> getParallelSets(Plane3d[] list)
    {
        List<List<Plane3d>> sets = new ArrayList<>();
        
        for (Plane3d plane : list)
        {
            List<Plane3d> parset = null;
            for (List<Plane3d> parset1 : sets)
                if (parset1.get(0).isParallel(plane, 1e-9))
                {
                    parset = parset1;
                    break;
                }
            
            if (parset == null)
            {
                parset = new ArrayList<>();
                sets.add(parset);
            }
            
            parset.add(plane);
        }
        
        return sets;
    }
    
    private static boolean isPlaneRedundant(Plane3d[] list, Plane3d plane)
    {
        // Redundant only if at least one parallel plane exists in list and none of them has
        // plane's point beyond it by more than 1e-9; a list with no parallel plane makes it
        // non-redundant.
        int parCount = 0;
        for (Plane3d plane2 : list)
        {
            boolean par = plane.isParallel(plane2, 1e-9);
            if (par)
            {
                parCount++;
                double dot = parallelPlaneDot(plane2, plane);
                if (theUtil.gt(dot, 0d, 1e-9))
                    return false;
            }
        }
        return parCount > 0;
    }
    
    private static double parallelPlaneDot(Plane3d plane1, Plane3d plane2)
    {
        // Evaluates plane1 at a point lying on plane2, so the sign tells which side of plane1
        // plane2 sits on.
        Point3d testPoint = plane2.getPointOnPlane();
        return plane1.dot(testPoint);
    }
}
