package eltabex.legacy_2006_2.thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * General definition for a normalized convex polygon.
 */
public class ConvexPolygon
{
   // The vertices defining the polygon.
   public final Point3d[] d_points;


   // The normalized plane equation (e.g. P dot (Nx,Ny,Nz) + d == 0 => P on
   // plane). The vector is the plane equation (Nx,Ny,Nz,d).
   public final Vector4d d_plane;


   // Constructor
   public ConvexPolygon(Point3d... points)
   {
      assert points.length >= 3 : "ConvexPoly must have at least 3 points but had only " + points.length;

      d_points = points;
      // The plane comes only from the first three points, so they must not be collinear; any
      // further points are assumed to lie in that plane.
      d_plane = Util.getPlane(points[0], points[1], points[2]);
   }


   /**
    * This is the cosine of the angle to the plane normal only when vec has unit length, because
    * the plane normal is normalized.
    */
   public double normalDot(Vector3d vec)
   {
      return vec.x * d_plane.x + vec.y * d_plane.y + vec.z * d_plane.z;
   }
}
