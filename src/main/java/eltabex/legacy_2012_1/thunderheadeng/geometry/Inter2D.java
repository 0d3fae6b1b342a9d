package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import eltabex.legacy_2012_1.thunderheadeng.delaunay.GeomTests;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Calculate intersections for various types of 2D primitives.
 * 
 *
 */
public class Inter2D {
    /**
     * Threshold beyond which intersection results are considered the exact
     * same location.
     */
    static public double ISECT_TOL = 1.0e-7;

    /**
     * Calculates the intersection of two line segments...that is, two
     * 2D points are supplied for each line, and the intersection of the
     * two segments is calculated.
     * @return an array of length 2, where l[0] is the parametric distance
     * along the first line where the intersection occurred, and l[1] is the
     * parametric distance along the second line where the intersection
     * occurred.  Null is returned if the lines are parallel, or if the
     * intersection does not lie on both segments.
     * Values within tol of the segment ends are clamped to [0,1].
     */
    static public double[] isectLinesegLineseg(Point2d l1a, Point2d l1b,
                                              Point2d l2a, Point2d l2b, 
                                              double tol) 
    {
        // A fixed near-zero parallel tolerance is used here, so tol only widens the accepted range
        // at the segment ends.
        double[] isect = isectLineLine(l1a, Util2D.vector(l1a, l1b), 
                                       l2a, Util2D.vector(l2a, l2b), 1.0e-12);
        // Check for null intersection or for intersection outside of the
        // two line segments.
        if (isect == null) return null;
        // Parameters slightly outside [0,1] by less than tol are pulled onto the end; any farther
        // out rejects the whole result.
        if (!Util.clampTIfValid(isect, 0.0, 1.0, tol)) {
            return null;
        }

        return isect;
    }    

    /**
     * Do two coplanar lines segments cross each other, or touch?
     * Endpoints interior to the opposing segment are counted as crossing,
     * but colinear segments do not count.
     * Math is done exactly using robust arithmetic...using a zero tolerance
     * in the comparisons.
     * @param l1a A point on line segment 1.
     * @param l1b A 2nd point on line segment 1.
     * @param l2a A point on line segment 2.
     * @param l2b A 2nd point on line segment 2.
     * @return true if the segments cross or touch (as defined above),
     * false otherwise.
     */
    static public boolean copLineSegLineSegCrossExact(Point2d l1a, Point2d l1b,
                                                 Point2d l2a, Point2d l2b)
    {
        return copLineSegLineSegCrossExact(l1a.x, l1a.y, l1b.x, l1b.y,
                                           l2a.x, l2a.y, l2b.x, l2b.y);
    }

    /**
     * Do two line segments in the same plane cross? Ends touching are
     * considered to be a crossing but colinear segments do not count.
     * The calculation uses robust arithmetic and a zero epsilon value.
     * @param l1ax X-value of the first endpoint of line 1.
     * @param l1ay Y-value of the first endpoint of line 1.
     * @param l1bx X-value of the second endpoint of line 1.
     * @param l1by Y-value of the second endpoint of line 1.
     * @param l2ax X-value of the first endpoint of line 2.
     * @param l2ay Y-value of the first endpoint of line 2.
     * @param l2bx X-value of the second endpoint of line 2.
     * @param l2by Y-value of the second endpoint of line 2.
     * @return true if the segments cross or touch (as defined above),
     * false otherwise.
     */
    static public boolean copLineSegLineSegCrossExact(double l1ax, double l1ay,
                                                 double l1bx, double l1by,
                                                 double l2ax, double l2ay,
                                                 double l2bx, double l2by)
    {
        // See if line segment 1 crosses the infinite line that contains
        // line segment 2.
        double side1a = GeomTests.orient2d(l2ax, l2ay, l2bx, l2by,
                                           l1ax, l1ay);
        // Both orientations are taken against segment 2's line, so their signs tell which side
        // each end of segment 1 lies on.
        double side1b = GeomTests.orient2d(l2ax, l2ay, l2bx, l2by,
                                           l1bx, l1by);
        // If they're both off the same side, or both on the line, no crossing.
        if ((side1a < 0.0 && side1b < 0.0) ||
            (side1a > 0.0 && side1b > 0.0) ||
            (side1a == 0.0 && side1b == 0.0)) 
        {
            return false;
        }
        // Now check that segment 2 crosses the infinite line that contains
        // line segment 1.
        double side2a = GeomTests.orient2d(l1ax, l1ay, l1bx, l1by,
                                           l2ax, l2ay);
        // A zero here means an end of segment 2 lies exactly on segment 1's line, which counts as
        // touching.
        double side2b = GeomTests.orient2d(l1ax, l1ay, l1bx, l1by,
                                           l2bx, l2by);
        // Zero-length segments are not expected here.
        assert (side2a != 0.0 || side2b != 0.0);
        // Mixed or zero signs mean segment 2 reaches or crosses segment 1's line; together with
        // the first test this gives a crossing.
        return ((side2a >= 0.0 && side2b <= 0.0) ||
                (side2a <= 0.0 && side2b >= 0.0));
    }

