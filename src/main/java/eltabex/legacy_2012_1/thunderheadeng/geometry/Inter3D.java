package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.Arrays;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Utilities for performing intersections.
 * 
 * Unless otherwise noted, the intersection methods follow the convention that
 * a "line" is infinite, "ray" is positive t half of line and "line segment"
 * includes only t for 0..1, inclusive.
 * 
 */
public class Inter3D {
    public static final double DBL_EPSILON = 1.e-9;
    /**
     * Intersection of line and plane.
     * 
     * The line direction is normalized before intersecting.
     * 
     * When dotting the normalized ray direction with the plane normal, use the
     * given epsilon, because we will be using the result as a denominator.
     * Values outside the epsilon will be used directly and values inside the
     * epsilon will be interpreted as no intersection.
     * 
     * @param intersection return intersection
     * @param l1 a point on the line
     * @param l2 another point on the line
     * @param plane plane of intersection
     * @param epsilon epsilon
     * @return true if intersection found
     */
    public static boolean linePlaneIntersection(
        Point3d intersection,
        Point3d l1, 
        Point3d l2, 
        Plane3d plane,
        double epsilon )
    {
        Vector3d lineDir = new Vector3d();
        lineDir.sub(l2, l1);
        // A zero length direction makes normalize produce NaN components and the intersection NaN;
        // l1 and l2 must differ.
        lineDir.normalize();
        return linePlaneIntersection(intersection, l1, lineDir, plane, epsilon);
    }
    /**
     * Intersection of line and plane.
     * @param pointOnLine a point on the line
     * @param lineDir line direction
     * @param planeN plane
     * @param epsilon epsilon
     * @return intersection parameter, or NaN if line is parallel to plane
     */
    public static double linePlaneIntersectionT(
        Point3d pointOnLine, 
        Vector3d lineDir, 
        Plane3d planeN,
        double epsilon )
    {
        // dot is the cosine of the angle between line and normal only when both are unit length;
        // it is the divisor below.
        double dot = lineDir.x * planeN.x + 
        							lineDir.y * planeN.y +
                      lineDir.z * planeN.z;
        if (theUtil.eq0(dot, epsilon))
            return Double.NaN;
        // Plane3d holds (x,y,z,w) for ax + by + cz + w = 0. Plugging the line point gives the
        // signed distance scaled by the normal's length; dividing by dot converts that to t.
        // Example: plane z = 2 is (0,0,1,-2); from (0,0,0) along (0,0,1), t = -(-2)/1 = 2.
        return -(planeN.w + 
        					planeN.x * pointOnLine.x +
                  planeN.y * pointOnLine.y +
                  planeN.z * pointOnLine.z
                ) / dot;
    }
    /**
     * Line-plane intersection.
     * 
     * @param intersection return intersection
     * @param pointOnLine
     * @param lineDirN
     * @param planeN
     * @param epsilon
     * @return true if intersection found
     */
    public static boolean linePlaneIntersection(
        Point3d intersection, 
        Point3d pointOnLine, 
        Vector3d lineDirN,
        Plane3d planeN,
        double epsilon )
    {
        double t = 
            linePlaneIntersectionT(pointOnLine, lineDirN, planeN, epsilon);
        if (Double.isNaN(t))
            return false;
        intersection.x = pointOnLine.x + lineDirN.x * t;
        intersection.y = pointOnLine.y + lineDirN.y * t;
        intersection.z = pointOnLine.z + lineDirN.z * t;
        return true;
    }
    /**
     * Line-plane intersection. 
     * @param pointOnLine
     * @param lineDirN
     * @param planeN
     * @param epsilon
     * @return intersection point or null if no intersection
     */
    public static Point3d linePlaneIntersection(
        Point3d pointOnLine, Vector3d lineDirN,
        Plane3d planeN,
        double epsilon )
    {
        Point3d p = new Point3d();
        return linePlaneIntersection(p,pointOnLine,lineDirN,planeN,epsilon)?p:null;
    }
    /**
     * Line segment vs plane.  Returns null if intersection not within line
     * segment.
     * @param l1
     * @param l2
     * @param plane
     * @param epsilon
     * @return intersection point or null
     */
    public static Point3d lineSegPlaneIntersection(
        Point3d l1,
        Point3d l2,
        Plane3d plane,
        double epsilon )
    {
        double isectT = linePlaneIntersectionT(
            l1, Util3D.vector(l1, l2), plane, epsilon);
        if (Double.isNaN(isectT))
            return null;
        // clampTIfValid snaps t within epsilon of [0,1] onto the range and returns NaN otherwise.
        isectT = Util.clampTIfValid(isectT, 0.0, 1.0, epsilon);
        if (Double.isNaN(isectT))
            return null;
        return Util3D.linesegPoint(l1, l2, isectT);
    }
    /**
     * Ray vs plane.  Test goes from infinite line to positive t half of line.
     * @param l1
     * @param dir
     * @param plane
     * @param epsilon
     * @return intersection point or null
     */
    public static Point3d rayPlaneIntersection(
        Point3d l1,
        Vector3d dir,
        Plane3d plane,
        double epsilon )
    {
        double isectT = linePlaneIntersectionT(l1, dir, plane, epsilon);
        if (Double.isNaN(isectT))
            return null;
        // MAX_VALUE stands for an unbounded upper end, so only hits behind the ray start are
        // rejected.
        isectT = Util.clampTIfValid(isectT, 0.0, Double.MAX_VALUE, epsilon);
        if (Double.isNaN(isectT))
            return null;
        return Util3D.linePoint(l1, dir, isectT);
    }
    /**
     * Intersect line and plane along x axis.
     * 
     * Handle the case of a line parallel to the plane by testing the
     * x component of the direction against 0 within epsilon.
     * 
     * @param intersection return intersection
     * @param pointOnLine
     * @param lineDirN normalized line direction
     * @param xVal
     * @param epsilon
     * @return boolean return true if found intersection.
     */
    public static boolean lineXPlaneIntersection(
        Point3d intersection,
        Point3d pointOnLine,
        Vector3d lineDirN,
        double xVal,
        double epsilon )
    {
        if (theUtil.eq0(lineDirN.x, epsilon))
            return false;
        // Example: plane x=3 from (1,0,0) along (0.5,0.5,0): t=4, intersection (3,2,0).
        double t = (xVal - pointOnLine.x) / lineDirN.x;
        intersection.x = xVal;
        intersection.y = pointOnLine.y + lineDirN.y * t;
        intersection.z = pointOnLine.z + lineDirN.z * t;
        return true;
    }
    public static boolean lineYPlaneIntersection( 
        Point3d intersection,
        Point3d pointOnLine,
        Vector3d lineDirN,
        double yVal,
        double epsilon )
    {
        if (theUtil.eq0(lineDirN.y, epsilon))
            return false;
        double t = (yVal - pointOnLine.y) / lineDirN.y;
        intersection.x = pointOnLine.x + lineDirN.x * t;
        intersection.y = yVal;
        intersection.z = pointOnLine.z + lineDirN.z * t;
        return true;
    }
    public static boolean lineZPlaneIntersection( 
        Point3d intersection,
        Point3d pointOnLine,
        Vector3d lineDirN,
        double zVal,
        double epsilon )
    {
        if (theUtil.eq0(lineDirN.z, epsilon))
            return false;
        double t = (zVal - pointOnLine.z) / lineDirN.z;
        intersection.x = pointOnLine.x + lineDirN.x * t;
        intersection.y = pointOnLine.y + lineDirN.y * t;
        intersection.z = zVal;
        return true;
    }
    public static Point3d lineZPlaneIntersection(
        Point3d pointOnLine, 
        Vector3d lineDirN, 
        double zVal,
        double epsilon )
    {
        Point3d p = new Point3d();
        return lineZPlaneIntersection(p,pointOnLine,lineDirN,zVal,epsilon)?p:null;
    }
    /**
     * Line segment vs. convex polygon.
     * 
     * @param intersection return intersection point
     * @param l1
     * @param l2
     * @param lineDir
     * @param polyPlane
     * @param tol
     * @param polyPoints
     * @return true if intersection
     */
    public static boolean lineSegPolyIntersection(
        Point3d intersection,
        Point3d l1,
        Point3d l2,
        Vector3d lineDir,
        Plane3d polyPlane,
        double tol,
        Point3d... polyPoints )
    {
        Point3d isect = lineSegPolyIntersection(l1,l2,polyPlane,tol,polyPoints);
        if (isect!=null) {
            intersection.set(isect);
            return true;
        }
        return false;
    }
    /**
     * Line segment vs. convex polygon.
     * 
     * @param p1
     * @param p2
     * @param polyPlane
     * @param tol
     * @param polyPoints
     * @return null if no intersection or intersection point
     */
    public static Point3d lineSegPolyIntersection(
        Point3d p1,
        Point3d p2,
        Plane3d polyPlane,
        double tol,
        Point3d... polyPoints )
    {
        Vector3d lineDir = Util3D.vector(p1,p2);
        double t = linePlaneIntersectionT(p1,lineDir,polyPlane,tol);
        // Unlike the plane-only variant, t is not snapped onto [0,1]; the point is taken where the
        // line actually meets the plane.
        if (!Double.isNaN(t) && theUtil.ge0(t,tol) && theUtil.le(t,1.0,tol)) {
            Point3d p = Util3D.linePoint(p1,lineDir,t);
            if (pointInPoly(tol,p,polyPoints))
                return p;
        }
        return null;
    }
    /**
     * Line vs. convex polygon.
     * 
     * @param l1 point on line
     * @param lineDir line direction vector
     * @param polyPlane polygon plane
     * @param tol tolerance
     * @param polyPoints polygon points
     * @return intersection point or null if no intersection
     */
    public static Point3d linePolyIntersection(
        Point3d l1,
        Vector3d lineDir,
        Plane3d polyPlane,
        double tol,
        Point3d... polyPoints )
    {
        Point3d isect = new Point3d();
        return linePolyIntersection(isect,l1,lineDir,polyPlane,tol,polyPoints)?isect:null;
    }
    /**
     * Line vs. convex polygon.
     * @param intersection return intersection point
     * @param l1 point on line
     * @param lineDir line direction vector
     * @param polyPlane polygon plane
     * @param tol tolerance
     * @param polyPoints polygon points
     * @return true if intersection
     */
    public static boolean linePolyIntersection(
        Point3d intersection,
        Point3d l1,
        Vector3d lineDir,
        Plane3d polyPlane,
        double tol,
        Point3d... polyPoints )
    {
        assert (polyPoints.length>=3);
        // Only the plane hit uses the fixed DBL_EPSILON; tol applies to the in-polygon test.
        if (!linePlaneIntersection(intersection,l1,lineDir,polyPlane,Inter3D.DBL_EPSILON))
            return false;
        return pointInPoly(tol,intersection,polyPoints);
    }
        
