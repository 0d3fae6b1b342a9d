package eltabex.legacy_2006_2.thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A class that implements functions to compute intersections of lines and
 * line segments with various shapes. Includes "Proximity" functions, which
 * solve the general problem of line/line/seg/seg intersections by computing
 * the closest points in the 'infinite' space of the lines/segments and
 * optionally returning them for independent testing. Proximity functions can
 * be quickly tested against a tolerance to decide if the two lines "intersect
 * within the tolerance". (Note: two non-intersecting lines can still be within
 * tolerance of each other)
 */
public class Intersections
{
   /**
    * Tolerance used for epsilon comparisons of doubles.
    */
   public static final double DBL_EPSILON = 1e-9;


   /**
    * Epsilon comparison where numbers that are within DBL_EPSILON of one
    * another are considered equal.
    */
   public static int compare(double d1, double d2)
   {
      // Values closer than DBL_EPSILON count as equal, so this relation is not transitive: 0,
      // 0.6e-9 and 1.2e-9 give equal, equal, then unequal.
      if (Math.abs(d1 - d2) < DBL_EPSILON)
         return 0;
      else
         return Double.compare(d1, d2);
   }


   /**
    * Computes the intersection of an line with a plane. Fails (returns false)
    * if the line and plane are parallel.
    */
   public static boolean linePlaneIntersection(Point3d intersection, Point3d l1, Point3d l2, Vector4d plane)
   {
      Vector3d lineDir = new Vector3d();
      lineDir.sub(l2, l1);
      return linePlaneIntersection(intersection, l1, lineDir, plane);
   }


   /**
    * Computes the intersection of an line with a plane. Fails (returns false)
    * if the line and plane are parallel.
    */
   public static boolean linePlaneIntersection(Point3d intersection, Point3d pointOnLine, Vector3d lineDir, Vector4d plane)
   {
      double dot = lineDir.x * plane.x + lineDir.y * plane.y + lineDir.z * plane.z;

      // Is the line parallel to the plane?
      if (compare(dot, 0) == 0)
         return false;

      // Find intersection point.
      double t = -(plane.w + plane.x * pointOnLine.x + plane.y * pointOnLine.y + plane.z * pointOnLine.z) / dot;

      // Compute position.
      intersection.x = pointOnLine.x + lineDir.x * t;
      intersection.y = pointOnLine.y + lineDir.y * t;
      intersection.z = pointOnLine.z + lineDir.z * t;

      return true;
   }


   /**
    * Computes the intersection of an line segment with a polygon. Fails
    * (returns false) if the segment does not cross the polygon's plane.
    */
   public static boolean lineSegPolyIntersection(Point3d intersection,
                                                 Point3d l1,
                                                 Point3d l2,
                                                 Vector3d lineDir,
                                                 Vector4d polyPlane,
                                                 Point3d... polyPoints)
   {
      assert polyPoints.length >= 3;

      final double l1Side = Util.distance(l1, polyPlane);
      final double l2Side = Util.distance(l2, polyPlane);

      final int l1Comp = compare(l1Side, 0.0f);
      final int l2Comp = compare(l2Side, 0.0f);

      // Return false if the line segment does not cross the plane.
      if ((l1Comp >= 0 && l2Comp >= 0) || (l1Comp < 0 && l2Comp < 0))
         return false;
      else
         return linePolyIntersection(intersection, l1, lineDir, polyPlane, polyPoints);
   }


