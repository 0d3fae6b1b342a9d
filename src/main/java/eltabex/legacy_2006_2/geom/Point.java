package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Data structure for a single point in 3D, for use in the 3D model system.  Since a point is
 * a primitive, just like Quad, Line and GeomShape, it should have a normal direction associated
 * with it, especially in the case in which the point represents a multi-GeomShape
 * interior face.
 */
public class Point
       implements Primitive, Serializable {

   /**
    * Bumping this breaks deserialization of previously serialized Points.
    */
   static final long serialVersionUID = 1L;

   private Point3d d_location;

   private Vector3d d_normal;

   private PrimProps d_props;


   /**
    * Constructor.
    *
    * @param location The location of the point.
    * @param normal   The normal direction of the point.
    * @param props    Properties of the primitive.
    */
   public Point(Point3d location,
                Vector3d normal,
                PrimProps props) {
      d_location = location;
      d_normal = normal;
      d_props = props;
   }

   /**
    * Only the location is compared. Two Points at the same place but with different normals or
    * props are equal.
    */
   public boolean equals(Object o) {
      if ( ! (o instanceof Point)) {
         return false;
      }
      Point p = (Point)o;
      return p.d_location.equals(d_location);
   }


   /**
    * A new one-element array each call, though the Point3d inside is shared with this point.
    */
   public Point3d[] getPoints() {
      return  new Point3d[] { d_location };
   }


   public Vector3d getNormal() {
      return d_normal;
   }


   public PrimProps getProps() {
      return d_props;
   }


   public void setProps(PrimProps p) {
      d_props = p;
   }
}