    /**
     * Determines if a point is within a tubular region centered about a 
     * line.
     * @param l1
     * @param lineDirN
     * @param p
     * @param tolSq
     * @return true if squared distance from line is within tolSq
     */
    public static boolean linePointIntersect(
        Point3d l1,
        Vector3d lineDirN,
        Point3d p,
        double tolSq)
    {
        // Distance from the line is measured to the perpendicular foot, which needs lineDirN to be
        // unit length.
        Point3d pOnLine = linePointProximity(l1,lineDirN,p);
        Vector3d vec = new Vector3d();
        vec.sub(p, pOnLine);
        double lengthSq = vec.lengthSquared();
        return lengthSq <= tolSq;    
    }

    /**
     * Determines if a point is on a line, within a strict epsilon.
     */
    public static double pointOnLine(Point3d l1, Vector3d vec, Point3d p, double tolSq) {
        // Parallel test between the line vector and the vector to p; p equal to l1 gives a zero
        // vector.
        if (!Util3D.areParallel(vec, Util3D.vector(l1,p), tolSq))
            return Double.NaN;
        return nearestTOnLine(l1, vec, p);
    }

    /**
     * Calculates the parameterized position t along given line which is 
     * the nearest point on line to p.  We assume vec is not a zero
     * vector.
     * @param l1
     * @param vec
     * @param p
     * @return parameterized t
     */
    public static double nearestTOnLine(
        Point3d l1, Vector3d vec, Point3d p )
    {
        // Dividing by the squared length makes t come out in units of vec even when vec is not
        // normalized.
        double lensq = vec.x*vec.x + vec.y*vec.y + vec.z*vec.z;
        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;
        return (vec.x*dx + vec.y*dy  + vec.z*dz) / lensq;
    }
    /**
     * Parameterized t on segment which is nearest to point.  Will clamp to 
     * 0.0 or 1.0 if point is outside segment.
     * @param l1
     * @param l2
     * @param p
     * @return parameterized t in [0,1]
     */
    public static double nearestTOnLineSeg(
        Point3d l1, Point3d l2, Point3d p )
    {
        double v1x = l2.x - l1.x;
        double v1y = l2.y - l1.y;
        double v1z = l2.z - l1.z;
        double lensq = v1x*v1x + v1y*v1y + v1z*v1z;
        // A degenerate segment has every point equal to l1, so t = 0.
        if (lensq == 0.0)
            return 0.0;
        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;
        double dot = v1x*dx + v1y*dy + v1z*dz;
        // Comparing the raw dot with lensq clamps without dividing: dot <= 0 is before l1 and dot
        // >= lensq is past l2.
        if (dot<=0.0)
            return 0.0;
        if (dot>=lensq)
            return 1.0;
        return dot / lensq;
    }
    /**
     * Square of the distance of the nearest point on line 
     * (not segment) from p. 
     * 
     * We avoid generating proximity p to boost performance.
     */
    public static double distSqToNearestPtOnLine(
        Point3d l1, 
        Vector3d vec, 
        Point3d p) 
    {
        double lensq = vec.x*vec.x + vec.y*vec.y + vec.z*vec.z;
        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;
        double dot = vec.x*dx + vec.y*dy + vec.z*dz;
        // Pythagoras: |d|^2 minus the squared projection length. Rounding can give a slightly
        // negative value here, unlike the segment version, which clamps at 0.
        return dx*dx + dy*dy + dz*dz - dot*dot / lensq;
    }
    /**
     * Square of the distance of the nearest point on segment from p. 
     * 
     * We avoid generating proximity p to boost performance.
     */
    public static double distSqToNearestPtOnLineSeg(
        Point3d l1, 
        Point3d l2, 
        Point3d p) 
    {
        double v1x = l2.x - l1.x;
        double v1y = l2.y - l1.y;
        double v1z = l2.z - l1.z;
        double lensq = v1x*v1x + v1y*v1y + v1z*v1z;
        if (lensq == 0.0)
            return p.distanceSquared(l1);
        double v2x = p.x - l1.x;
        double v2y = p.y - l1.y;
        double v2z = p.z - l1.z;
        double dot = v1x*v2x + v1y*v2y + v1z*v2z;
        if (dot <= 0.0)
            return p.distanceSquared(l1);
        if (dot >= lensq)
            return p.distanceSquared(l2);
        // The max keeps rounding from returning a tiny negative squared distance.
        return Math.max(0.0,
               v2x*v2x + v2y*v2y + v2z*v2z - dot*dot/lensq);
    }
    /**
     * Nearest point on line (not segment) from p.
     */
    public static Point3d nearestPointOnLine(
        Point3d l1, 
        Vector3d vec, 
        Point3d p) 
    {
        double t = nearestTOnLine(l1,vec,p);
        return Util3D.linePoint(l1,vec,t);
    }
    /**
     * Nearest point on line segment from p.
     */
    public static Point3d nearestPointOnLineSeg(
        Point3d l1, 
        Point3d l2, 
        Point3d p) 
    {
        double t = nearestTOnLineSeg(l1,l2,p);
        return Util3D.linesegPoint(l1,l2,t);
    }
    /**
     * Determines if a point is on a line segment, within a strict epsilon.
     */
    public static double pointOnLineSeg(
        Point3d l1, 
        Point3d l2, 
        Point3d p, 
        double tolSq ) 
    {
        double t = pointOnLine(l1, Util3D.vector(l1,l2), p, tolSq);
        if (Double.isNaN(t))
            return t;
        double[] ts = new double[] { t };
        // clampTIfValid's array form reports success and updates ts[0] in place.
        return Util.clampTIfValid(ts, 0.0, 1.0, tolSq) ? ts[0] : Double.NaN;
    }
    /**
     * Coplanar line segment/line segment intersection
     */
    public static Point3d copLineSegLineSeg(
        Point3d l1a, 
        Point3d l1b, 
        Point3d l2a, 
        Point3d l2b,
        double tolerance) 
    {
        double[] st = copLineSegLineSegT(l1a,l1b,l2a,l2b,tolerance);
        if (st==null)
            return null;
        return Util3D.linesegPoint(l1a, l1b, st[0]);
    }
/**
     * Coplanar line segment/line segment intersection.
     * @param l1a line 1 point a
     * @param l1b line 1 point b
     * @param l2a line 2 point a
     * @param l2b line 2 point b
     * @param tolerance Tolerance for value and epsilon.
     * @return Parameterized t on segment 1 and segment 2, or null if no intersection.
     */
    public static double[] copLineSegLineSegT(
        Point3d l1a, 
        Point3d l1b, 
        Point3d l2a, 
        Point3d l2b, 
        double tolerance) 
    {
        Vector3d a = Util3D.vector(l1a,l1b);
        Vector3d b = Util3D.vector(l2a,l2b);
        double[] st = new double[2];
        if (!copLineLine(l1a,a,l2a,b,st,tolerance))
            return null;
        if (!Util.clampTIfValid(st,0.0,1.0, tolerance))
            return null;
        return st;
    }
    /**
     * Determine if four points lie in the same plane.
     * @param l1a Line 1 endpoint.
     * @param l1b Line 1 endpoint.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param tol 
     * @return True if points are coplanar.
     */
    public static boolean areCoplanar(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double tol) {
        Plane3d plane = new Plane3d(l1a,l1b,l2a);
        double dot = plane.dot(l2b);
        // Plane value of l2b; for a unit normal this is its signed distance from the plane of the
        // other three points.
        return Math.abs(dot) <= tol;        
    }
  /**
   * @param l1a One point on line 1.
   * @param a Direction vector of line 1.
   * @param l2a One point on line 2.
   * @param b Direction vector of line 2.
   * @param st Output parameters for line1.p(0) + t[0] * line1.v = line2.p(0) + t[1] * line2.v
   *   st must be an array of at least size 2.
   * @param valTol Tolerance for value.
   * @return false if the lines are parallel.  Intersection parameters are stored in st.
   */
  public static boolean copLineLine(
      Point3d l1a, 
      Vector3d a, 
      Point3d l2a, 
      Vector3d b, 
      double[] st, 
      double valTol) 
  {
      assert(st.length>=2);
      Vector3d acb = Util3D.cross(a, b);
      double acbLenSq = acb.lengthSquared();
      // The length of a x b is |a||b| sin(angle), so the tolerance applies to that product and not
      // to the angle alone.
      if (theUtil.eq0(Math.sqrt(acbLenSq), valTol))
          return false;
      double invACBLenSq = 1.0 / acbLenSq;
      Vector3d c = Util3D.vector(l1a, l2a);
      Vector3d temp = new Vector3d();
      /* c x b / axb */
      temp.cross(c,b);
      // t = ((c x b).(a x b)) / |a x b|^2 is the standard solution of l1a + t*a = l2a + s*b for
      // coplanar lines. Example: a=(1,0,0), b=(0,1,0), c=(2,3,0): c x b=(0,0,2), a x b=(0,0,1), t
      // = 2.
      st[0] = Util3D.dot(temp, acb) * invACBLenSq;
      /* c x a / axb */
      acb.negate();
      c.negate();
      temp.cross(c,a);
      st[1] = Util3D.dot(temp, acb) * invACBLenSq;
      return true;
  }
  public static boolean copLineLineSeg(
      Point3d l1a, 
      Vector3d l1Dir, 
      Point3d l2a, 
      Point3d l2b, 
      double[] st,
      double valTol, 
      double epsTol) 
  {
      Vector3d l2Dir = Util3D.vector(l2a,l2b);
      if (!copLineLine(l1a,l1Dir,l2a,l2Dir,st,valTol))
          return false;
      else {
          // Only the segment parameter is constrained; line 1 stays infinite.
          st[1] = Util.clampTIfValid( st[1], 0.0, 1.0, epsTol);
          return !Double.isNaN(st[1]);
      }
  }
  /**
   * @return the nearest point on (infinite) line to p. 
   */
  public static Point3d linePointProximity(
      Point3d l1, 
      Vector3d lineDirN, 
      Point3d p) 
  {
      Vector3d dir = new Vector3d(lineDirN);
      Vector3d pvec = new Vector3d();
      pvec.sub(p,l1); 
      double dot = dir.dot(pvec);
      // Valid only for a unit lineDirN; otherwise the foot point is scaled wrongly.
      dir.scale(dot);
      Point3d pOnLine = new Point3d();                  
      pOnLine.add(l1, dir);
      return pOnLine;
  }
    /**
     * Line/line segment intersection. 
     * @param l1a point on line 1
     * @param line1Dir A line's normalized direction vector.
     * @param l2a point on line 2
     * @param l2b point on line 2
     * @param tolSq Squared distance tolerance.
     * @return Intersection point or null if lines do not intersect.
     */
    public static Point3d lineLineSegIntersection(
        Point3d l1a,
        Vector3d line1Dir, 
        Point3d l2a,
        Point3d l2b,      
        double tolSq ) 
    {
        Vector3d line2Dir = new Vector3d();
        line2Dir.sub(l2b,l2a);
        return lineLineSegIntersection(l1a,line1Dir,l2a,l2b,line2Dir,tolSq);
    }
    /**
     * Line/line segment intersection. 
     * @param l1a point on line 1
     * @param line1Dir A line's normalized direction vector.
     * @param l2a point on line 2
     * @param l2b point on line 2
     * @param line2Dir A line's normalized direction vector.
     * @param tolSq Squared distance tolerance.
     * @return Intersection point or null if lines do not intersect.
     */
    public static Point3d lineLineSegIntersection(
        Point3d l1a,
        Vector3d line1Dir, 
        Point3d l2a,
        Point3d l2b,
        Vector3d line2Dir,      
        double tolSq ) 
    {
        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        boolean prox = lineLineSegProximity(p1,p2,l1a,line1Dir,l2a,l2b,line2Dir);
        if (!prox)
            return null;
        Vector3d diff = new Vector3d();
        diff.sub(p2, p1);
        double lengthSq = diff.lengthSquared();
        // Distance between the closest points within the tolerance means the lines meet; the point
        // on line 1 is returned.
        if(lengthSq<= tolSq){
            return p1;
        }
        return null;
    }
    /**
     * Line segment/line segment intersection.
     * @param l1a Line 1 endpoint.
     * @param l1b Line 1 endpoint.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param tol Tolerance for value and epsilon.
     * @return Array of parameterized t in [0,1] on line 1 and line 2.  Null if no intersection.
     */
    public static double[] lineSegLineSegIntersection(
        Point3d l1a, 
        Point3d l1b, 
        Point3d l2a, 
        Point3d l2b, 
        double tol) 
    {
        double [] proxt = lineSegLineSegProximityT(l1a, l1b, l2a, l2b, tol);
        if (proxt == null)
            return null;
        Point3d pl1 = Util3D.linesegPoint(l1a, l1b, proxt[0]);
        Point3d pl2 = Util3D.linesegPoint(l2a, l2b, proxt[1]);
        // Closest points are clamped separately, so a near miss beyond the ends is rejected by
        // this distance test.
        return  pl1.distance(pl2)<=tol ? proxt : null;
    }