    /**
     * Calculate the intersection between two lines.
     * @return an array of length two where entry 0 is the parametric position
     * of the first line where the intersection occurs, and entry 1 is the
     * parametric position on the second line where the intersection occurs.
     * Null is returned if the lines are parallel (within tol).
     */
    static public double[] isectLineLine( Point2d p1, Vector2d v1,
                                          Point2d p3, Vector2d v2, double tol)
    {
        // This is the 2D cross product of the directions; it is zero when they are parallel, and
        // its size also scales with the vector lengths.
        double denom = (v2.y*v1.x-v2.x*v1.y);
        if (theUtil.eq0(denom, tol)) {
            // Parallel lines.
            return null;
        }
        // Taking the reciprocal once saves a second division for t2.
        double idenom = 1.0/denom;
        double ydiff = p1.y - p3.y;
        double xdiff = p1.x - p3.x;
        // Solve p1 + t1*v1 = p3 + t2*v2 using 2D cross products.
        double t1 = (v2.x*ydiff - v2.y*xdiff)*idenom;
        // For p1=(0,0), v1=(2,0), p3=(1,-1), v2=(0,2): denom=4, t1=0.5, t2=0.5, meeting at (1,0).
        double t2 = (v1.x*ydiff - v1.y*xdiff)*idenom;
        return new double[] { t1, t2 };
    }

    /**
     * Calculates the intersection of two line segments...that is, two
     * 2D points are supplied for each line, and the intersection of the
     * two segments is calculated.
     * @return an array of length 2, where l[0] is the parametric distance along
     * the first line where the intersection occurred, and l[1] is the
     * parametric distance along the second line where the intersection
     * occurred.  Null is returned if
     * the lines are parallel, or if the
     * lines are not parallel and do not intersect on the segments.
     */
    static public double[] isectLineSegLineSeg(Point2d p1, Point2d p2, 
                                        Point2d p3, Point2d p4, double tol)
    {
        // Unlike isectLinesegLineseg, the caller's tol is used for the parallel test as well as
        // for clamping.
        double[] isects = isectLineLine(p1, Util2D.vector(p1, p2),
                                        p3, Util2D.vector(p3, p4), tol);
        // Result may have been NULL (parallel) but could also have been
        // beyond 0 or 1.
        if (isects == null) return null;
        if (!Util.clampTIfValid(isects, 0.0, 1.0, tol)) {
            return null;
        }

        return isects;
    }

    /**
     * Extends the given line segment to meet with the given line.
     * If the intersection with the given infinite line lies outside the
     * range of 0 to 1 on the segment, the line segment is extended
     * to reach it.
     * @return the array of point of the line segment after its extension,
     * where the output segment may or may not be the same length as the
     * input segment.
     */
    static public Point2d[] extendSeg(Point2d p1, Point2d p2, 
                                      Point2d l1, Vector2d ldir, double tol) 
    {
        Vector2d dir = Util2D.vector(p1, p2);
        // Only isect[0], the position on this segment, is used; the position on the other line is
        // ignored.
        double[] isect = Inter2D.isectLineLine(p1, dir, l1, ldir, tol);
        if (isect != null) { 
            // Extend the segment to the line.
            if (isect[0] < 0.0) {
                return new Point2d[] { Util2D.linePoint(p1, dir, isect[0]), p2 };
            } else if (isect[0] > 1.0) {
                return new Point2d[] { p1, Util2D.linePoint(p1, dir, isect[0]) };
            }
        }
        // Parallel lines, or an intersection already inside [0,1], give back the original end
        // points.
        return new Point2d[] { p1, p2 };
    }

