package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

/**
 * Quadrilateral geometrical object in three-space with R3 coordinates.  Quad generally
 * exist as the faces of more complex object like Blocks and Solids.
 */
public class Quad
       implements Serializable, Cloneable, Primitive {

   /**
    * Bumping this breaks deserialization of previously serialized Quads.
    */
   static final long serialVersionUID = 1L;

   /**
    * Nodes.
    */
   private Point3d d_points[];

   /**
    * Normal vector.
    */
   private Vector3d d_normal;

   /**
    * Associated properties.
    */
   private PrimProps d_props = new PrimProps();


   /**
    * Constructor.
    *
    * @param coords Coordinates, given as a flat array of p0.x, p0.y, p0.z, p1.x, ..., p3.z.
    * @param sp     Properties of this quad.
    */
   public Quad(double coords[],
               PrimProps sp) {
      // A null normal makes init derive one from points 0, 1 and 2.
      this(coords, null, sp);
   }


   /**
    * Constructor.
    *
    * @param coords Coordinates, given as a flat array of p0.x, p0.y, p0.z, p1.x, ..., p3.z.
    * @param normal Normal direction.  May be null.
    * @param sp     Properties of this quad.
    */
   public Quad(double coords[],
               Vector3d normal,
               PrimProps sp) {
      // Four points times three coordinates each gives the 12 values required.
      if(coords.length != 12) {
         throw new IllegalArgumentException("This Quad construction requires 12 "
                                            + "coordinates (p0.x, p0.y, p0.z, p1.x, ..., p3.z)."
                                           );
      }

      init(new Point3d[] {
           new Point3d(coords[0], coords[1], coords[2]),
           new Point3d(coords[3], coords[4], coords[5]),
           new Point3d(coords[6], coords[7], coords[8]),
           new Point3d(coords[9], coords[10], coords[11])
           },
           normal, sp
          );
   }


   /**
    * Constructor.
    *
    * @param p0     Node 0.
    * @param p1     Node 1.
    * @param p2     Node 2.
    * @param p3     Node 3.
    * @param sp     Properties of this quad.
    */
   public Quad(Point3d p0,
               Point3d p1,
               Point3d p2,
               Point3d p3,
               PrimProps sp) {
      // The array is built fresh, but the four Point3d objects are the caller's and are not
      // copied.
      init(new Point3d[] {p0, p1, p2, p3}, null, sp);
   }


   /**
    * Constructor.
    *
    * @param p0     Node 0.
    * @param p1     Node 1.
    * @param p2     Node 2.
    * @param p3     Node 3.
    * @param normal Normal direction.  May be null.
    * @param sp     Properties of this quad.
    */
   public Quad(Point3d p0,
               Point3d p1,
               Point3d p2,
               Point3d p3,
               Vector3d normal,
               PrimProps sp) {
      init(new Point3d[] {p0, p1, p2, p3}, normal, sp);
   }


   /**
    * Constructor.
    *
    * @param points Quad points.  Must have Points.length = 4.
    * @param sp     Properties of this quad.
    */
   public Quad(Point3d[] points,
               PrimProps sp) {
      // The caller's array is kept as is, so later writes to it change this quad.
      init(points, null, sp);
   }


   /**
    * Constructor.
    *
    * @param points Quad points.  Must have Points.length = 4.
    * @param normal Normal direction.  May be null.
    * @param sp     Properties of this quad.
    */
   public Quad(Point3d[] points,
               Vector3d normal,
               PrimProps sp) {
      init(points, normal, sp);
   }


   /**
    * Init the Quad.
    */
   private void init(Point3d points[],
                     Vector3d normal,
                     PrimProps sp
                    ) {
      // Checked before anything is assigned, so a failed construction leaves no partial state.
      if(points.length != 4) {
         throw new IllegalArgumentException("Quad must have 4 points.");
      }

      d_points = points;

      // When no normal is given, it comes from the first three points, so their order fixes its
      // direction.
      d_normal =
      normal != null ? normal : Geometry.calcNormal(points[0], points[1], points[2]);

      // Replaces the default PrimProps set at the field, so sp may leave props null.
      d_props = sp;
   }


   /**
    * Create a new-stye Quad from an old-style Quad.
    */
   public static Quad fromLegacy(eltabex.legacy_2006_2.legacy.v17.Quad q) {
      // The legacy quad has exactly four points, indexed 0 to 3.
      Point3d points[] = new Point3d[4];
      for(int m = 0; m < 4; m++) {
         Point3D oldPoint = q.getPoint(m);
         points[m] = new Point3d(oldPoint.x, oldPoint.y, oldPoint.z);
      }

      // Only the colour is carried over. Material is null and the normal is derived from the
      // points.
      return new Quad(points, new PrimProps(null, q.getColor()));
   }


   /**
    * Compare.
    */
   public boolean equals(Object obj) {
      // Equal when q holds the same points in the same cyclic order, starting at any vertex. For
      // example, points (A,B,C,D) equal (C,D,A,B) but not (A,D,C,B). Normal and props are ignored.
      if(!(obj instanceof Quad)) {
         return false;
      }

      Quad q = (Quad)obj;

      //1. Find this.getPoint(0) in q's points
      Point3d p = getPoint(0);
      int ip;
      for(ip = 0; ip < 4; ip++) {
         if(p.equals(q.getPoint(ip))) {
            break;
         }
      }

      // Stopping at the first match means a repeated vertex in q can make equal quads compare
      // unequal.
      if(ip >= 4) {
         return false;  //The point didn't match
      }

      //Otherwise, check all the other vertices
      int offset = ip;
      for(ip = 1; ip < 4; ip++)  {
         // With offset 2, vertex 1 is compared to q's vertex 3, vertex 2 to q's vertex 0, and
         // vertex 3 to q's vertex 1.
         if(!getPoint(ip).equals(q.getPoint((ip + offset) % 4))) {
            return false;    //If the other vertex didn't match point given by offset, false
         }
      }

      return true;  //Everything matched.
   }


   /**
    * Order-independent sum of the point hashes, so rotated orderings that compare equal hash alike.
    */
   public int hashCode() {
      int h = 0;
      for(int i = 0; i < 4; i++) {
         h += getPoint(i).hashCode();
      }
      return h;
   }


   public Vector3d getNormal() {
      return d_normal;
   }


   /**
    * Do all points of the Quad share the same z coordinate?
    */
   public boolean isParallelZ() {
      // Exact floating-point equality, so rounding noise makes the result false.
      return
      getPoint(0).z == getPoint(1).z
      && getPoint(0).z == getPoint(2).z
      && getPoint(0).z == getPoint(3).z;
   }


   /**
    * Do all points of the Quad share the same x coordinate?
    */
   public boolean isParallelX() {
      return
      getPoint(0).x == getPoint(1).x
      && getPoint(0).x == getPoint(2).x
      && getPoint(0).x == getPoint(3).x;
   }


   /**
    * Do all points of the Quad share the same y coordinate?
    */
   public boolean isParallelY() {
      return
      getPoint(0).y == getPoint(1).y
      && getPoint(0).y == getPoint(2).y
      && getPoint(0).y == getPoint(3).y;
   }


   /**
    * Get the indexed point.
    *
    * @param index Point index. Must be [0,3]
    */
   public Point3d getPoint(int index) {
      // Throws ArrayIndexOutOfBoundsException outside 0 to 3.
      return d_points[index];
   }


   /**
    * Get the points of the quad, the array is the live reference, not
    * a copy!
    */
   public Point3d[] getPoints() {
      return d_points;
   }


   /**
    * Set the points of the Quad.  d_normal will be recalculated.
    *
    * @param points The points to assign to the Quad.
    */
   public void setPoints(Point3d[] points) {
      // The array is kept by reference, and it needs at least three points for the normal.
      d_points = points;
      d_normal = Geometry.calcNormal(points[0], points[1], points[2]);
   }


   public PrimProps getProps() {
      return d_props;
   }


   public void setProps(PrimProps p) {
      d_props = p;
   }


   /**
    * Translate the quad by the specified amounts along each dimension.
    */
   public void translate(double dx, double dy, double dz) {
      // Moves the Point3d objects in place, so any other holder of these same points sees them
      // move too. The normal is unchanged because translation keeps direction.
      for(int i = 0; i < d_points.length; i++) {
         d_points[i].x += dx;
         d_points[i].y += dy;
         d_points[i].z += dz;
      }
   }


   /**
    * Reverse the winding order of the points by swapping points 1 and 3.
    */
   public void flipNormal() {
      // Swapping 1 and 3 keeps vertex 0 fixed and reverses the cyclic order, so the flipped quad
      // no longer equals the original.
      Point3d temp = d_points[1];
      d_points[1] = d_points[3];
      d_points[3] = temp;
      d_normal = new Vector3d(d_normal);
      d_normal.negate();
   }


   /**
    * Create a Prism spanning points 0 and 2 of this quad.  If the quad lies
    * in a plane of constant x, y or z, the prism is widened along that axis
    * by half the amount on each side.
    *
    * @param amount Amount of extrusion in the normal direction.
    * @return New Prism.
    */
   public Prism extrudeAlongNormal(double amount) {
      // For example, an amount of 0.2 widens the face by 0.1 on each side.
      double halfAmount = amount * 0.5;

      // Points 0 and 2 are taken as opposite corners, and each axis is ordered into min and max.
      // This holds only when the vertices are ordered so that these two are opposite corners.
      double minX = Math.min(d_points[0].x, d_points[2].x);
      double maxX = Math.max(d_points[0].x, d_points[2].x);
      double minY = Math.min(d_points[0].y, d_points[2].y);
      double maxY = Math.max(d_points[0].y, d_points[2].y);
      double minZ = Math.min(d_points[0].z, d_points[2].z);
      double maxZ = Math.max(d_points[0].z, d_points[2].z);

      // Only one axis is widened, tested in the order X, Y, then Z. A quad that is not
      // axis-aligned gets a prism with no added thickness.
      if(isParallelX()) {
         minX -= halfAmount;
         maxX += halfAmount;
      }
      else if(isParallelY()) {
         minY -= halfAmount;
         maxY += halfAmount;
      }
      else if(isParallelZ()) {
         minZ -= halfAmount;
         maxZ += halfAmount;
      }
      return new Prism(minX, maxX, minY, maxY, minZ, maxZ);
   }


   public Object clone() {
      try {
         Quad q = (Quad)super.clone();

         // Deep copy of the points, so translating the clone leaves this quad untouched.
         q.d_points =
         new Point3d[] {
            new Point3d(d_points[0].x, d_points[0].y, d_points[0].z),
            new Point3d(d_points[1].x, d_points[1].y, d_points[1].z),
            new Point3d(d_points[2].x, d_points[2].y, d_points[2].z),
            new Point3d(d_points[3].x, d_points[3].y, d_points[3].z)
         };

         q.d_normal = (Vector3d)d_normal.clone();
         // Props are cloned shallowly, so Material and Color stay shared.
         q.d_props = d_props != null ? (PrimProps)d_props.clone()  : null;

         return q;
      }
      catch(CloneNotSupportedException e) {
         assert false;
         return null;
      }
   }
}
