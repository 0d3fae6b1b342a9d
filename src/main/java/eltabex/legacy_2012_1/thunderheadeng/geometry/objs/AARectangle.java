/*
 * Represents an immutable rectangle that lies in a plane where one world coordinate (X, Y or Z) is
 * fixed, with min and max bounds on the other two axes. Every 3D query builds its points by
 * putting the fixed value into the plane axis and the 2D bounds into the remaining two. These
 * queries are the bounding box, corners, quad, normal, plane and classification. Transforms that
 * keep axis alignment rebuild a rectangle through construct; others flatten to a Quad or wrap the
 * rectangle. Editing goes through handles, and each edit produces a new rectangle rather than
 * changing this one.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.PlanarConstraint;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A simple, axis aligned rectangle in 3D.
 */
public class AARectangle extends AFace implements IPolygon, IManipulatable {

  static final 
  long serialVersionUID = 1L;
  
  public static final byte X = 0;
  public static final byte Y = 1;
  public static final byte Z = 2;
  
  public final byte d_plane; // constant axis (X, Y or Z)
  public final double d_planeVal; // value of constant axis
  
  /**
   * For plane X the first axis is world y and the second is z; for Y they are x and z; for Z they
   * are x and y. Every method in this class maps them that way.
   */
  public final double d_minx; // min of first sweep axis
  public final double d_miny; // min of second sweep axis
  public final double d_maxx; // max of first sweep axis
  public final double d_maxy; // max of second sweep axis

  public AARectangle ()
  {
    // The default is the unit square from (0,0) to (1,1) in the plane z = 0.
    this(Z, 0.0, 0.0, 0.0, 1.0, 1.0);
  }

  /**
   * Nothing checks that min <= max or that plane is one of X, Y or Z. Several switches below fall
   * back to Z for other values.
   */
  public AARectangle (byte plane, double planeVal, 
                      double minx, double miny, 
                      double maxx, double maxy)
  {
    d_minx = minx;
    d_miny = miny;
    d_maxx = maxx;
    d_maxy = maxy;
    d_plane = plane;
    d_planeVal = planeVal;
  }