    /**
     * Determines the overlap of two line segments if they lie on
     * the same line, or returns null if they do not lie on the same line.
     * @return a 2D array where the first entry holds the parametric
     * distances of the overlap ends along the first line segment, and the
     * second entry holds the matching parametric distances on the second
     * line segment.  The values on the first segment are sorted from low
     * to high.
     * If the lines do not lie on top of each other, or do lie on top
     * of each other but have no overlap, then null is returned.  The
     * values on the second segment are guaranteed to be clamped to line
     * segment 2.
     */
    static public double[][] lineSeglineSegOverlap(Point2d p1a, Point2d p2a, 
                                            Point2d p1b, Point2d p2b, double tol) 
    {
        Vector2d dira = Util2D.vector(p1a, p2a);
        Vector2d dirb = Util2D.vector(p1b, p2b);
        // Lines that are not on top of each other within tol give no overlap.
        if (!Util2D.areLinesAligned(p1a, dira, p1b, dirb, tol)) return null;
        double t1a = Util2D.tOnLine(p1a, dira, p1b);
        double t2a = Util2D.tOnLine(p1a, dira, p2b);
        // Segment b may point the other way from a, so its ends are sorted along a before testing
        // the range.
        if (t1a > t2a) {
            // Swap.
            double temp = t1a;
            t1a = t2a;
            t2a = temp;
        }
        // The overlap is empty when b starts beyond a's end or finishes before a's start, allowing
        // tol at each end.
        if (theUtil.gt(t1a, 1.0, tol) || theUtil.lt0(t2a, -tol)) {
            return null;
        }
        t1a = Util.clampT(t1a, 0.0, 1.0);
        t2a = Util.clampT(t2a, 0.0, 1.0);

        // The clamped ends are mapped back to points and then measured along b, so both pairs
        // describe the same physical overlap.
        double t1b = Util2D.tOnLine(p1b, dirb, Util2D.linePoint(p1a, dira, t1a));
        double t2b = Util2D.tOnLine(p1b, dirb, Util2D.linePoint(p1a, dira, t2a));
        t1b = Util.clampT(t1b, 0.0, 1.0);
        t2b = Util.clampT(t2b, 0.0, 1.0);

        return new double[][] { new double[] { t1a, t2a }, 
                                new double[] { t1b, t2b } };
    }

    /**
     * Calculates the closest point on a line segment to the given point.
     * If the projection of the point falls inside the line segment, the
     * projected point is returned.  Otherwise, the result will be one of
     * the two segment endpoints.
     */
    static public Point2d nearestToLineSeg(Point2d tp, Point2d p1, Point2d p2) {
        // Uses the two-point form of linePoint, so the t value is measured from p1 toward p2.
        return Util2D.linePoint(p1, p2, nearestTOnLineSeg(tp, p1, p2));
    }

    /**
     * Calculates the closest point on an infinite line to the given point.
     */
    static public Point2d nearestPtOnLine(Point2d p1, Vector2d vec, Point2d tp) {
        return Util2D.linePoint(p1, vec, nearestTOnLine(p1, vec, tp));
    }    

    /**
     * Return the parametric position on a line closest to the given point.
     * The returned parametric value can then be used to find the closest 
     * point on the line with Util2D.linePoint.
     * <P>
     * @param p1 Point 1 of line.
     * @param vec Direction vector of line from p1 to p2.
     * @param tp Point to calculate distance from.
     * @return the closest t-value calculated.  If line length is zero, NAN is returned.
     */
    static public double nearestTOnLine(Point2d p1, Vector2d vec, Point2d tp) {
        return nearestTOnLine(p1.x, p1.y, vec.x, vec.y, tp.x, tp.y);
    }