    /**
     * Find overlap of two collinear line segments.
     * @param l1a Line 1 endpoint.
     * @param l1b Line 1 endpoint.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param tol Tolerance for value and epsilon.
     * @return Array of parameterized t in [0,1] on line 1 of overlap.  Null if no overlap.
     */
    public static double[] lineSeglineSegOverlap(
        Point3d l1a, 
        Point3d l1b, 
        Point3d l2a, 
        Point3d l2b, 
        double tol) 
    {
        Vector3d seg1Dir = Util3D.vector(l1a, l1b);
        Vector3d seg2Dir = Util3D.vector(l2a, l2b);

        //both segs must be coaxial
        if(!Util3D.areAligned(l1a, seg1Dir, l2a, seg2Dir, tol)){
            return null;
        }

        // Both l2 ends are expressed as t on segment 1, so overlap is measured in segment 1's
        // parameters.
        double t1 = nearestTOnLine(l1a, seg1Dir, l2a);
        double t2 = nearestTOnLine(l1a, seg1Dir, l2b);


        double[] ts = Util.clampTRange(t1, t2);

        // Overlap must lie within (0,1) and not be a single point
        if((ts[0]<1.0)&&(ts[1]>0.0)&&(ts[0] != ts[1])){
            return ts;
        }
        return null;
    }

    /**
     * Line/line proximity. 
     * @param l1a point on line 1
     * @param line1Dir A line's normalized direction vector.
     * @param l2a point on line 2
     * @param line2Dir A line's normalized direction vector.
     * @return Array of parameterized t on line 1 and line 2 of near points, or null if parallel.
     */
    public static double[] lineLineProximityT(
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Vector3d line2Dir,
        double tol) 
    {
        // Cross the vectors and the intersection will lie in a plane
        // defined by the cross product vector.  Form two lines on this
        // plane and calculate the intersection.
        Vector3d cross = new Vector3d();
        cross.cross(line1Dir,line2Dir);
        // Parallel directions leave no unique pair of closest points.
        if (theUtil.eq0(cross.length(),tol))
            return null;
        double[] t = new double[2];
        // Now calculate intersection for line 1
        Vector3d normal2 = new Vector3d();
        // normal2 is perpendicular to line 2 and lies in the plane holding line 2 and the common
        // perpendicular; line 1 crosses that plane at its closest point to line 2.
        normal2.cross(cross,line2Dir);
        normal2.normalize();
        Plane3d p2 = Util3D.getPlane(normal2,l2a);
        t[0] = linePlaneIntersectionT(l1a,line1Dir,p2,tol);
        
        Vector3d normal1 = new Vector3d();
        normal1.cross(cross,line1Dir);
        normal1.normalize();
        Plane3d p1 = Util3D.getPlane(normal1,l1a);
        t[1] = linePlaneIntersectionT(l2a,line2Dir,p1,tol);
        return t;
    }
    
    /**
     * Line segment/line segment proximity.
     * @param l1a Line 1 endpoint.
     * @param l1b Line 1 endpoint.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param tol Tolerance for epsilon.
     * @return Array of parameterized t on line 1 and line 2 of near points in [0,1].  Null if none.
     */
    public static double[] lineSegLineSegProximityT(
        Point3d l1a, 
        Point3d l1b, 
        Point3d l2a, 
        Point3d l2b, 
        double tol) 
    {
        Vector3d l1Dir = Util3D.vector(l1a,l1b);
        Vector3d l2Dir = Util3D.vector(l2a,l2b);
        double[] t = lineLineProximityT(l1a,l1Dir,l2a,l2Dir,tol);
        if (t == null)
            return null;
        // Each t is clamped on its own, which can differ from the true closest pair of segments
        // near the ends.
        Util.clampTs(t,0.0,1.0);
        return t;
    }
    /**
     * Line/line segment proximity.
     * @param l1a Line 1 point.
     * @param line1Dir Line 1 direction vector.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param tol Tolerance for epsilon.
     * @return Array of parameterized t on line 1 and line 2 (clamped to [0,1]) of near points.  Null if none.
     */
    public static double[] lineLineSegProximityT(
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Point3d l2b, 
        double tol) 
    {
        Vector3d l2Dir = Util3D.vector(l2a,l2b);
        double[] t = lineLineProximityT(l1a,line1Dir,l2a,l2Dir,tol);
        if (t == null)
            return null;
        // Only the segment parameter is clamped; line 1 is infinite.
        t[1] = Util.clampT(t[1],0.0,1.0);
        return t;
    }
    
    /**
     * Line segment/line segment proximity.
     * @param p1a A line's first endpoint.
     * @param p2a A line's second endpoint.
     * @param dira A line's normalized direction vector.
     * @param p1b B line's first endpoint.
     * @param p2b B line's second endpoint.
     * @param dirb B line's normalized direction vector.
     * @param closestOnLine1 A line's closest point on line.
     * @param closestOnLine2 B line's closest point on line.
     * @return true if lines are not parallel.
     */
    public static boolean lineSegLineSegProximity(
        Point3d p1a, 
        Point3d p2a, 
        Vector3d dira, 
        Point3d p1b, 
        Point3d p2b, 
        Vector3d dirb, 
        Point3d closestOnLine1,
        Point3d closestOnLine2) 
    {
        return lineSegLineSegProximity(p1a,p2a,dira,p1b,p2b,dirb,closestOnLine1,closestOnLine2,DBL_EPSILON);
    }
    /**
     * @param p1a A line's first endpoint.
     * @param p2a A line's second endpoint.
     * @param dirNa A line's normalized direction vector.
     * @param p1b B line's first endpoint.
     * @param p2b B line's second endpoint.
     * @param dirNb B line's normalized direction vector.
     * @param closestOnLine1 A line's closest point on line.
     * @param closestOnLine2 B line's closest point on line.
     * @param tol Tolerance for parallel test.
     * @return true if lines are not parallel.
     */
    public static boolean lineSegLineSegProximity(
        Point3d p1a, 
        Point3d p2a, 
        Vector3d dirNa, 
        Point3d p1b, 
        Point3d p2b, 
        Vector3d dirNb, 
        Point3d closestOnLine1,
        Point3d closestOnLine2,
        double tol) 
    {
        double[] t = lineSegLineSegProximityT(p1a,p2a,p1b,p2b,tol);
        if (t == null)
            return false;
        if (closestOnLine1!=null)
            closestOnLine1.set(Util3D.linesegPoint(p1a,p2a,t[0]));
        if (closestOnLine2!=null)
            closestOnLine2.set(Util3D.linesegPoint(p1b,p2b,t[1]));
        return true;
    }
    /**
     * @param closestOnLine1 Closest point on line 1.  This will be filled in with the closest point on line 1 
     *     if not null.
     * @param closestOnLine2 Closest point on line 2.  This will be filled in with the closest point on line 2 
     *     if not null.
     * @param l1a Line 1 point.
     * @param line1Dir Normalized direction vector.
     * @param l2a Line 2 point.
     * @param line2Dir Normalized direction vector.
     * @return Returns true if valid proximity.
     */
    public static boolean lineLineProximity(
        Point3d closestOnLine1,
        Point3d closestOnLine2,
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Vector3d line2Dir) 
    {
        return lineLineProximity(closestOnLine1,closestOnLine2,l1a,line1Dir,l2a,line2Dir,DBL_EPSILON);
    }
    /**
     * @param closestOnLine1 Closest point on line 1.  This will be filled in with the closest point on line 1 
     *     if not null.
     * @param closestOnLine2 Closest point on line 2.  This will be filled in with the closest point on line 2 
     *     if not null.
     * @param l1a Line 1 point.
     * @param line1Dir Normalized direction vector.
     * @param l2a Line 2 point.
     * @param line2Dir Normalized direction vector.
     * @param tol Tolerance to accept as valid solution.
     * @return Returns true if valid proximity.
     */
    public static boolean lineLineProximity(
        Point3d closestOnLine1,
        Point3d closestOnLine2,
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Vector3d line2Dir,
        double tol) 
    {
        double[] proxt = lineLineProximityT(l1a,line1Dir,l2a,line2Dir,tol);
        if (proxt==null)
            return false;
        if (closestOnLine1 != null)
            closestOnLine1.set(Util3D.linePoint(l1a, line1Dir, proxt[0]));
        if (closestOnLine2 != null)
            closestOnLine2.set(Util3D.linePoint(l2a, line2Dir, proxt[1]));
        return true;
    }