  @Override
  public
  thunderheadeng.geometry.objs.AARectangle fromLegacy(LegacyDictionary_2012_1 dict) {
    return new thunderheadeng.geometry.objs.AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, false);
  }

  @Override
  public IPolygon optimize(IPointOptimizer pool) {
    return this;
  }

  /**
   * Construct an axis aligned rectangle from a pair of corners in 
   * 3D, which define the axis aligned rectangle.
   */
  public static AARectangle construct(Point3d p1, Point3d p2)
  {
    final byte plane;
    final double planeVal;
    final double minx, maxx, miny, maxy;
    
    // Axes are tested in the order X, Y, Z with tolerance 1e-9, and the first match wins. Example:
    // (1,0,0) and (1,2,3) give plane X at 1, with first axis 0..2 and second axis 0..3. Corners
    // that share two coordinates, such as (0,0,5) and (0,0,7), still pick X and give a zero-width
    // range.
    if(theUtil.eq(p1.x, p2.x, 1e-9)) {
      plane = X;
      // The plane value comes from p1 alone, so any difference in p2 within the tolerance is
      // dropped.
      planeVal = p1.x;
      minx = Math.min(p1.y, p2.y);
      maxx = Math.max(p1.y, p2.y);
      miny = Math.min(p1.z, p2.z);
      maxy = Math.max(p1.z, p2.z);
    } else if(theUtil.eq(p1.y, p2.y, 1e-9)) {
      plane = Y;
      planeVal = p1.y;
      minx = Math.min(p1.x, p2.x);
      maxx = Math.max(p1.x, p2.x);
      miny = Math.min(p1.z, p2.z);
      maxy = Math.max(p1.z, p2.z);
    } else if(theUtil.eq(p1.z, p2.z, 1e-9)) {
      plane = Z;
      planeVal = p1.z;
      minx = Math.min(p1.x, p2.x);
      maxx = Math.max(p1.x, p2.x);
      miny = Math.min(p1.y, p2.y);
      maxy = Math.max(p1.y, p2.y);
    } else {
      // Null means the two corners agree on no axis, so they define no axis-aligned rectangle.
      return null;
    }
    
    return new AARectangle(plane, planeVal, minx, miny, maxx, maxy);
  }

  @Override
  public AABox getBoundingBox(AABox bb) {
    // For a plane value other than X, Y or Z no point is added, and bb is returned unchanged.
    switch(d_plane) {
      case X:
        bb.addPoint(d_planeVal, d_minx, d_miny);
        bb.addPoint(d_planeVal, d_maxx, d_maxy);
        break;
      case Y:
        bb.addPoint(d_minx, d_planeVal, d_miny);
        bb.addPoint(d_maxx, d_planeVal, d_maxy);
        break;
      case Z:
        bb.addPoint(d_minx, d_miny, d_planeVal);
        bb.addPoint(d_maxx, d_maxy, d_planeVal);
        break;
    }
    return bb;
  }

  @Override 
  public 
  void getBoundary(List<ICurve> boundary) {
    PolyUtil.getBoundary(boundary, this);
  }

  /**
   * Get min from the 2D space of this rect
   */
  public Point2d getMin() 
  {
    return new Point2d(d_minx, d_miny);
  }

  /**
   * Get max from the 2D space of this rect
   */
  public Point2d getMax() 
  {
    return new Point2d(d_maxx, d_maxy);
  }

  public IDOF getDOF() { return IDOF.FREE; }

  private 
  AARectangle transformAligned(Matrix4d xform)
  {
    // Only the two extreme corners of the bounding box are transformed. construct then reorders
    // them into min and max, and it returns null if the transformed corners share no coordinate.
    final AABox bb = getBoundingBox(new AABox());
    final Point3d min = Util3D.xform(xform, bb.getMin());
    final Point3d max = Util3D.xform(xform, bb.getMax());
    return construct(min, max);
  }
  
  public IPolygon transform(Matrix4d xform) {
    if(IDOF.ALIGNED.accept(xform)) return transformAligned(xform);
    return toQuad(xform);
  }

  @Override  
  public
  IGeom transform(Matrix4d xform, XformOp op) {
    if(IDOF.ALIGNED.accept(xform)) return transformAligned(xform);
    switch(op) {
      // RETAINED keeps this rectangle under a stored matrix; every other op bakes the matrix into
      // a Quad.
      case RETAINED: return new TransformedGeom(xform, this);
      default: return toQuad(xform);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof AARectangle)) return false;

    AARectangle rect = (AARectangle) obj;
    
    // The plane value and the 2D bounds are compared exactly, with no tolerance.
    return d_plane == rect.d_plane && 
              d_planeVal == rect.d_planeVal && 
                getMin().equals(rect.getMin()) &&
                getMax().equals(rect.getMax());
  }

  @Override
  public int hashCode() {
    // The hash is a sum of the field hashes, so fields that are equal under equals give equal
    // hashes.
    return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode() + getMax().hashCode();
  }

  public 
  Quad toQuad(Matrix4d parentXform) {
    final Point3d p1, p2, p3, p4;

    // Corners run min-min, max-min, max-max, min-max in the 2D space before being placed in 3D.
    switch(d_plane) {
      case X:
        p1 = new Point3d(d_planeVal, d_minx, d_miny);
        p2 = new Point3d(d_planeVal, d_maxx, d_miny);
        p3 = new Point3d(d_planeVal, d_maxx, d_maxy);
        p4 = new Point3d(d_planeVal, d_minx, d_maxy);
        break;
      case Y:
        p1 = new Point3d(d_minx, d_planeVal, d_miny);
        p2 = new Point3d(d_maxx, d_planeVal, d_miny);
        p3 = new Point3d(d_maxx, d_planeVal, d_maxy);
        p4 = new Point3d(d_minx, d_planeVal, d_maxy);
        break;
      case Z: default:
        p1 = new Point3d(d_minx, d_miny, d_planeVal);
        p2 = new Point3d(d_maxx, d_miny, d_planeVal);
        p3 = new Point3d(d_maxx, d_maxy, d_planeVal);
        p4 = new Point3d(d_minx, d_maxy, d_planeVal);
        break;
    }

    // A null matrix leaves the corners in local coordinates; triangulate relies on this.
    if(parentXform != null) {
      parentXform.transform(p1);
      parentXform.transform(p2);
      parentXform.transform(p3);
      parentXform.transform(p4);
    }

    return new Quad(p1, p2, p3, p4);
  }

  public Vector3d getNormal() 
  {
    switch(d_plane) {
      case X: return new Vector3d(1.0, 0.0, 0.0);
      case Y: return new Vector3d(0.0, 1.0, 0.0);
      case Z: default: return new Vector3d(0.0, 0.0, 1.0);
    }
  }

  public int getNumLoops() { return 1; }

  public int getNumPoints(int loop) {
    assert(loop == 0);
    return 4;
  }

  /**
   * The X and Z cases use the same corner order as toQuad. The Y case runs min-min, min-max,
   * max-max, max-min, the opposite direction. With assertions off, any index of 3 or more returns
   * corner 3.
   */
  public Point3d getPoint(int loop, int ix) {
    assert(ix < 4 && loop == 0);

    switch(d_plane) {
      case X:
        switch(ix) {
          case 0: return new Point3d(d_planeVal, d_minx, d_miny);
          case 1: return new Point3d(d_planeVal, d_maxx, d_miny);
          case 2: return new Point3d(d_planeVal, d_maxx, d_maxy);
          default: case 3: return new Point3d(d_planeVal, d_minx, d_maxy);
        }
      case Y:
        switch(ix) {
          case 0: return new Point3d(d_minx, d_planeVal, d_miny);
          case 1: return new Point3d(d_minx, d_planeVal, d_maxy);
          case 2: return new Point3d(d_maxx, d_planeVal, d_maxy);
          default: case 3: return new Point3d(d_maxx, d_planeVal, d_miny);
        }
      case Z: default:
        switch(ix) {
          case 0: return new Point3d(d_minx, d_miny, d_planeVal);
          case 1: return new Point3d(d_maxx, d_miny, d_planeVal);
          case 2: return new Point3d(d_maxx, d_maxy, d_planeVal);
          default: case 3: return new Point3d(d_minx, d_maxy, d_planeVal);
        }
    }
  }

  public Mesh triangulate(double errorTol) { 
    return toQuad(null).triangulate(errorTol);
  }

  @Override
  public 
  boolean intersectsBox(Object source, 
                        IIsectFilter filter, 
                        ConvexHull region)
  {
    return PolyUtil.intersectsBox(source, this, filter, region);
  }

  @Override
  public void pickPoints(IIsectCollector isects, 
                         IIsectFilter filter, 
                         Object source, 
                         Point3d rayBegin, Point3d rayEnd, 
                         Vector3d rayDirN, 
                         ITest<AABox> tester)
  {
    PolyUtil.pickPoints(this, isects, filter, source, 
                        rayBegin, rayEnd, rayDirN, tester);
  }

  public Point3d project(Point3d p) {
    return getPlane().projectOntoPlane(p);
  }

  /**
   * The coordinate along the plane axis is ignored, so a point off the plane is classified by
   * where it falls within the rectangle's 2D bounds.
   */
  public IFace.PointClassify classify(Point3d p, double tol) {
    switch(d_plane) {
      case X:
        return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
      case Y:
        return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
      case Z: default:
        return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
    }
  }

  private static
  IFace.PointClassify classify(double lx, 
                               double ly, 
                               double minx, double maxx, 
                               double miny, double maxy, 
                               double tol) {
    // A point is ON_BOUNDARY when it is inside the bounds and within tol of any edge value.
    // Example with bounds 0..2 by 0..3 and tol 0.01: (1,1) is INSIDE, (0.005,1) is ON_BOUNDARY,
    // and (2.5,1) is OUTSIDE.
    if(theUtil.ge(lx, minx, tol) && theUtil.le(lx, maxx, tol)) {
      if(theUtil.ge(ly, miny, tol) && theUtil.le(ly, maxy, tol)) {
        if(theUtil.eq(lx, minx, tol) || theUtil.eq(lx, maxx, tol) ||
           theUtil.eq(ly, miny, tol) || theUtil.eq(ly, maxy, tol)) {
          return IFace.PointClassify.ON_BOUNDARY;
        } else {
          return IFace.PointClassify.INSIDE;
        }
      }
    }

    return IFace.PointClassify.OUTSIDE;
  }

  public Plane3d getPlane() {
    switch(d_plane) {
      case X:
        // The coefficients are the axis normal followed by the negated plane value, so plane X at
        // 4 gives (1,0,0,-4).
        return new Plane3d(1.0, 0.0, 0.0, -d_planeVal);
      case Y:
        return new Plane3d(0.0, 1.0, 0.0, -d_planeVal);
      case Z:
        return new Plane3d(0.0, 0.0, 1.0, -d_planeVal);
    }
    return null;
  }

  @Override
  public 
  Collection<? extends IHandle> generateManipHandles() {
    // There are four corner handles, each moving one min or max bound per axis, plus a plane
    // handle that moves the whole rectangle along its normal.
    return Arrays.asList(
             new VertHandle(this, VertHandle.MIN_X, VertHandle.MIN_Y), 
             new VertHandle(this, VertHandle.MIN_X, VertHandle.MAX_Y), 
             new VertHandle(this, VertHandle.MAX_X, VertHandle.MIN_Y), 
             new VertHandle(this, VertHandle.MAX_X, VertHandle.MAX_Y), 
             new PlaneHandle(this)
           );
  }
  
  public static class PlaneHandle extends APlaneHandle<AARectangle>
  {
    public PlaneHandle(AARectangle geom) {
      super(geom);
    }
    
    public boolean equals(Object obj) {
      return super.equals(obj) && obj instanceof PlaneHandle;
    }
    
    @Override
    public IGeom getGeom() { return getManipGeom(); }
    
    @Override
    protected
    Vector3d getPlaneNormal(AARectangle geom) {
      return geom.getPlane().getNormal();
    }
    
    @Override
    protected
    AARectangle modify(AARectangle origGeom, double offset) {
      // Only the plane value moves by the offset; the 2D bounds are kept.
      return new AARectangle(origGeom.d_plane, origGeom.d_planeVal + offset, 
                             origGeom.d_minx, origGeom.d_miny, 
                             origGeom.d_maxx, origGeom.d_maxy);
    }
  }
  
  public static class VertHandle implements IHandle {

    public static final int MIN_X = 0;
    public static final int MIN_Y = 1;
    public static final int MAX_X = 2;
    public static final int MAX_Y = 3;

    private AARectangle geom;
    private final double[] bounds;
    private final int[] coords;

    /**
     * bounds starts as a copy of the rectangle's bounds at the time the handle is created. The two
     * entries this handle moves are opened to plus or minus Double.MAX_VALUE. The other two
     * entries stay as clamps, so the dragged corner cannot pass the opposite corner.
     */
    public VertHandle(AARectangle geom, int coordx, int coordy) {
      this.geom = geom;
      final double[] maxBounds = { -Double.MAX_VALUE, -Double.MAX_VALUE, 
                                    Double.MAX_VALUE, Double.MAX_VALUE};
      bounds = getCoords(geom);
      bounds[coordx] = maxBounds[coordx];
      bounds[coordy] = maxBounds[coordy];
      coords = new int[] { coordx, coordy };
    }

    @Override
    public boolean equals(Object obj) {
      // Only the coordinate pair is compared, so the handles for the same corner are equal even
      // across different rectangles.
      return (obj == this) || 
               ((obj instanceof VertHandle) &&
                 Arrays.equals(((VertHandle) obj).coords, this.coords));
    }

    @Override
    public IIsectFilter getPickFilter() {
      return null;
    }
    
    private static
    double[] getCoords(AARectangle geom) {
      return new double[] { geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy };
    }

    @Override
    public
    IGeom getGeom() {
      return new Point(getLocation());
    }

    protected Point3d getLocation() {
      final double[] verts = getCoords(geom);

      // The coords entries index into the array of min x, min y, max x, max y built by getCoords.
      final double lx = verts[coords[0]];
      final double ly = verts[coords[1]];
      final double lz = geom.d_planeVal;

      switch (geom.d_plane) {
        // The in-plane coordinates and the plane value are reordered into world x, y, z for each
        // plane.
        case X: return new Point3d(lz, lx, ly);
        case Y: return new Point3d(lx, lz, ly);
        case Z: return new Point3d(lx, ly, lz);
      }

      assert(false);
      return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
      // The snap constraint keeps drags on the rectangle's current plane.
      return new PlanarConstraint(geom.getPlane());
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

    @Override
    public AARectangle modify(Point3d newLoc) throws Exception {
      double lx, ly;

      // Only the two in-plane coordinates of newLoc are used, and a plane value other than X, Y or
      // Z throws.
      switch(geom.d_plane) { 
        case X: lx = newLoc.y; ly = newLoc.z; break;
        case Y: lx = newLoc.x; ly = newLoc.z; break;
        case Z: lx = newLoc.x; ly = newLoc.y; break;
        default: throw new Exception();
      }

      // Example: rectangle 0..2 by 0..3 with the MIN_X/MIN_Y handle dragged to (5,-1). lx is
      // clamped to 2 and ly stays -1, giving a rectangle 2..2 by -1..3.
      if(lx < bounds[MIN_X]) { 
        lx = bounds[MIN_X];
      } else if(lx > bounds[MAX_X]) {
        lx = bounds[MAX_X];
      }

      if(ly < bounds[MIN_Y]) {
        ly = bounds[MIN_Y];
      } else if(ly > bounds[MAX_Y]) {
        ly = bounds[MAX_Y];
      }

      final double[] verts = getCoords(geom);
      verts[coords[0]] = lx;
      verts[coords[1]] = ly;

      // geom is replaced, so the next modify starts from the latest result, while the clamps stay
      // as set in the constructor.
      geom = new AARectangle(geom.d_plane, geom.d_planeVal, 
                             verts[MIN_X], verts[MIN_Y], verts[MAX_X], verts[MAX_Y]);

      return geom;
    }

    @Override
    public Object end() {
      // This returns the last modified rectangle, or the original one if modify was never called.
      return geom;
    }
  }
  
}