    /**
     * Return the squared distance to a line SEGMENT from the given point.
     * @param l1x Point X-coordinate of the first endpoint of the line segment.
     * @param l1y Point Y-coordinate of the first endpoint of the line segment.
     * @param l2x Point X-coordinate of the second endpoint of the line segment.
     * @param l2y Point Y-coordinate of the second endpoint of the line segment.
     * @param px Point to calculate distance from, X-coordinate.
     * @param py Point to calculate distance from, Y-coordinate.
     * @return the square of the distance to the line segment.
     */
    static public double distSqToNearestPtOnLineSeg(double l1x, double l1y,
                                                    double l2x, double l2y,
                                                    double px,  double py)
    {
        // t = (vx*wx+vy*wy)/(vx*vx+vy*vy), the same as nearestTOnLine().
        // If t <= 0, the nearest point is p1, if t >= 1, it is p2,
        // else the squared distance to the line is returned.
        double v1x = l2x - l1x;
        // For a segment from (0,0) to (4,0) and p=(2,3): lensq=16, dot=8, giving 9 - 64/16 + ... =
        // 13 - 4 = 9.
        double v1y = l2y - l1y;
        double lensq = v1x*v1x + v1y*v1y;
        double v2x = px - l1x;
        double v2y = py - l1y;
        // A zero-length segment acts as the single point l1.
        if (lensq == 0.0) {
            return v2x*v2x + v2y*v2y;
        }

        double dot = v1x * v2x + v1y * v2y;        
        // d^2 = |p-p1|^2 - <p-p1,p2-p1>^2/|p2-p1|^2 because
        // t = <p-p1,p2-p1>/|p2-p1|^2.
        if (dot <= 0.0) {
            // The projection falls before p1, so the distance to p1 is the answer.
            return v2x*v2x + v2y*v2y;
        } else if (dot >= lensq) {
            // beyond p2...at time = 1.0. Recalculate changed values.
            v2x = px - l2x;
            v2y = py - l2y;
            return v2x*v2x + v2y*v2y;
        }

        // Rounding can push the difference slightly below zero, so it is held at zero.
        return Math.max(0.0, v2x*v2x + v2y*v2y - dot*dot/lensq);        
    }

    /**
     * Return the squared distance to a line from the given point.
     * @param l1x Point X-coordinate of a point on the line.
     * @param l1y Point Y-coordinate of a point on the line.
     * @param vx Vector X-direction along the line (need not be normalized).
     * @param vy Vector Y-direction along the line (need not be normalized).
     * @param px Point to calculate distance from, X-coordinate.
     * @param py Point to calculate distance from, Y-coordinate.
     * @return the square of the distance to the line.
     */
    static public double distSqToNearestPtOnLine(double l1x, double l1y,
                                                 double vx, double vy,
                                                 double px,  double py)
    {
        double lensq = vx*vx + vy*vy;
        double dx = px - l1x;
        double dy = py - l1y;
        // A zero-length direction makes lensq zero, and the division then gives NaN or an infinite
        // value.
        double dot = vx * dx + vy * dy;        
        // d^2 = |p-p1|^2 - <p-p1,v>^2/|v|^2 because
        // t = <p-p1,v>/|v|^2.
        return (dx*dx + dy*dy - dot*dot/lensq);
    }

    /**
     * Return the squared distance to a line from the given point.
     * @param l1x Point X-coordinate of pt 1 of line.
     * @param l1y Point Y-coordinate of pt 1 of line.
     * @param l2x Point X-coordinate of pt 2 of line.
     * @param l2y Point Y-coordinate of pt 2 of line.
     * @param px Point to calculate distance from, X-coordinate.
     * @param py Point to calculate distance from, Y-coordinate.
     * @return the square of the distance to the line.
     */
    static public double distSqToNearestPtOnLine2(double l1x, double l1y,
                                                  double l2x, double l2y,
                                                  double px,  double py)
    {
        return distSqToNearestPtOnLine(l1x, l1y, l2x-l1x, l2y-l1y, px, py);
    }

