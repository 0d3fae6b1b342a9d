package eltabex.legacy_2006_2.geom;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Data structure for a line in 3D, for use in the 3D model system.  For certain applications, a line
 * should have a normal direction associated with it.  Two cases in which a line should have
 * a normal associated with it are:
 *
 * <ul>
 * <li>If the line is the intersection of two planes, then the direction perpendicular to the line within
 *     one of those planes is the normal direction.</li>
 * <li>If the line is the intersection of a three-dimensional GeomShape with an R3 plane, then the outward
 *     pointing direction perpendicular to the line within the plane is the normal direction.</li>
 * </ul>
 */
public class Line
       implements Serializable, Primitive {

   /**
    * Bumping this breaks deserialization of previously serialized Lines.
    */
   static final long serialVersionUID = 1L;

   /**
    * Always exactly two entries: index 0 is p1 and index 1 is p2.
    */
   private Point3d d_points[] = new Point3d[2];

   private Vector3d d_normal;

   private PrimProps d_props;

   /**
    * Constructor.
    *
    * @param p1     The first end point of the line.
    * @param p2     The second end point of the line.
    * @param normal The normal direction.
    * @param props  The properties of the primitive.
    */
   public Line(Point3d p1,
               Point3d p2,
               Vector3d normal,
               PrimProps props) {

      d_points[0] = p1;
      d_points[1] = p2;

      d_normal = normal;
      d_props = props;
   }


   /**
    * Equal when props match (both null counts as a match), both end points match in the same
    * order, and the normals match. A line with its end points swapped is not equal.
    */
   public boolean equals(Object obj) {
      if ( ! (obj instanceof Line)) {
         return false;
      }

      Line l = (Line)obj;
      return l == this
      || (d_props != null
          ? d_props.equals(l.d_props) : l.d_props == null
         )
      && Arrays.deepEquals(d_points, l.d_points)
      && d_normal.equals(l.d_normal);
   }


   public Point3d getP1() {
      return d_points[0];
   }


   public Point3d getP2() {
      return d_points[1];
   }


   /**
    * Returns the live two-element array, so writes through it change this line's end points.
    */
   public Point3d[] getPoints() {
      return d_points;
   }


   public Vector3d getNormal() {
      return d_normal;
   }


   public PrimProps getProps() {
      return d_props;
   }


   public void setProps(PrimProps p)  {
      d_props = p;
   }
}
