/*
 * Models a straight 2D segment as a parametric curve where t runs from 0 at p1 to 1 at p2. Point
 * lookup, tangents and closest points go through Util2D and Inter2D, and intersection queries are
 * answered by Inter2D with t clamped to the segment. Two segments match in epsilonEquals only if
 * their endpoints match in the same order.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A straight line segment in the 2D plane.
 * 
 */
public class LineSeg2D extends AParametric2D implements IParametric2D {
    /**
     * The constructor stores the given points without copying them, and reverse shares them too,
     * so setBegin or setEnd also moves every segment built from the same objects.
     */
    public final Point2d p1, p2;
    
    public LineSeg2D( Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
    
    @Override
    public double length() {
        return p1.distance( p2);
    }
    
    @Override
    public boolean isValid(double tol) {
        // Uses the vecmath per-coordinate tolerance test, so a segment whose ends differ by no
        // more than tol on each axis is invalid.
        return !p1.epsilonEquals(p2, tol);
    }
    
    @Override
    public void setBegin(Point2d p) {
        p1.set(p);
    }
    
    @Override
    public void setEnd(Point2d p) {
        p2.set(p);
    }
    
    @Override
    public boolean epsilonEquals(IParametric2D parm2, double tolerance) {
        if (this == parm2) {
            return true;
        } else if (!(parm2 instanceof LineSeg2D)) {
            return false;
        }
        LineSeg2D seg = (LineSeg2D)parm2;
        return p1.epsilonEquals( seg.p1, tolerance) && 
               p2.epsilonEquals( seg.p2, tolerance);
    }
    
    @Override
    public Point2d get(double t) {
        return Util2D.linePoint(p1, p2, t);
    }
    
    @Override
    public Vector2d getTangent(double t) {
        // The tangent is p2 - p1, not normalized and the same for every t, so its length equals
        // the segment length.
        return Util2D.vector(p1, p2);
    }
    
    @Override
    public double getClosestT(Point2d point) {
        // The result is clamped to [0,1], and a zero-length segment gives 0 instead of NaN.
        return Inter2D.nearestTOnLineSeg(point, p1, p2);
    }
  
    @Override
    public List<double[]> getLineIsects(Point2d l1, Vector2d dir, double tol) {
        double[] isect = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), l1, dir, tol);
        if (isect == null) {
            return Collections.emptyList();
        }
        // Only this segment's t is clamped; NaN means it lay outside [0,1] beyond tol, while
        // isect[1] on the infinite line is left as is.
        isect[0] = Util.clampTIfValid(isect[0], 0.0, 1.0, tol);
        if (Double.isNaN(isect[0])) {
            return Collections.emptyList();
        }
        
        return Collections.singletonList(isect);
    }
  
    /** Returned collisions pairings are [cv1's T, cv2's T]. */
    @Override
    public List<double[]> getIsects(IParametric2D parm2, double tol) {
        // parm2 reports its own t first, so each pair is swapped to put this segment's t at index
        // 0.
        List<double[]> isects = parm2.getLinesegIsects( p1, p2, tol);
        for (double[] isect: isects) {
            double temp = isect[0];
            isect[0] = isect[1];
            isect[1] = temp;
        }
        return isects;
    }
    
    @Override
    public List<double[][]> getAlignedSegs(IParametric2D parm2, double tol) {
        if (!(parm2 instanceof LineSeg2D)) {
            return Collections.emptyList();
        }
        LineSeg2D ls = (LineSeg2D)parm2;
        double[][] aligned = Inter2D.lineSeglineSegOverlap(p1, p2, ls.p1, ls.p2, tol);
        if (aligned == null) {
            return Collections.emptyList();
        }
        ArrayList<double[][]> align = new ArrayList<double[][]>(1);
        align.add(aligned);
        return align;
    }
    
    @Override
    public IParametric2D subsegment( double t1, double t2) {
        // Clamping keeps the piece on the segment: t1 = -0.5, t2 = 0.5 gives p1 to the midpoint,
        // and t1 > t2 gives a reversed piece.
        t1 = Util.clampT(t1, 0.0, 1.0);
        t2 = Util.clampT(t2, 0.0, 1.0);
        return new LineSeg2D( get( t1), get( t2));
    }
    
    @Override
    public void append(Path2D.Double path) {
        // Only the end point is added, so the path's current point must already be p1.
        path.lineTo(p2.x, p2.y);
    }
    
    @Override
    public IParametric2D reverse() {
        return new LineSeg2D( p2, p1);
    }
    
    @Override
    public String toString() {
        return super.toString() + ": " + p1 + " -> " + p2;
    }
}