    /**
     * Scalar version of nearestTOnLine(Point2d, Vector2d, Point2d).
     * @return the closest t-value, or NAN if the vector has zero length.
     */    
    static public double nearestTOnLine(double p1x, double p1y,
                                       double vecx, double vecy,
                                       double tpx, double tpy) 
    {
        double lensq = vecx*vecx+vecy*vecy;
        if (lensq == 0.0) {
            // A zero-length direction has no defined nearest point, so NaN marks it for callers to
            // check.
            return Double.NaN;
        }
        double dx = tpx-p1x;
        double dy = tpy-p1y;
        return (vecx*dx + vecy*dy) / lensq;
    }
 
    /**
     * Return the closest position on a line segment to the given point.
     * @return the parametric position on the line segment closest to the
     * given point.
     */
    static public double nearestTOnLineSeg(Point2d tp, Point2d p1, Point2d p2) {
        double nearestT = nearestTOnLine(p1, Util2D.vector(p1, p2), tp);
        // A zero-length segment reports t=0, the position of p1.
        return Double.isNaN(nearestT) ? 
            0.0 : Util.clampT(nearestT, 0.0, 1.0);
    }

    /**
     * Is the point on the infinite line?
     * @return the parametric distance along the line if the point is on
     * the line, NAN otherwise.
     */
    static public double pointOnLine(Point2d l1, Vector2d vec, 
                                     Point2d p, double tolSq)
    {
        // The line from l1 to p is compared with the direction; if they are not parallel within
        // tolSq the point is off the line.
        if (!Util2D.areLinesParallel(vec, Util2D.vector(l1, p), tolSq)) {
            return Double.NaN;
        }
        
        return nearestTOnLine(l1, vec, p);
    }

    /**
     * Is the point on the line segment?
     * @return the parametric distance along the line segment if the point
     * is on the line segment, NAN otherwise.
     */
    static public double pointOnLineSeg(Point2d l1, Point2d l2, 
                                        Point2d p, double tolSq)
    {
        double t = pointOnLine(l1, Util2D.vector(l1, l2), p, tolSq);
        if (Double.isNaN(t)) {
            return t;
        }
        
        double[] ts = new double[] { t };
        // tolSq is passed as a parametric tolerance here, so the allowed overshoot past the ends
        // is in t units.
        return Util.clampTIfValid(ts, 0.0, 1.0, tolSq) ? ts[0] : Double.NaN;
    }

    /**
     * Do the given AABBs intersect or touch?
     */
    static public boolean aabbAABBIntersect(double minx1, double miny1,
                                            double maxx1, double maxy1,
                                            double minx2, double miny2,
                                            double maxx2, double maxy2,
                                            double tol)
    {
        // Adding tol on both sides widens each box, so boxes up to 2*tol apart still count as
        // touching.
        return (minx2-tol <= maxx1+tol && maxx2+tol >= minx1-tol &&
                miny2-tol <= maxy1+tol && maxy2+tol >= miny1-tol);
    }

    /**
     * Do the given AABBs intersect or touch?
     */
    static public boolean aabbAABBIntersect(double minx1, double miny1,
                                            double maxx1, double maxy1,
                                            double minx2, double miny2,
                                            double maxx2, double maxy2)
    {
        return (minx2 <= maxx1 && maxx2 >= minx1 &&
                miny2 <= maxy1 && maxy2 >= miny1);
    }

