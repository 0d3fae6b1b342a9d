package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 3D Line segment, with endpoints represented exactly,
 * but location along segment represented by t value from 0 to 1.
 * 
 *
 */
public class LineSeg3D implements IParametric3D, Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean isLinear() {
        return true;
    }
    
    @Override
    public Object clone() {
        // Clone copies both points, unlike reverse and transform-free uses that share them.
        return new LineSeg3D(new Point3d(p1), new Point3d(p2));
    }

    /**
     * An unnormalized direction for the given line segment.
     */
    public Vector3d getDir() {
        Vector3d dir = new Vector3d();
        dir.sub(p2, p1);
        return dir;
    }

    /**
     * A normalized direction for the given line segment.
     */
    public Vector3d getDirN() {
        Vector3d dir = getDir();
        // A zero-length segment has no direction to normalize.
        dir.normalize();
        return dir;
    }


    /**
     * For consistent behavior with other parametric curves, returns the
     * direction vector for this linesegment.
     */
    @Override
    public Vector3d getTangent(double t) {
        return Util3D.vector(p1, p2);
    }
    @Override
    public int hashCode() {
        // Adding the two point hashes is independent of order, which matches equals treating both
        // directions as the same segment.
        return 153629939+p1.hashCode()+p2.hashCode();
    }

    /**
     * Operates commutatively (direction of the line is not important)
     */
    @Override
    public boolean equals(Object obj) {        
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LineSeg3D)) return false;
        LineSeg3D seg = (LineSeg3D)obj;
        // Equality is exact and ignores direction; a reversed segment equals the original.
        return ((p1.equals(seg.p1) && p2.equals(seg.p2)) ||
                (p1.equals(seg.p2) && p2.equals(seg.p1)));
    }
    
    public Point3d getMidpoint() {
        return Util3D.getMidPoint(p1, p2);
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    public double getT(Point3d p) {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    public Point3d getP1() {
        return p1;
    }

    public Point3d getP2() {
        return p2;
    }
    
    @Override
    public String toString() {
        return "LineSeg: " + p1 + " -> " + p2;
    }

    /*
      * Returns the length of the line segment.
      * @return the distance from p1 to p2.
      */
    @Override
    public double length() {
        return p1.distance( p2);
    }

   /**
      * Returns the squared length of this line segment.
      * @return the square of the distance from p1 to p2.
      */
    public double lengthSq() {
        return p1.distanceSquared( p2);
    }

    /**
     * Tests whether the end of the line and the start of the line are the same point.
     */
    public boolean lengthZero() {
        // This uses exact equality, so ends that differ only by rounding are not counted as zero
        // length.
        return p1.equals(p2);
    }

    /**
     * Returns the axis-aligned Bounding box of this line segment.
     * @return the box between the two min and max points of the line.
     */
    public AABox getBoundingBox() {
        double minx, maxx, miny, maxy, minz, maxz;
        // Each axis is ordered on its own, so the box is correct whichever end is larger.
        if (p1.x <= p2.x) {
            minx = p1.x;
            maxx = p2.x;
        } else {
            minx = p2.x;
            maxx = p1.x;
        }
        if (p1.y <= p2.y) {
            miny = p1.y;
            maxy = p2.y;
        } else {
            miny = p2.y;
            maxy = p1.y;
        }
        if (p1.z <= p2.z) {
            minz = p1.z;
            maxz = p2.z;
        } else {
            minz = p2.z;
            maxz = p1.z;
        }
        return new AABox( new Point3d( minx, miny, minz),
                          new Point3d( maxx, maxy, maxz));
    }
    
    @Override
    public LineSeg3D transform(Matrix4d xform) {
        return new LineSeg3D(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
    }
    
    @Override
    public double getClosestT(Point3d point) {
        return Inter3D.nearestTOnLineSeg(p1, p2, point);
    }

    @Override
    public double[] getIsects(Plane3d plane, double tol) {
        double isectt = Inter3D.linePlaneIntersectionT(p1, getDir(), plane, tol);
        // An intersection outside [0,1] by more than tol gives NaN, and the segment then reports
        // no crossing.
        isectt = Util.clampTIfValid(isectt, 0.0, 1.0, tol);
        if (Double.isNaN(isectt)) {
            return new double[0];
        }
        return new double[] { isectt };
    }
    
    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
        Point3d p1p = plane.projectOntoPlane(p1);
        Point3d p2p = plane.projectOntoPlane(p2);
        // The points are projected onto the plane first and then moved into the plane's local
        // frame, where z is dropped.
        wlXform.transform(p1p);
        wlXform.transform(p2p);
        return new LineSeg2D(new Point2d(p1p.x, p1p.y), new Point2d(p2p.x, p2p.y));
    }
    
    @Override
    public IParametric2D transform2D(Matrix4d xform) {
        Point3d p1t = Util3D.xform(xform, p1);
        Point3d p2t = Util3D.xform(xform, p2);
        // The z value after transforming is discarded.
        return new LineSeg2D(new Point2d(p1t.x, p1t.y), new Point2d(p2t.x, p2t.y));
    }
    
    @Override
    public IParametric3D reverse() {
        // The reversed segment shares the same point objects as this one.
        return new LineSeg3D(p2, p1);
    }
}
