package eltabex.legacy_2006_2.thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * General utility functions for computational geometry operations or standard axii.
 */
public class Util
{
   public final static int X_AXIS = 0;
   public final static int Y_AXIS = 1;
   public final static int Z_AXIS = 2;


   public final static Tuple3d TUP3D_ZERO = new Point3d(0, 0, 0);


   // Standard axii directions.
   public final static Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
   public final static Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
   public final static Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
   public final static Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
   public final static Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
   public final static Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);


   // Standard axii points (points along x,y,z from origin).
   public final static Point3d PNT3D_XPOS = new Point3d(1, 0, 0);
   public final static Point3d PNT3D_XNEG = new Point3d(-1, 0, 0);
   public final static Point3d PNT3D_YPOS = new Point3d(0, 1, 0);
   public final static Point3d PNT3D_YNEG = new Point3d(0, -1, 0);
   public final static Point3d PNT3D_ZPOS = new Point3d(0, 0, 1);
   public final static Point3d PNT3D_ZNEG = new Point3d(0, 0, -1);


   /**
    * Computes a plane equation from the first three points. The normal is the
    * normalized cross product of (p1 - p0) and (p2 - p0).
    *
    * @param points
    *           Points on the plane.
    * @return Plane equation (N.x, N.y, N.z, d).
    */
   public static Vector4d getPlane(Point3d... points)
   {
      final Point3d p0 = points[0];
      final Vector3d v1 = new Vector3d();
      v1.sub(points[1], p0);
      final Vector3d v2 = new Vector3d();
      v2.sub(points[2], p0);
      final Vector3d normal = new Vector3d();
      normal.cross(v1, v2);
      // Collinear or repeated points give a zero cross product; normalizing it yields NaN
      // components.
      normal.normalize();
      // d makes N·P + d zero at p0. With normal (0,0,1) through (0,0,2), d = -2.
      final double d = -(normal.x * p0.x + normal.y * p0.y + normal.z * p0.z);
      return new Vector4d(normal.x, normal.y, normal.z, d);
   }


   /**
    * Creates a plane equation from a vector and a point on the plane.
    * The vector must be normalized.
    *
    * @param normal
    *           Direction perpendicular to the plane.
    * @param pointOnPlane
    *           Point in which plane passes thru.
    * @return Plane equation (N.x, N.y, N.z, d).
    */
   public static Vector4d getPlane(Vector3d normal, Point3d pointOnPlane)
   {
      // If the normal is not unit length, distance() returns a scaled value rather than a true
      // distance.
      final double d = -(normal.x * pointOnPlane.x + normal.y * pointOnPlane.y + normal.z * pointOnPlane.z);
      return new Vector4d(normal.x, normal.y, normal.z, d);
   }


   /**
    * Computes the shortest distance along the plane normal to a point.
    */
   public static double distance(Point3d point, Vector4d plane)
   {
      // Positive on the side the normal points to; this is a true distance only for a normalized
      // plane.
      return point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w;
   }


   /**
    * Gets the closest axis (e.g. X_AXIS, Y_AXIS, Z_AXIS) to a direction vector. Based on greater magnitude of positive or negative direction dot product.
    */
   public static int getClosestAxis(Vector3d vec)
   {
      final Vector3d vecNorm = new Vector3d();
      vecNorm.normalize(vec);

      final double xdot = vecNorm.dot(VEC3D_XPOS);
      final double ydot = vecNorm.dot(VEC3D_YPOS);
      final double zdot = vecNorm.dot(VEC3D_ZPOS);

      // Get absolute value blows away magnitude (interested in extent of alignment regardless of orientation).
      final double xdotOneDiff = Math.abs(Math.abs(xdot) - 1);
      final double ydotOneDiff = Math.abs(Math.abs(ydot) - 1);
      final double zdotOneDiff = Math.abs(Math.abs(zdot) - 1);

      // Return largest axis.
      int closestAxis;
      double closestOneDiff;
      // On ties the later axis wins: X loses to Y when equal, and Z wins only when strictly
      // closer.
      if (xdotOneDiff < ydotOneDiff)
      {
         closestAxis = X_AXIS;
         closestOneDiff = xdotOneDiff;
      }
      else
      {
         closestAxis = Y_AXIS;
         closestOneDiff = ydotOneDiff;
      }

      if (zdotOneDiff < closestOneDiff)
         closestAxis = Z_AXIS;

      return closestAxis;
   }
}