    /**
     * Calculates intersection points between a line and a circle.
     * <p>
     * The implementation solves the following:
     * <ul>
     * <li>
     * Line     L(t) = L0 + t*L1
     * <li>
     * Circle   (L(t) - V0)^2 - r^2 = 0
     * <li> 
     * => (L0 + t*L1 - V0)^2 - r^2 = 0
     * <li> 
     * => (L1.L1)*t^2 + 2(L1.(L0-V0))*t + (L0-V0).(L0-V0) - r^2 = 0
     * <li>
     * => c2 = L1.L1, c1 = 2L1.(L0-V0), c0 = (L0-V0).(L0-V0)-r^2
     * <li>
     * c2,1,0 != 0 => we have a quadratic => solve roots:
     * <li>
     * .5*(-c1+-sqrt(c1^2-4*c2*c0))/(c2)
     * <li>
     * if the discriminant is negative, there are no real intersection points.
     * <li> tol is used when testing the discriminant.
     * </ul>
     * @param lpx Line point x value.
     * @param lpy Line point y value.
     * @param ldx Line direction x value.
     * @param ldy Line direction y value.
     * @param cx Circle center x value.
     * @param cy Circle center y value.
     * @param r Circle radius value.
     * @param tol Tolerance value.
     * @return the one or two t-values for the parametric intersection point
     * on the line.  If only one intersection point, then the same result
     * is placed at both index 0 and 1. If no intersection (within tolerance)
     * is found, null is returned.
     */
    public static double[] lineCircleIsect(double lpx, double lpy,
                                           double ldx, double ldy,
                                           double cx, double cy, 
                                           double r,
                                           double tol)
    {
        // Moving the line point into the circle's frame sets V0 to the origin in the quadratic.
        lpx -= cx;
        lpy -= cy;
        final double a = ldx*ldx+ldy*ldy;
        final double b = 2*(ldx*lpx+ldy*lpy);
        final double c = lpx*lpx+lpy*lpy - r*r;
        final double delta = b*b-4*a*c;
        // Discriminant below -tol means no intersection; between -tol and tol the line is treated
        // as tangent.
        if (theUtil.lt0(delta, tol)) {
            // No real roots: the line misses the circle.
            return null;                
        } else if (theUtil.le0(delta, tol)) {
            // Discriminant near zero -- tangent, use a single root.
            final double t = -b/(2*a);
            // Tangency repeats the one root so callers can always read two entries.
            return new double[] { t, t };
        }
        final double i2a = .5/a;
        final double deltasqrt = Math.sqrt(delta);
        final double t1 = (-b+deltasqrt)*i2a;
        final double t2 = (-b-deltasqrt)*i2a;
        
        // The roots are returned in increasing t order whatever the sign of a.
        return t1 <= t2 ? new double[] { t1, t2 } : new double[] { t2, t1 };
    }

    /**
     * Is the given point in the given un-tessellated polygon?  The supplied
     * points have already been shifted into 2D.
     */
    static public boolean pointInSimplePoly(double tol, Point2d tp,
                                             Point2d... points)
    {
        // A fixed seed makes the chosen rays, and so the result, repeatable for the same input.
        Random rand = new Random(0);
        boolean[] result = new boolean[2];
        // Try random directions from the point until a ray does not
        // pass through a polygon vertex.
        // Output variables:
        //   result[0]: on boundary
        //   result[1]: inside the polygon otherwise...
        for (int m = 0; m < 15; m++) {
            Vector2d v = Util2D.newRandomVec2D(rand);
            if (testPointInSimplePoly(points, tp, v, tol, result)) {
                // On segment or inside polygon?
                return result[0] || result[1];
            }
        }
        // Fifteen rays all hit vertices; the point is reported as outside.
        System.err.println("Could not complete Inter2D.pointInSimplePoly using" +
                " test point = " + tp.toString());
        // Return false, same as if the intersection had failed.
        return false;
    }



    
    /**
     * Scan the simple polygon in a given direction from tp, 
     * counting intersections with the polygon.  The polygon need
     * not close or turn in any specific direction, but should not have
     * crossing boundaries.  Convexity not required.
     * @param points - original points, with length >= 3.
     * @param tp - Test point.
     * @param dir - 2D Direction.
     * @param tol - Tolerance within which a
     * point is counted the same and intersections are not separately counted.
     * @param result - [0] set true if a zero distance is found for a test pt
     * (essentially, it is on the polygon), or else [1] set to true if it is
     * inside and false if outside.
     * @return true if a definite inside/outside (or on boundary) result is
     * determined, false if the ray passes through an edge endpoint.
     */
    static private boolean testPointInSimplePoly(Point2d[] points, Point2d tp,
                                                 Vector2d dir, double tol,
                                                 boolean[] result) 
    {
        assert(result.length >= 2);
        int numIsects = 0;
        for (int m = 0; m < points.length; m++) {
            Point2d e1 = points[m];
            // The modulo joins the last point back to the first, so an open point list is still
            // closed.
            Point2d e2 = points[(m+1)%points.length];
            
            Vector2d edir = Util2D.vector(e1, e2);
            double[] isect = isectLineLine(tp, dir, e1, edir, tol);
            if (isect == null) continue;
            // Skip intersections that are not within the edge.
            if (!Util.checkRange(0.0, 1.0, isect[1], tol)) continue;
            double tr = isect[0];
            double tcurve = isect[1];
            
            // tr near zero means the test point itself lies on this edge.
            if (theUtil.eq0(tr, tol)) {
                // coincidence at test point => on edge => simply return true.
                result[0] = true;
                result[1] = false;
                return true;
            } else if (tr < 0) {
                // Behind the test point, doesn't count.
                continue;
            } else if (theUtil.eq0(tcurve, tol) || 
                       theUtil.eq(tcurve, 1.0, tol))
            {
                // Intersection is not well defined at the ends of edges,
                // so another direction must be tried.
                return false;
            }         
            // An odd count of crossings in front of the point means it is inside.
            numIsects++;             
        }
        
        result[0] = false;
        result[1] = (numIsects%2 != 0);
        
        return true;        
    }