   /**
    * Computes the intersection of an line with a polygon. Fails (returns false)
    * if the line and plane are parallel.
    */
   public static boolean linePolyIntersection(Point3d intersection,
                                              Point3d l1,
                                              Vector3d lineDir,
                                              Vector4d polyPlane,
                                              Point3d... polyPoints)
   {
      assert polyPoints.length >= 3;

      if (!linePlaneIntersection(intersection, l1, lineDir, polyPlane))
         return false;

      final Vector3d vp = new Vector3d();
      final Vector3d vt = new Vector3d();
      final Vector3d currentCross = new Vector3d();
      final Vector3d lastCross = new Vector3d();

      // Do initial point in poly test.
      vp.sub(intersection, polyPoints[0]);
      vt.sub(polyPoints[1], polyPoints[0]);
      lastCross.cross(vt, vp);

      // A zero cross product means the point lies on the line of the first
      // edge.
      if (isVecZero(lastCross))
         return false;

      // For each point of convex poly compute:
      // 1) The vector from the poly point to pt.
      // 2) The vector from the current point to the next.
      // 3) Cross the vectors to get normal.
      // 4) If the normal crossing this iteration is not similar to last
      // crossing continue. Else, pt is not in convex polygon colinear
      // to last crossed edge.
      for (int m = 1; m < polyPoints.length; m++)
      {
         int nextix = (m + 1) % polyPoints.length;
         vp.sub(intersection, polyPoints[m]);
         vt.sub(polyPoints[nextix], polyPoints[m]);
         currentCross.cross(vt, vp);

         // Each edge cross product must point the same way as the one before it; a sign change
         // means the point lies outside one edge. This holds only for convex polygons.
         if (isVecZero(currentCross) || compare(lastCross.dot(currentCross), 0) < 0)
            return false;

         // Setup the next iteration.
         lastCross.set(currentCross);
      }

      // If we get here, pt must be in polygon.
      return true;
   }


   /** Test if a vector is zero within DBL_EPSILON tolerance. */
   private static boolean isVecZero(Vector3d vec)
   {
      return vec.epsilonEquals(VEC_ZERO, DBL_EPSILON);
   }


   /**
    * Computes if a point lies on a line within a certain squared distance
    * tolerance.
    */
   public static boolean linePointIntersect(Point3d l1, Vector3d lineDir, Point3d p, double tolSq)
   {
      final Point3d pOnLine = linePointProximity(l1, lineDir, p);
      final Vector3d vec = new Vector3d();
      vec.sub(p, pOnLine);
      final double lengthSq = vec.lengthSquared();
      return lengthSq <= tolSq;
   }


   /**
    * Computes closest point on a line to another point.
    * 
    * @return Point on line closest to p.
    */
   public static Point3d linePointProximity(Point3d l1, Vector3d lineDir, Point3d p)
   {
      // Get vector along line (normalized) and vector from point on line to
      // from p.
      final Vector3d dir = new Vector3d(lineDir);
      dir.normalize();
      final Vector3d pvec = new Vector3d();
      pvec.sub(p, l1);

      // Project one vector onto lineDir by taking dot product with vector along
      // line (unit length) and scaling that vector.
      final double dot = dir.dot(pvec);
      dir.scale(dot);

      // dir is now vector along lineDir to point that is closest on line to p.
      // Add this vector to l1 to get point closest on the line.
      final Point3d pOnLine = new Point3d();
      pOnLine.add(l1, dir);
      return pOnLine;
   }


   /**
    * Computes the intersection of a line with a line segment, within a certain
    * squared distance tolerance.
    */
   public static Point3d lineLineSegIntersection(Point3d l1a,
                                                 Vector3d line1Dir,
                                                 Point3d l2a,
                                                 Point3d l2b,
                                                 Vector3d line2Dir,
                                                 double tolSq)
   {
      final Point3d p1 = new Point3d();
      final Point3d p2 = new Point3d();
      // p2 is clamped to the segment while p1 stays on the infinite line, so the distance check
      // measures line 1 against the segment.
      final boolean prox = lineLineSegProximity(p1, p2, l1a, line1Dir, l2a, l2b, line2Dir);

      // No closest points exist if the lines are parallel.
      if (!prox)
         return null;
      final Vector3d diff = new Vector3d();
      diff.sub(p2, p1);
      final double lengthSq = diff.lengthSquared();

      // If squared length within tolerance then line/lineSeg intersect at point p1.
      if (lengthSq <= tolSq)
         return p1;
      return null;
   }