    /**
     * Line/line segment proximity.  
     * @param closestOnLine1 Closest point on line 1.  This will be filled in with the closest point on line 1 
     *     if not null.
     * @param closestOnLine2 Closest point on line 2.  This will be filled in with the closest point on line 2 
     *     if not null.
     * @param l1a Line 1 point.
     * @param line1Dir Normalized direction vector.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @return Returns true if proximity found, false otherwise.
     */
    public static boolean lineLineSegProximity(
        Point3d closestOnLine1,
        Point3d closestOnLine2,
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Point3d l2b) 
    {
        Vector3d line2Dir = new Vector3d();
        line2Dir.sub(l2b,l2a);
        return lineLineSegProximity(closestOnLine1,closestOnLine2,l1a,line1Dir,l2a,l2b,line2Dir);
   }
    /**
     * Line/line segment proximity.  
     * @param closestOnLine1 Closest point on line 1.  This will be filled in with the closest point on line 1 
     *     if not null.
     * @param closestOnLine2 Closest point on line 2.  This will be filled in with the closest point on line 2 
     *     if not null.
     * @param l1a Line 1 point.
     * @param line1Dir Line 1 normalized direction vector.
     * @param l2a Line 2 endpoint.
     * @param l2b Line 2 endpoint.
     * @param line2Dir Line 2 normalized direction.
     * @return Returns true if proximity found, false otherwise.
     */
    public static boolean lineLineSegProximity(
        Point3d closestOnLine1,
        Point3d closestOnLine2,
        Point3d l1a, 
        Vector3d line1Dir, 
        Point3d l2a, 
        Point3d l2b,
        Vector3d line2Dir) 
    {
        double[] t = lineLineSegProximityT(l1a,line1Dir,l2a,l2b,DBL_EPSILON);
        if (t==null)
            return false;
        if (closestOnLine1 != null)
            closestOnLine1.set(Util3D.linePoint(l1a, line1Dir, t[0]));
        if (closestOnLine2 != null)
            closestOnLine2.set(Util3D.linesegPoint(l2a, l2b, t[1]));
        return true;
    }
    /** Return true if point's projection onto lineDir lies between the segment endpoints' projections. */
    public static boolean pointWithinSeg(
        Point3d point, 
        Point3d la, 
        Point3d lb, 
        Vector3d lineDir)
    {
        double testDot = Util3D.dot(lineDir, point);
        double p1Dot = Util3D.dot(lineDir, la);
        double p2Dot = Util3D.dot(lineDir, lb);
        
        // Outside only if strictly beyond both ends along lineDir; equal projections count as
        // within.
        if ( (testDot < p1Dot && testDot < p2Dot) ||
                        (testDot > p1Dot && testDot > p2Dot)){
            return false;
        }

        return true;
    }
    /**
     * Constrain point to be in front of the planed defined by (pOnPlane,plane)
     * by projecting back onto pOnPlane.
     * @param point point to be constrained
     * @param pOnPlane a point on the plane
     * @param n plane normal
     * @return true if point constrained (was behind plane)
     */
    public static boolean constrainPoint(
        Point3d point, 
        Point3d pOnPlane, 
        Vector3d n) 
    {
        if (Util3D.isPointBehindPlane(point,pOnPlane,n)) {
            // Moved to the given plane point itself, not the perpendicular foot on the plane.
            point.set(pOnPlane);
            return true;
        }
        return false;
    }
    /** Returns t along line of intersection with plane x=planex, or NaN if line is parallel to plane. */
    public static double lineXPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planex, double tol) {
        // Direction nearly parallel to the plane x = planex has no single crossing.
        if (theUtil.eq0(lineDir.x, tol))
            return Double.NaN;
        // Example: pOnLine.x=1, lineDir.x=2, planex=5 gives t = (5-1)/2 = 2.
        return (planex-pOnLine.x) / lineDir.x;
    }
    public static double lineYPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planey, double tol) {
        if (theUtil.eq0(lineDir.y, tol))
            return Double.NaN;
        return (planey - pOnLine.y) / lineDir.y;
    }
    public static double lineZPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planez, double tol) {
        if (theUtil.eq0(lineDir.z, tol))
            return Double.NaN;
        return (planez - pOnLine.z) / lineDir.z;
    }
    /** 
     * Return t along line intersecting plane 
     * within face bounds, or NaN.
     * 
     * @param lineDirN direction of line.
     * @return t of intersection or NaN
     */
    public static double lineXFaceIsect(
        Point3d pOnLine, 
        Vector3d lineDirN, 
        double ymin, double ymax, 
        double zmin, double zmax, 
        double x, 
        double vtol ) 
    {
        double t = lineXPlaneIsect( pOnLine, lineDirN, x, vtol );
        if (Double.isNaN(t))
            return t;
        double iy = pOnLine.y + lineDirN.y*t;
        double iz = pOnLine.z + lineDirN.z*t;
        // Bounds are tested with vtol slack, so a hit just outside an edge of the face still
        // counts.
        if (theUtil.le(ymin, iy, vtol) &&
            theUtil.le(iy, ymax, vtol) &&
            theUtil.le(zmin, iz, vtol) &&
            theUtil.le(iz, zmax, vtol) )
        {
            return t;
        } else
            return Double.NaN;
    }
    public static double lineYFaceIsect(
        Point3d pOnLine, 
        Vector3d lineDirN, 
        double xmin, double xmax, double zmin, double zmax, double y, double vtol ) {
        double t = lineYPlaneIsect(pOnLine, lineDirN, y, vtol);
        if (Double.isNaN(t))
            return t;
        double ix = pOnLine.x + lineDirN.x*t;
        double iz = pOnLine.z + lineDirN.z*t;
        if (theUtil.le(xmin, ix, vtol) &&
            theUtil.le(ix, xmax, vtol) &&
            theUtil.le(zmin, iz, vtol) &&
            theUtil.le(iz, zmax, vtol) )
        {
            return t;
        } else
            return Double.NaN;
    }
    public static double lineZFaceIsect( 
        Point3d pOnLine, 
        Vector3d lineDirN, 
        double xmin, double xmax, double ymin, double ymax, double z, double vtol ) {
        double t = lineZPlaneIsect(pOnLine, lineDirN, z, vtol);
        if (Double.isNaN(t))
            return t;
        double ix = pOnLine.x + lineDirN.x*t;
        double iy = pOnLine.y + lineDirN.y*t;
        if (theUtil.le(xmin, ix, vtol) &&
            theUtil.le(ix, xmax, vtol) &&
            theUtil.le(ymin, iy, vtol) &&
            theUtil.le(iy, ymax, vtol) )
        {
            return t;
        } else
            return Double.NaN;
    }
    /**
     * Return t along ray of intersection with the face at x, or NaN.
     * A t slightly negative within ttol is clamped to 0.
     * 
     * @param lineDirN
     * @param ymin
     * @param ymax
     * @param zmin
     * @param zmax
     * @param x
     * @return isect or NaN
     */
    public static double rayXFaceIsect( 
        Point3d p1, Vector3d lineDirN, double ymin, double ymax, double zmin, double zmax, double x, double vtol, double ttol ) 
    {
        double result = lineXFaceIsect( p1, lineDirN, ymin, ymax, zmin, zmax, x, vtol );
        if (Double.isNaN(result))
            return result;
        // A t more negative than ttol is behind the ray start; a slightly negative t within ttol
        // is snapped to the start.
        if (theUtil.lt0(result,ttol)) {
            return Double.NaN;
        } else
            return (result<0.0) ? 0.0 : result;
    }
    /**
     * Return t along ray of intersection with the face at y, or NaN.
     * A t slightly negative within ttol is clamped to 0.
     * @param lineDirN
     * @param xmin
     * @param xmax
     * @param zmin
     * @param zmax
     * @param y
     * @param vtol 
     * @param ttol  
     * @return isect or NaN
     */
    public static double rayYFaceIsect( 
        Point3d p1, Vector3d lineDirN, double xmin, double xmax, double zmin, double zmax, double y, double vtol, double ttol ) 
    {
        double result = lineYFaceIsect( p1, lineDirN, xmin, xmax, zmin, zmax, y, vtol );
        if (Double.isNaN(result))
            return result;
        if (theUtil.lt0(result,ttol)) {
            return Double.NaN;
        } else
            return (result<0.0) ? 0.0 : result;
    }
    public static double rayZFaceIsect( 
        Point3d p1, Vector3d lineDirN, double xmin, double xmax, double ymin, double ymax, double z, double vtol, double ttol ) 
    {
        double result = lineZFaceIsect( p1, lineDirN, xmin, xmax, ymin, ymax, z, vtol );
        if (Double.isNaN(result))
            return result;
        if (theUtil.lt0(result,ttol)) {
            return Double.NaN;
        } else
            return (result<0) ? 0 : result;     
    }
    /**
     * Return t along line segment intersecting plane 
     * within face bounds, or NaN.
     * 
     * @param lineDirN is the line direction
     * @return t of intersection or NaN
     */
    public static double linesegXFaceIsect(
        Point3d p1, 
        Point3d p2, 
        Vector3d lineDirN,
        double ymin, double ymax, 
        double zmin, double zmax, 
        double x,
        double vtol,
        double ttol)
    {
        double result = lineXFaceIsect(p1, lineDirN, ymin, ymax, zmin, zmax, x, vtol);
        if (Double.isNaN(result))
            return result;
        // Rejects t outside [0,1] beyond ttol and snaps those within ttol onto the range. Since
        // lineDirN scales t, this [0,1] test only matches the segment when lineDirN is p2 - p1.
        return Util.clampTIfValid(result,0.0,1.0,ttol);
    }
    public static double linesegYFaceIsect(
        Point3d p1, 
        Point3d p2, 
        Vector3d lineDirN,
        double xmin, double xmax, 
        double zmin, double zmax, 
        double y,
        double vtol,
        double ttol)
    {
        double result = lineYFaceIsect(p1, lineDirN, xmin, xmax, zmin, zmax, y, vtol);
        if (Double.isNaN(result))
            return result;
        return Util.clampTIfValid(result,0.0,1.0,ttol);
    }
    public static double linesegZFaceIsect(
        Point3d p1, 
        Point3d p2, 
        Vector3d lineDirN,
        double xmin, double xmax, 
        double ymin, double ymax, 
        double z,
        double vtol,
        double ttol)
    {
        double result = lineZFaceIsect(p1, lineDirN, xmin, xmax, ymin, ymax, z, vtol);
        if (Double.isNaN(result))
            return result;
        return Util.clampTIfValid(result,0.0,1.0,ttol);
    }
    /** Ray to AABB intersection.  Check for face intersections along each axis
     * using constrained planar endcaps.  Here the T values are
     * clamped to begin at 0.
     * @param l1
     * @param lineDirN
     * @param boxmin
     * @param boxmax
     * @param vtol
     * @return array of parameterized T values, or null if no intersection
     */
    public static double[] rayAABoxIsect(Point3d l1, Vector3d lineDirN, Point3d boxmin, Point3d boxmax, double vtol) {
        double [] isect = lineAABoxIsect(l1, lineDirN, boxmin, boxmax, vtol);
        if (isect == null)
            return null;
        // vtol is a distance, so it is divided by the direction's length to get a tolerance in t
        // units.
        double ttol = vtol / lineDirN.length();
        // The box lies wholly behind the ray origin.
        if (theUtil.lt0(isect[1],ttol))
            return null;
        // An origin inside the box gives a negative entry, which is moved to the origin.
        if (isect[0] < 0.0) isect[0] = 0.0;
        if (isect[1] < 0.0) isect[1] = 0.0;
        return isect;
    }
    public static double[] linesegAABoxIsect(Point3d l1, Point3d l2, Vector3d lineDirN, Point3d boxmin, Point3d boxmax, double vtol) {
        double [] isect = lineAABoxIsect(l1, lineDirN, boxmin, boxmax, vtol);
        if (isect == null)
            return null;
        double ttol = vtol / lineDirN.length();
        boolean lt0 = theUtil.lt0(isect[1],ttol);
        // Hits entirely before l1 or after the end point make the segment miss; anything else is
        // clamped to [0,1].
        boolean lt1 = theUtil.gt(isect[0],1.0,ttol);
        if (lt0||lt1)
            return null;
        Util.clampTs(isect,0.0,1.0);
        return isect;
    }
    /** Line to AABB intersection.  Check for face intersections along each axis
     * using constrained planar endcaps.
     * @return minimum and maximum t of face intersections, or null if none
     */
    public static double[] lineAABoxIsect(Point3d l1, Vector3d lineDirN, Point3d boxmin, Point3d boxmax, double vtol) {
        // Sentinels: if no face is hit, both stay unchanged and the line misses the box.
        double mint = Double.MAX_VALUE;
        double maxt = -Double.MAX_VALUE;
        double t;
        // Each face is a plane clipped to the box extent, so the earliest and latest face hits
        // bound the part of the line inside the box.
        t = lineXFaceIsect(l1, lineDirN, boxmin.y, boxmax.y, boxmin.z, boxmax.z, boxmin.x, vtol);
        if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;            
        }
        t = lineXFaceIsect(l1, lineDirN, boxmin.y, boxmax.y, boxmin.z, boxmax.z, boxmax.x, vtol);
        if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;            
        }
        t = lineYFaceIsect(l1, lineDirN, boxmin.x, boxmax.x, boxmin.z, boxmax.z, boxmin.y, vtol);
            if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;            
        }
        t = lineYFaceIsect(l1, lineDirN, boxmin.x, boxmax.x, boxmin.z, boxmax.z, boxmax.y, vtol);
        if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;            
        }
        t = lineZFaceIsect(l1, lineDirN, boxmin.x, boxmax.x, boxmin.y, boxmax.y, boxmin.z, vtol);
        if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;            
        }
        t = lineZFaceIsect(l1, lineDirN, boxmin.x, boxmax.x, boxmin.y, boxmax.y, boxmax.z, vtol);
        if (!Double.isNaN(t)) {
            if (t < mint) mint = t;
            if (t > maxt) maxt = t;
            
        }
        // One hit means the line only touches an edge or corner; mint and maxt are then equal.
        if ( (mint==Double.MAX_VALUE) || (maxt==-Double.MAX_VALUE))
            return null;
        return new double[] {mint,maxt};
    }
    /** Returns true if point is within bounding box extents. */
    private static boolean pointInsideAABB(Point3d p, Point3d min, Point3d max) {
        return (min.x<=p.x && p.x<=max.x &&
                        min.y<=p.y && p.y<=max.y &&
                        min.z<=p.z && p.z<=max.z);
    }
    /** Static sphere - sphere intersection. */
    public static boolean sphereSphereIsect(Point3d p1, double r1, Point3d p2, double r2, double epsilon) {
        // Separation is the center distance minus both radii; strictly below -epsilon means
        // overlap, so touching spheres do not count.
        return (p1.distance(p2)-r1-r2) < -epsilon;
    }
    
    @Deprecated
    public static int sphereContainsAABB(Point3d sphereCenter, double sphereRadiusSq, Point3d aabbMin, Point3d aabbMax){
        return Containment.convert(testSphereAABB(sphereCenter, sphereRadiusSq, aabbMin, aabbMax));
    }

    public static eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment testSphereAABB(
        Point3d sphereCenter, 
        double sphereRadiusSq, 
        Point3d aabbMin, 
        Point3d aabbMax )
    {
        double dxm = sphereCenter.x - aabbMin.x;
        double dym = sphereCenter.y - aabbMin.y;
        double dzm = sphereCenter.z - aabbMin.z;
        double dxM = sphereCenter.x - aabbMax.x;
        double dyM = sphereCenter.y - aabbMax.y;
        double dzM = sphereCenter.z - aabbMax.z;
        double dxmSq = dxm*dxm;
        double dymSq = dym*dym;
        double dzmSq = dzm*dzm;
        double dxMSq = dxM*dxM;
        double dyMSq = dyM*dyM;
        double dzMSq = dzM*dzM;
        double minsq = dxmSq + dymSq + dzmSq;
        double maxsq = dxMSq + dyMSq + dzMSq;
        // Each corner is tested against the sphere; both corners inside is taken as the whole box
        // inside, and one corner inside means they intersect.
        boolean minInside = minsq <= sphereRadiusSq;
        boolean maxInside = maxsq <= sphereRadiusSq;
        if (minInside&&maxInside)
            return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INSIDE;
        if (minInside||maxInside)
            return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INTERSECTS;

        // Find closest point.
        double d = 0.0;
        if (sphereCenter.x < aabbMin.x)
            d += dxmSq;
        else 
        if (sphereCenter.x > aabbMax.x)
            d += dxMSq;

        if (sphereCenter.y < aabbMin.y)
            d += dymSq;
        else 
        if (sphereCenter.y > aabbMax.y)
            d += dyMSq;

        if (sphereCenter.z < aabbMin.z)
            d += dzmSq;
        else 
        if (sphereCenter.z > aabbMax.z)
            d += dzMSq;

        // Closest box point within the radius means they overlap but, given the corner tests
        // above, the box is not inside.
        return d <= sphereRadiusSq 
                        ? eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INTERSECTS 
                        : eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.OUTSIDE;
    }

    /**
     * Returns true if point is inside or on the boundary of a convex polygon.
     */
    public static boolean pointInPoly(double tol, Point3d pt, Point3d ... polyPoints)
    {
        // ON_BOUNDARY also counts as inside here.
        return classifyConvexPolyPoint(tol, pt, polyPoints).positive;
    }
    
    /**Classification of a point.*/
    public static enum PointClassify {
        /**Point is inside.*/
        INSIDE( true ),
        /**Point is on the boundary.*/
        ON_BOUNDARY( true ),
        /**Point is outside.*/
        OUTSIDE( false );
        
        /**Positive for inside/on_boundary results.*/
        public final boolean positive;
        private PointClassify( boolean positive ){
            this.positive = positive;
        }
    }

    /** Classifies point against a convex poly. */
    public static PointClassify classifyConvexPolyPoint(
        double tol, 
        Point3d pt, 
        Point3d ... polyPoints ) 
    {
        assert ( polyPoints.length >= 3);
        double tolSq = tol*tol;
        Vector3d vp = new Vector3d();
        Vector3d vt = new Vector3d();
        Vector3d currentCross = new Vector3d();
        Vector3d lastCross = null;      
        int inCount = 0;
        // The point is inside a convex polygon when every edge cross product (edge x point-offset)
        // points the same way; one opposite sign means outside. Winding direction does not matter
        // since only consistency is checked.
        for(int m=0;m<polyPoints.length;m++){
            Point3d p1 = polyPoints[m];
            Point3d p2 = polyPoints[(m+1)%polyPoints.length];
            vt.sub(p2,p1);
            // If two successive points are colocated, then skip the
            // point as they will have zero-length edge vector. 
            if (theUtil.eq0(vt.lengthSquared(),tolSq))
                continue;
            vp.sub(pt,p1);
            currentCross.cross(vt,vp);
            
            double lenSq = currentCross.lengthSquared();
            // A near-zero cross product means the point is collinear with the edge line; it is on
            // the boundary only if its projection falls within the edge, otherwise outside.
            boolean onEdge = theUtil.eq0(lenSq,tolSq);
            // When on an edge, calculate the projection of point to edge
            if (onEdge) {
                double dot = vp.dot(vt);
                // dot ranges over [0, |edge|^2] along the edge; checkRange allows tol slack at the
                // endpoints.
                boolean bound = Util.checkRange(0.0,vt.dot(vt),dot,tol);
                return (bound) ? PointClassify.ON_BOUNDARY : PointClassify.OUTSIDE;
            } else {
                // Normalized so the sign test below is not affected by edge length.
                currentCross.scale(1.0 / Math.sqrt(lenSq));
                if (lastCross == null)
                    lastCross = new Vector3d(currentCross);
                else {
                    if (lastCross.dot(currentCross) < 0)
                        return PointClassify.OUTSIDE;
                    else
                        inCount++;
                }
            }
        }
        // inCount counts edges agreeing with the first; a polygon whose valid edges number fewer
        // than two is reported outside.
        return (inCount>0) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    /** Returns true if point is inside poly. Concave OK. */
    public static boolean pointInSimplePoly(
        double tol,
        Point3d tp,
        Point3d[][] loops)
    {
        return classifySimplePolyPoint(tol, tp, loops).positive;
    }
    public static PointClassify classifySimplePolyPoint(
        double tol,
        Point3d tp,
        Point3d[][] loops)
    {
        // No loops means an empty polygon, so every point is outside.
        if (loops.length==0)
            return PointClassify.OUTSIDE;
        // The plane comes from the outer loop only; a degenerate outer loop with no plane is
        // treated as outside.
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(loops[0]));
        if (plane == null)
            return PointClassify.OUTSIDE;
        return classifySimplePolyPoint(tol,tp,plane,loops);
    }
    public static boolean pointInSimplePoly(
        double tol,
        Point3d tp,
        Plane3d polyPlane,
        Point3d[][] loops)
    {
        return classifySimplePolyPoint(tol,tp,polyPlane,loops).positive;
    }

    /**
     * Classifies point against poly. Concave OK.
     * Casts rays in the poly plane, retrying with other directions when a ray
     * passes through a vertex.
     */
    public static PointClassify classifySimplePolyPoint(
        double tol,
        Point3d tp,
        Plane3d polyPlane,
        Point3d [][] loops)
    {
        // Rays in random in-plane directions; a direction through a vertex gives an ambiguous
        // crossing count and is retried. Seed 0 makes the sequence of directions, and so the
        // result, repeatable between runs.
        final int numTestVectors = 15;
        Random rand = new Random(0);
        Vector3d normal = polyPlane.getNormal();
        Vector3d testVec = new Vector3d();

        for (int m=0; m < numTestVectors; m++) {
            Vector3d v = Util3D.newRandomVector(rand);
            // normal x v lies in the polygon plane; a v nearly parallel to the normal yields a
            // short vector that is still nonzero unless the two are exactly parallel.
            testVec.cross(normal, v);
            PointClassify classify = testPointInSimplePoly(loops, tp, testVec, tol);
            if (classify != null)
                return classify;
        }
        // All 15 directions hit vertices; the point is reported outside as a fallback.
        System.err.println("Could not complete Inter3D.pointInSimplePoly using test point = "+tp.toString());
        return PointClassify.OUTSIDE;
    }
    /** We return null if the tests failed requiring a new vector to continue testing. */
    private static PointClassify testPointInSimplePoly(
        Point3d[][] loops,
        Point3d tp,
        Vector3d dir,
        double tol)
    {
        int numIsects = 0;
        for (int n=0; n < loops.length; n++) {
            Point3d[] loopVerts = loops[n];
            for (int m=0; m < loopVerts.length; m++) {
                Point3d e1 = loopVerts[m];
                Point3d e2 = loopVerts[(m+1)%loopVerts.length];
                Vector3d edir = Util3D.vector(e1,e2);
                // isect[0] is t along the test ray from tp, isect[1] is t along the edge; null
                // means the ray is parallel to the edge, and that edge is skipped.
                double [] isect = Inter3D.lineLineProximityT(tp,dir,e1,edir,tol);
                if (isect == null)
                    continue;
                // Closest approach outside the edge, beyond tol, is not a crossing of this edge.
                if (!Util.checkRange(0.0,1.0,isect[1],tol))
                    continue;
                double tr = isect[0];
                double tcurve = isect[1];
                // For results that are too close to edge call the point on edge, return immediately with defined result
                if (theUtil.eq0(tr, tol)) {
                    return PointClassify.ON_BOUNDARY;
                }
                // It is possible the test vector itself will hit one
                // of our vertices, which could create a false isect. In that case
                // signal the caller to try another random vector.
                if (tr < 0) continue;
                // A crossing at an edge end means the ray passes a vertex shared by two edges and
                // would be counted twice; null tells the caller to try another direction.
                if (theUtil.eq0(tcurve, tol) || theUtil.eq(tcurve, 1, tol))
                    return null;
                numIsects++;
            }
        }
        // Every loop is counted together, so crossings of hole loops toggle the parity too; odd
        // means inside.
        return (numIsects%2 != 0) // Even means outside, odd means inside.
                        ? PointClassify.INSIDE 
                        : PointClassify.OUTSIDE;
    }
    /**
     * Project vertices onto a separating axis to determine if the
     * polygon separates the axis.
     * @param face Vertices of polygon.
     * @param axis Separating axis.
     * @param minMax Return minimum and maximum values.
     */
    public static void projectOntoAxis(Point3d[] face, Vector3d axis, double[] minMax) 
    {
        assert(face.length>2);
        double min = Util3D.dot(axis, face[0]);
        double max = min;
        for (int m=1;m<face.length;m++) {
            Point3d p = face[m];
            double dot = Util3D.dot(axis,p);
            if (dot < min)
                min = dot;
            else if (dot > max)
                max = dot;
        }
        minMax[0] = min;
        minMax[1] = max;
    }
    /**
     * Get edges of a face.
     */
    public static Vector3d[] getEdges(Point3d ... face) 
    {
        int numEdges = face.length;
        Vector3d[] edges = new Vector3d[numEdges];
        for (int m = 0; m < numEdges; m++) {
            Point3d p1 = face[m];
            Point3d p2 = face[(m+1)%numEdges];
            edges[m] = new Vector3d(p2.x-p1.x,p2.y-p1.y,p2.z-p1.z);
        }
        return edges;
    }
    /**
     * Determine whether two faces intersect.  Uses the separating axes test.
     * Only tests for separation.
     * @param face0
     * @param face1
     * @param tol Tolerance for intersection.
     * @return true if no separating axis found
     */
    public static boolean faceFaceIsect(Point3d [] face0, Point3d [] face1, double tol) {
        assert(face0.length>2&&face1.length>2);
        Plane3d f0Plane = new Plane3d(face0);
        Plane3d f1Plane = new Plane3d(face1);

        Vector3d f0Norm = f0Plane.getNormal();
        double pOnFaceDot;

        // Face 0 normal is a candidate axis of separation; check whether the
        // vertices of face 1 are all on one side of face 0.
        double [] proj1 = new double[2];
        // Projection of face 0 onto its own normal is the single value n.face0[0]; the faces are
        // separated on this axis when that value falls outside face 1's projected range.
        pOnFaceDot = Util3D.dot(f0Norm, face0[0]);
        projectOntoAxis(face1,f0Norm,proj1);

        // If the point is beyond the extremes, then we know it is separated
        if ((pOnFaceDot < proj1[0])||(pOnFaceDot > proj1[1])) {
            return false;
        }

        Vector3d f1Norm = f1Plane.getNormal();
        Vector3d [] f0Edges = getEdges(face0);
        Vector3d [] f1Edges = getEdges(face1);

        double [] proj0 = new double[2];
        Vector3d normCross = Util3D.cross(f0Norm, f1Norm);
        // normCross is normalized, so its squared length is 1 for non-parallel normals; a zero
        // cross product (parallel normals) gives a zero vector, or NaN components, and the
        // comparison then fails into the parallel branch.
        normCross.normalize();

        // If the planes are not parallel, then we have to check AXb for each of these.
        if (normCross.dot(normCross) >= tol) {
            // Check the face normals on each plane
            pOnFaceDot = Util3D.dot(f1Norm, face1[0]);
            projectOntoAxis(face0,f1Norm,proj0);        

            // Not overlap along some axis, not colliding
            if ((pOnFaceDot < proj0[0])||(pOnFaceDot > proj0[1])) {
                return false;
            }

            // Now check across edge axes.
            for (int i1 = 0; i1 < f1Edges.length; i1++) {
                for (int i0 = 0; i0 < f0Edges.length; i0++) {
                    // Edge-pair axes cover the separations that the face normals miss; parallel
                    // edges give a zero vector here and that axis cannot separate anything.
                    Vector3d vec = Util3D.cross(f0Edges[i0], f1Edges[i1]);
                    vec.normalize();
                    projectOntoAxis(face0,vec,proj0);
                    projectOntoAxis(face1,vec,proj1);

                    // Not overlap along some axis, not colliding
                    if ((proj0[1] < proj1[0])||(proj1[1] < proj0[0])) {
                        return false;
                    }
                }

            }
        } else { // Parallel, only need to check in-plane edge normal axes to determine overlap
            for (int i0 = 0; i0 < f0Edges.length; i0++) {
                // For coplanar-type faces the separating axes lie in the plane, perpendicular to
                // each edge of either face.
                Vector3d vec = Util3D.cross(f0Norm, f0Edges[i0]);
                vec.normalize();
                projectOntoAxis(face0,vec,proj0);
                projectOntoAxis(face1,vec,proj1);

                // Not overlap along some axis, not colliding
                if ((proj0[1] < proj1[0])||(proj1[1] < proj0[0])) {
                    return false;
                }
            }
            for (int i1 = 0; i1 < f1Edges.length; i1++) {
                Vector3d vec = Util3D.cross(f1Norm, f1Edges[i1]);
                vec.normalize();
                projectOntoAxis(face0,vec,proj0);
                projectOntoAxis(face1,vec,proj1);

                // Not overlap along some axis, not colliding
                if ((proj0[1] < proj1[0])||(proj1[1] < proj0[0])) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Determine whether a face and axis aligned box intersect.  A face vertex
     * inside the box counts as intersection; otherwise each box face is tested
     * with the separating axes test.
     * @param face
     * @return true if intersecting
     */
    public static boolean faceAABoxIsect(double tol, AABox box, Point3d ... face){
        for (Point3d p : face) {
            // Any face vertex inside the box, within tol, decides at once and skips the separating
            // axis tests.
            if ( box.contains(p, tol) ) {
                return true;
            }
        }
        // A face entirely around the box but with no vertex inside is caught by testing it against
        // each box face.
        final Point3d [][] boxFaces = box.getFaces();
        // Test all faces of the AABox.
        for (final Point3d [] boxFace : boxFaces) {
            boolean collision = faceFaceIsect(face, boxFace, tol);
            if (collision){
                return true;
            }       
        }
        return false;
    }

    @Deprecated
    public static int convexHullContainsAABB(
        Point3d min, 
        Point3d max, 
        Plane3d ... planes)
    {
        return Containment.convert(testConvexHullAABB(min, max, planes));
    }

    public static eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment testConvexHullAABB(
        Point3d min, 
        Point3d max, 
        Plane3d ... planes)
    {
        int totalIn = 0;
        for (final Plane3d plane : planes) {
            // Corners with plane value >= 0 are counted as outside this plane. All 8 outside means
            // the box is wholly outside the hull and the loop stops at once.
            int inCount = 8;
            int ptIn = 1;

            if (plane.dot(min.x, min.y, min.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(min.x, min.y, max.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(min.x, max.y, min.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(min.x, max.y, max.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(max.x, min.y, min.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(max.x, min.y, max.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(max.x, max.y, min.z) >= 0.) { ptIn = 0; --inCount; }
            if (plane.dot(max.x, max.y, max.z) >= 0.) { ptIn = 0; --inCount; }

            if (inCount == 0)
                return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.OUTSIDE;
            // ptIn stays 1 only when no corner is outside this plane; INSIDE requires that for
            // every plane, anything else is INTERSECTS.
            totalIn += ptIn;
        }
        // With no planes totalIn and length are both 0, so the result is INSIDE.
        return (totalIn == planes.length) 
                ? eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INSIDE 
                : eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INTERSECTS;
    }

    /**
     * Determine if intersection of two planes, returning a point and dir if exists.
     * @param plane1
     * @param plane2
     * @param tol denominator tolerance.
     * @return Tuple3d[2] with point and dir, or null if no intersection.
     */
    public static Tuple3d [] planePlaneIsect( Plane3d plane1, Plane3d plane2, double tol )
    {
        // Parallel or coincident planes give no single intersection line.
        if (Util3D.areParallel(plane1, plane2, tol))
            return null;
        // The line direction is the cross product of the normals and is not normalized.
        Vector3d dir = Util3D.cross(plane1.getNormal(), plane2.getNormal());
        // Solving with one coordinate fixed at zero needs the 2x2 determinant for the other two to
        // be nonzero; x, y and z are tried in turn until one works.
        double xdiff = plane1.y*plane2.z-plane1.z*plane2.y;
        if (!theUtil.eq0(xdiff, tol)) {
            // Cramer's rule with x = 0, solving the y/z system of both plane equations for a point
            // on the line.
            double py = (plane1.z*plane2.w-plane2.z*plane1.w)/xdiff;
            double pz = (plane1.y*plane2.w-plane2.y*plane1.w)/-xdiff;
            return new Tuple3d[] {new Point3d(0, py, pz), dir};
        }
        double ydiff = plane1.x*plane2.z-plane1.z*plane2.x;
        if (!theUtil.eq0(ydiff, tol)) {
            double px = (plane1.z*plane2.w-plane2.z*plane1.w)/ydiff;
            double pz = (plane1.x*plane2.w-plane2.x*plane1.w)/-ydiff;
            return new Tuple3d[] {new Point3d(px, 0, pz), dir};            
        }
        double zdiff = plane1.x*plane2.y-plane1.y*plane2.x;
        if (!theUtil.eq0(zdiff, tol)) {
            double px = (plane1.y*plane2.w-plane2.y*plane1.w)/zdiff;
            double py = (plane1.x*plane2.w-plane2.x*plane1.w)/-zdiff;
            return new Tuple3d[] {new Point3d(px, py, 0), dir};
        }
        return null;
    }
    /////////////////////////
    //
    // Moving Geometry Intersection Tests
    //
    /////////////////////////
    /**Sphere - sphere intersection.*/
    public static double[] movingSphereMovingSphereIsect(
                    Point3d c1, double r1, Vector3d v1,
                    Point3d c2, double r2, Vector3d v2,
                    double tol)
    {
        // Treat sphere 2 as stationary, sphere 1 moving with relative velocity v1 - v2
        Vector3d newVel = Util3D.sub(v1, v2);
        // Relative motion: sphere 2 is held still and sphere 1 moves by v1 - v2, so the returned t
        // is shared by both bodies.
        return movingSphereSphereIsect(c1, r1, newVel, c2, r2, tol);
    }
    /**Static-sphere intersection.*/
    public static double[] movingSphereSphereIsect(
                    Point3d c1, double r1, Vector3d v1,
                    Point3d c2, double r2, double tol)
    {
        // Ray from sphere 1 center against sphere of combined radius
        double newRadius = r1+r2;
        // Two spheres touch when their center distance equals r1 + r2, so a ray from c1 against a
        // sphere of that combined radius gives the contact times.
        return raySphereIsectT(c1, v1, c2, newRadius*newRadius, tol);
    }
    //////////////////////////////////////////////////////////////////////
    ///
    /// Ray/sphere intersection
    ///
    //////////////////////////////////////////////////////////////////////
    public static double[] raySphereIsectT( 
        Point3d l1, 
        Vector3d lineDirN, 
        Point3d center, 
        double radiusSq, 
        double tol)
    {
        // With a near-zero direction the quadratic has no leading term and no hit is defined.
        double a = lineDirN.lengthSquared(); // N * N  
        if (theUtil.eq0(a, tol))
            return null;
        Vector3d scl1 = Util3D.vector(center,l1); // P0 - Sc      
        double b = 2.0 * lineDirN.dot(scl1); // 2N * (P0 - Sc) 
        // c expands |l1 - center|^2 - r^2 as center.center + l1.l1 - 2 center.l1. Example:
        // l1=(0,0,0), center=(3,0,0), r^2=4 gives c = 9 - 4 = 5.
        double c = Util3D.dot(center,center) + Util3D.dot(l1,l1)  
        -2.0*Util3D.dot(center,l1) - radiusSq;  // (P0 - SC)*(P0-Sc) - r2     
        // Discriminant b^2 - 4ac with the full b, unlike the half-b form in the capsule code.
        // Example continuing above with dir=(1,0,0): a=1, b=-6, sq=36-20=16, t = (6-4)/2 = 1 and
        // (6+4)/2 = 5.
        double sq = (b*b) - (4.0*a*c);    // b2 - 4ac  
        if (theUtil.gt0(sq,tol)) {
            double sqrtsq = Math.sqrt(sq); 
            double inv2a = 0.5 / a;
            // The roots are for the infinite line and may be negative; the ray restriction is left
            // to the caller.
            return new double[] { (-b -sqrtsq)*inv2a, (-b+sqrtsq)*inv2a };
        } else if (theUtil.lt0(sq,tol)) {
            return null;
        } else {
            // A tangent within tol yields one touch point, returned twice so callers always get
            // two entries.
            double result = -b/(2.0*a);
            return new double[] { result, result };         
        }       
    }
    public static Point3d[] raySphereIsect( 
        Point3d l1, 
        Vector3d lineDirN, 
        Point3d center, 
        double radiusSq, 
        double tol)
    {
        double[] t = raySphereIsectT( 
            l1, lineDirN, center, radiusSq, tol);
        if (t != null) {
            Point3d[] result = new Point3d[2];
            result[0] = Util3D.linePoint(l1,lineDirN,t[0]);
            result[1] = Util3D.linePoint(l1,lineDirN,t[1]);
            return result;
        }
        return null;
    }
    public static boolean pointInSphere(Point3d p, Point3d center, double radiusSq) {
        return p.distanceSquared(center) <= radiusSq;
    }
    /** 
     * Moving sphere vs. line segment intersection, using a capsule around the segment.
     * A zero radius sphere is treated as a ray.
     * @param t returns entry and exit t along the sphere velocity.
     * @param epsilon tolerance
     **/
    public static boolean movingSphereLineSegIsect(
        Point3d sphereCenter, 
        double sphereRadius, 
        Vector3d sphereVel, 
        Point3d l1, 
        Point3d l2, 
        double[] t,
        double epsilon)
    {
        // A zero radius degenerates the capsule to the segment itself, so a coplanar ray/segment
        // test is used and the single hit is copied into both t entries.
        if (sphereRadius==0) {
            Point3d isect = 
                copRayLineSeg(sphereCenter, sphereVel, l1, l2, t, epsilon);
            if (isect!=null)
                t[1] = t[0];
            return (isect!=null);
        } else {
            // Entry and exit equal within epsilon mean a grazing contact, which counts as no
            // intersection.
            if (rayCapsuleIsect(sphereCenter,sphereVel,l1,l2,sphereRadius,t,epsilon))
                return !theUtil.eq(t[0], t[1], epsilon);
        }
        return false;
    }
    /** Intersection of a ray and a coplanar line segment.  Collinear
     * cases return the nearest segment point along the ray.
     *  
     * @param st returns t on the ray and t on the segment.
     */
    public static Point3d copRayLineSeg(
        Point3d rbegin, 
        Vector3d rvec, 
        Point3d l2a, 
        Point3d l2b, 
        double [] st,
        double tol)
    {
        // copLineLine returns false for parallel directions; then only a collinear ray can touch
        // the segment.
        Vector3d l2Vec = Util3D.vector(l2a,l2b);
        if (!copLineLine(rbegin,rvec,l2a,l2Vec,st,tol)) {
            // Parallel; only collinear cases can intersect.
            if (isOnLine(l2a,rbegin,rvec,tol)) {
                double t1 = Util3D.tOnLine(rbegin,rvec,l2a);
                double t2 = Util3D.tOnLine(rbegin,rvec,l2b);
                // Segment endpoints on opposite sides of the ray origin mean the origin lies on
                // the segment, so the hit is at ray t = 0.
                if ((t1<0&&t2>0)||(t1>0&&t2<0)) {
                    st[0] = 0.0;
                    st[1] = Util3D.tOnLineSeg(l2a,l2b,rbegin);
                    return new Point3d(rbegin);
                }
                else if (t1 >=0 && t2 >= 0) {
                    // Both endpoints ahead of the origin: the nearer one along the ray is
                    // reported. Both behind gives null.
                    if (t1 <= t2) {
                        st[0] = t1;
                        st[1] = 0.0;
                        return new Point3d(l2a);
                    }
                    else {
                        st[0] = t2;
                        st[1] = 1.0;
                        return new Point3d(l2b);
                    }
                }
            }
            return null;
        } else {
            Point3d p1 = Util3D.linePoint(rbegin, rvec, st[0]);
            Point3d p2 = Util3D.linesegPoint(l2a,l2b,st[1]);
            // The in-plane parameters are only valid if both lines really meet; a gap larger than
            // tol means skew lines and no hit.
            return p1.distance(p2)<=tol ? p2 : null;
        }
    }
    public static boolean isOnLine(
        Point3d p, 
        Point3d l1, 
        Vector3d ld, 
        double distTol) 
    {
        Point3d nearp = nearestPointOnLine(l1,ld,p);
        return nearp.distance(p)<=distTol;
    }
    //// CAPSULE STUFF:  A capsule is a cylinder about a segment with spherical end caps.
    public static Point3d edgeCenter(Point3d e1, Point3d e2) {
        return new Point3d((e1.x+e2.x)*0.5,(e1.y+e2.y)*0.5,(e1.z+e2.z)*0.5);
    }
    public static double [] lineSegCapsuleIsect(
        Point3d l1, 
        Point3d l2, 
        Point3d c1, 
        Point3d c2, 
        double r,
        double epsilon)
    {
        // ldir is the unscaled segment vector, so t in [0,1] spans l1..l2 and clamping to that
        // range gives the part of the segment inside the capsule.
        Vector3d ldir = Util3D.vector(l1,l2);
        double [] t = new double[2];
        boolean result = rayCapsuleIsect(l1,ldir,c1,c2,r,t,epsilon);
        if (!result) return null;
        Util.clampTs(t,0.0,1.0);
        // After clamping, an empty or point overlap is rejected, so a returned pair always has
        // t[0] < t[1].
        if (theUtil.eq(t[0],t[1],epsilon)) return null;
        assert(t[0]<t[1]);
        return t;
    }
    public static boolean rayCapsuleIsect(
        Point3d O, 
        Vector3d D, 
        Point3d c1, 
        Point3d c2, 
        double r, 
        double[] t,
        double epsilon )
    {
        Point3d edgeCenter = edgeCenter(c1,c2);
        Vector3d edgeAxis = Util3D.vector(c1,c2);
        // A zero length segment makes edgeLen zero and the scale below divide by zero, so c1 and
        // c2 must differ.
        double edgeLen = edgeAxis.length();
        edgeAxis.scale(1.0/edgeLen);
        return rayCapsuleIsect(O,D,edgeCenter,edgeAxis,edgeLen,r,t,epsilon);
    }
    public static boolean rayCapsuleIsect(
        Point3d O, 
        Vector3d D, 
        Point3d C, 
        Vector3d A, 
        double l, 
        double r, 
        double []t,
        double epsilon )
    {
          return rayCapsuleIsect(
              O.x,O.y,O.z,
              D.x,D.y,D.z,
              C.x,C.y,C.z,
              A.x,A.y,A.z,
              l,r,t,epsilon);
    }
    /**
     * Ray vs capsule solved in closed form: the capsule is centered at (cx,cy,cz) with unit axis
     * (ax,ay,az), full axis length l and radius r. The ray is O + t*D and D need not be unit
     * length. Results go into t[0] (entry) and t[1] (exit); on a false return t may hold partial
     * values and must not be read.
     */
    public static boolean rayCapsuleIsect(
        double ox, 
        double oy, 
        double oz, 
        double dx, 
        double dy, 
        double dz, 
        double cx, 
        double cy, 
        double cz, 
        double ax, 
        double ay, 
        double az, 
        double l, 
        double r, 
        double []t, 
        double epsilon )
    {
        double dxp = ox - cx;
        double dyp = oy - cy;
        double dzp = oz - cz;
        double DD = dx*dx + dy*dy + dz*dz;
        double DA = dx*ax + dy*ay + dz*az;
        double dD = dxp*dx + dyp*dy + dzp*dz;
        double dA = dxp*ax + dyp*ay + dzp*az;
        double dd = dxp*dxp + dyp*dyp + dzp*dzp;
        // a = |D|^2 - (D.A)^2 is the squared length of D's component perpendicular to the axis, so
        // it is zero when the ray runs along the axis. Example: D=(1,0,0), A=(1,0,0) gives a = 1 -
        // 1 = 0.
        double a = DD - DA*DA;
        double hl = l * 0.5; // half length of capsule axis
        double rr = r*r;
        // Compared against epsilon squared because a is itself a squared quantity; dividing by a
        // near-zero a in the cylinder branch would blow up, so this case only hits the two end
        // spheres.
        if (Math.abs(a) < epsilon*epsilon) // ray is parallel to capsule cylinder axis, do two end cap intersection.
        {
            double hls, hlsDA, hls2dA, k, b0, disc0, b1, disc1, invA;
            // hls picks which end sphere is met first: with DA > 0 the ray travels toward +A, so
            // it enters through the sphere at C - hl*A, whose offset term appears here with the
            // sign of hls.
            hls = DA > 0.0 ? hl : -hl;
            hlsDA = hls*DA;
            hls2dA = (hls+hls)*dA;
            // k is the part of the sphere equation shared by both end caps: |O-C|^2 + hl^2 - r^2.
            // Adding or subtracting hls2dA gives |O - (C -/+ hls*A)|^2 - r^2 for the near and far
            // cap.
            k = dd + hl*hl -rr;
            b0 = dD + hlsDA;
            disc0 = b0*b0 - DD*(k+hls2dA);
            // A discriminant at or below zero within epsilon means the ray misses or only touches
            // the cap, and such a touch is reported as no intersection.
            if (theUtil.le0(disc0, epsilon)) // To avoid line grazing cap, deny singularities
                return false;
            b1 = dD - hlsDA;
            disc1 = b1*b1 - DD*(k-hls2dA);
            if (theUtil.le0(disc1, epsilon)) // To avoid line glancing cap, deny singularities
                return false;
            invA = 1.0 / DD;
            // Entry is the smaller root on the near cap; exit is the larger root on the far cap,
            // so t[0] <= t[1] when both exist.
            t[0] = (-b0 - Math.sqrt(disc0))*invA;
            t[1] = (-b1 + Math.sqrt(disc1))*invA;
        } else {
            double invA, disc, dot0, dot1, hls, hlsDA, hls2dA, k, b;
            b = dD - dA*DA;
            // Quadratic for the infinite cylinder, using the half-b form: roots are (-b +/-
            // sqrt(b^2 - a*c)) / a with c = |d|^2 - (d.A)^2 - r^2, the squared perpendicular
            // distance of O from the axis minus r^2.
            disc = b*b - a*(dd-dA*dA-rr);
            if (disc < 0.0) // Ray misses infinite cylinder
                return false;
            invA = 1.0 / a;
            disc = Math.sqrt(disc);
            // Both roots are taken from disc before disc is overwritten by the end cap
            // calculations below.
            t[0] = (-b - disc)*invA; // must keep prior to changing disc
            t[1] = (-b + disc)*invA;
            // dot0 and dot1 are the axial coordinates, relative to C, of the cylinder hits; a
            // magnitude above hl means the hit lies beyond the cylinder body and the matching end
            // sphere decides instead.
            dot0 = dA + t[0]*DA;
            dot1 = dA + t[1]*DA;
            // if t lies beyond the cylinder's extent, intersect the end cap sphere instead
            if (Math.abs(dot0) > hl) {
                // The entry hit overshoots toward the sign of dot0, so the sphere at that end is
                // used; hls is negated so that C - hls*A lands on that end, matching the k and
                // hls2dA terms.
                hls = dot0 < 0.0 ? hl : -hl;
                hlsDA = hls*DA;
                hls2dA = (hls+hls)*dA;
                k = dd + hl*hl - rr;
                b = dD + hlsDA;
                disc = b*b - DD*(k+hls2dA);
                if (disc < 0.0)
                    return false;
                invA = 1.0 / DD;
                disc = Math.sqrt(disc);
                t[0] = (-b - disc)*invA;
                // When both hits overshoot: on the same side, the ray passes only through that one
                // end sphere and its far root is the exit; on opposite sides, the exit comes from
                // the other end sphere.
                if (Math.abs(dot1) > hl) {
                    if (dot0*dot1 > 0.0)
                        t[1] = (-b + disc)*invA;
                    else {
                        b = dD - hlsDA;
                        disc = b*b - DD*(k-hls2dA);
                        // A non-positive discriminant falls back to -b/DD, the parameter of
                        // nearest approach to that sphere's center, instead of taking a root of a
                        // negative value.
                        t[1] = disc <= 0.0 ? -b*invA : (-b + Math.sqrt(disc))*invA;
                    }
                }
            } else if (Math.abs(dot1) > hl) {
                hls = dot1 < 0.0 ? hl : -hl;
                b = dD + hls*DA;
                disc = b*b - DD*(dd + (hls+hls)*dA + hl*hl -rr);
                // Only the exit overshoots: the exit is recomputed on the end sphere at the dot1
                // side, keeping t[0] from the cylinder.
                t[1] = disc <= 0.0 ? -b/DD : (-b + Math.sqrt(disc))/DD;
                }
            }
        return true;
    }
}