    /**
     * Is the given point in the given convex 2D polygon?
     * The point is inside if the cross products of each edge with the
     * vector to the point all have the same sign; points on an edge count
     * as inside.  Degenerate (near zero length) edges are skipped.
     * @param pt Test point.
     * @param polyPoints Convex 2D polygon points.
     */
    static public boolean pointInConvexPoly( double tol, Point2d pt, 
                                            Point2d... polyPoints)
    {
        assert(polyPoints.length >= 3);
        Vector2d vp = new Vector2d();
        Vector2d vt = new Vector2d();
        double lastCross = Double.NaN;
        int inCount = 0;
        double tolSq = tol*tol;
        for (int m = 0; m < polyPoints.length; m++) {
            Point2d p1 = polyPoints[m];
            Point2d p2 = polyPoints[(m+1)%polyPoints.length];
            vt.sub(p2, p1);
            // Edges shorter than tol are skipped, since their cross product gives no reliable
            // side.
            if (theUtil.eq0(vt.lengthSquared(), tolSq)) continue;
            vp.sub(pt, p1);
            double currentCross = Util2D.cross(vt, vp);
            // If the point is colinear to an edge, but within the range,
            // then the point is ON the polygon.
            if (theUtil.eq0(currentCross, tol)) {
                double dot = vp.dot(vt);
                // A point on an edge's line counts only if its projection lies between the edge
                // ends; this returns at the first such edge.
                return Util.checkRange(0.0, vt.dot(vt), dot, tol);
            } else if (Double.isNaN(lastCross)) {
                lastCross = currentCross;
            } else {
                // A change of sign between edges puts the point outside the convex shape.
                if ((lastCross < 0.0 && currentCross > 0.0) ||
                    (lastCross > 0.0 && currentCross < 0.0)) {
                    return false;
                }
                inCount++;
            }
        }
        
        // At least two usable edges with the same sign are needed to report inside.
        return inCount > 0;
    }

    /**
     * Is the given point in the given 2D polygon?
     * This method should be used instead of the more specific versions
     * if possible.
     * @param polyConvex True if it is known that the polygon is convex.
     */
    static public boolean pointInPoly( double tol, Point2d pt, 
                                       boolean polyConvex, Point2d... polyPoints)
    {
        // Only one branch runs, chosen by polyConvex.
        return ((polyConvex && pointInConvexPoly(tol, pt, polyPoints)) ||
                (!polyConvex && pointInSimplePoly(tol, pt, polyPoints)));
    }
}