   /**
    * A function for computing the closest points on the 'infinite space'
    * created by two lines and optionally testing against a line segment on one
    * of the lines.
    */
   public static boolean lineLineSegProximity(Point3d closestOnLine1,
                                              Point3d closestOnLine2,
                                              Point3d l1a,
                                              Vector3d line1Dir,
                                              Point3d l2a,
                                              Point3d l2b,
                                              Vector3d line2Dir)
   {
      // Do the line-line part of the calculation for closest points.
      if (!lineLineProximity(closestOnLine1, closestOnLine2, l1a, line1Dir, l2a, line2Dir))
         return false;

      // If l2 is 'physically constrained in some way' we fit p2 to the interval
      // of the line.
      if (closestOnLine2 != null)
         constrainPoint(closestOnLine2, l2a, l2b, line2Dir);

      return true;
   }


   /**
    * Computes the closest point on one line, closestOnLine1 (l1 and line1Dir)
    * to a specified point, closestOnLine2 (l2a and line2Dir) on another line.
    * This is done by intersecting each line with the plane that contains the
    * other line and the common perpendicular of both lines. Returns false if
    * the lines are parallel.
    */
   public static boolean lineLineProximity(Point3d closestOnLine1,
                                            Point3d closestOnLine2,
                                            Point3d l1a,
                                            Vector3d line1Dir,
                                            Point3d l2a,
                                            Vector3d line2Dir)
   {
      // Check for colinear line directions before continuing.
      final Vector3d cross = new Vector3d();
      cross.cross(line1Dir, line2Dir);
      // The squared length of the cross product is compared with DBL_EPSILON, so nearly parallel
      // lines with short directions also count as parallel.
      if (compare(cross.dot(cross), 0) == 0)
         return false;

      // Cross product of the cross product of the two lines gives normal for
      // plane between recirocal lines.
      if (closestOnLine1 != null)
      {
         final Vector3d normal2 = new Vector3d();
         // cross × line2Dir lies in the plane through line 2 that contains the common
         // perpendicular; where line 1 crosses that plane is its closest point to line 2.
         normal2.cross(cross, line2Dir);
         normal2.normalize();
         final Vector4d p2 = Util.getPlane(normal2, l2a);
         // The return value is ignored because the parallel case was rejected above.
         linePlaneIntersection(closestOnLine1, l1a, line1Dir, p2);
      }

      // Cross product of the cross product of the two lines gives normal for
      // plane between recirocal lines.
      if (closestOnLine2 != null)
      {
         final Vector3d normal1 = new Vector3d();
         normal1.cross(cross, line1Dir);
         normal1.normalize();
         final Vector4d p1 = Util.getPlane(normal1, l1a);
         linePlaneIntersection(closestOnLine2, l2a, line2Dir, p1);
      }

      return true;
   }


   private static double dot(Vector3d v, Point3d p)
   {
      return v.x * p.x + v.y * p.y + v.z * p.z;
   }


   /**
    * Constrains a point computed on a line to a line segment by projecting the
    * point back to the nearest segment end point.
    * 
    * @param point
    *           Point on the line you wish to test.
    * @param la
    *           Point 1 of the line segment you wish to test against.
    * @param lb
    *           Point 2 of the line segment you wish to test against.
    * @param lineDir
    *           Direction vector of the line segment you wish to test against.
    */
   public static void constrainPoint(Point3d point, Point3d la, Point3d lb, Vector3d lineDir)
   {
      // Only positions along lineDir are compared, so the end-point choice uses the projection on
      // the line, not the full distance.
      final double testDot = dot(lineDir, point);
      final double p1Dot = dot(lineDir, la);
      final double p2Dot = dot(lineDir, lb);

      // If the test point is outside the bounds of the segment, fit it to the
      // bounds.
      if (testDot < p1Dot && testDot < p2Dot)
      {
         // move to the closest point (shortest difference in dot)
         if (p1Dot - testDot < p2Dot - testDot)
            point.set(la);
         else
            point.set(lb);
      }
      else if (testDot > p1Dot && testDot > p2Dot)
      {
         // move to the closest point (shortest difference in dot)
         if (testDot - p2Dot < testDot - p1Dot)
            point.set(lb);
         else
            point.set(la);
      }
   }


   // Zero vectors

   public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);

   public static final Point3d PNT_ZERO = new Point3d(0, 0, 0);
}
