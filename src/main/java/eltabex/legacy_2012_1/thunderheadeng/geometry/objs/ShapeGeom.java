/*
 * Places a 2D java.awt Shape in 3D: the shape lies in the z = 0 plane of a local frame, and
 * lwXform maps that frame to world space. An Area is exploded into a single face primitive, and
 * any other shape into one curve primitive per subpath, where a subpath starts at each MOVETO and
 * has at least one further segment. Box tests, searches and ray picks explode the geometry and
 * forward to those primitives. The primitives share static helpers that move the ray into local
 * space with the inverse matrix, then report vertices, nearest edge points and face hits back in
 * world space. Because Shape is transient, the shape is written and read by hand, and fromLegacy
 * rebuilds each object as its current thunderheadeng counterpart.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AreaUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ShapeUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Spline2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class ShapeGeom implements IGeom
{
  static final long serialVersionUID = 1;

  /**
   * Transient, so default serialization skips it; writeObject and readObject stream it through
   * ShapeUtil, and readObject sets it reflectively because it is final.
   */
  public final transient Shape shape;

  /**
   * Maps local shape coordinates (x, y, 0) to world space; default serialization writes it.
   */
  public final Matrix4d lwXform;

  /**
   * Lazily built inverse of lwXform. The soft reference lets the collector drop it, and getWLXform
   * rebuilds it when that happens. It is null after construction and after deserialization.
   */
  private transient SoftReference<Matrix4d> cachedWlXform;

  public ShapeGeom(Shape shape, Matrix4d lwXform)
  {
    this.shape = shape;
  	this.lwXform = lwXform;
  }

  public ShapeGeom(Shape shape, Plane3d plane)
  {
    // The shape's coordinates are read in the local frame that Util.getLocalToWorldXform derives
    // from the plane.
    this(shape, Util.getLocalToWorldXform(plane));
  }

  @Override
  public Object fromLegacy(LegacyDictionary_2012_1 dict)
  {
    // Shape and Matrix4d are library types, so they are passed on as they are and the dictionary
    // is not consulted.
    return new thunderheadeng.geometry.objs.ShapeGeom(shape, lwXform);
  }

  private void writeObject(final ObjectOutputStream out) throws IOException
  {
    // The order matters: the default fields (lwXform) come first and the shape second, which is
    // the order readObject reads them back.
    out.defaultWriteObject();
    ShapeUtil.writeShape(out, shape);
  }

  private void readObject(final ObjectInputStream in) throws IOException,
                                                             ClassNotFoundException
  {
    in.defaultReadObject();
    final Shape shape = ShapeUtil.readShape(in);
    try
    {
      // A final field cannot be assigned in readObject, so a reflective helper does it; any
      // failure becomes an IOException, so deserialization fails instead of leaving the shape
      // null.
      theUtil.assignFinalField(this, "shape", shape);
    }
    catch (final Exception e)
    {
      throw new IOException(e);
    }
  }

  private static Matrix4d invert(Matrix4d xform)
  {
    // The copy keeps the caller's matrix unchanged; vecmath's invert throws
    // SingularMatrixException for a singular matrix.
    final Matrix4d invert = new Matrix4d(xform);
    invert.invert();

    return invert;
  }

  public Matrix4d getWLXform()
  {
    // Callers get the cached instance itself, so they must not mutate it, or later users of the
    // cache see the change.
    Matrix4d wlxform = cachedWlXform != null ? cachedWlXform.get() : null;
    if (wlxform == null)
    {
      wlxform = invert(lwXform);
      cachedWlXform = new SoftReference<Matrix4d>(wlxform);
    }

    return wlxform;
  }

  @Override
  public boolean isAxisAlignedBlock(Matrix4d parentXform)
  {
    return false;
  }

  @Override
  public boolean isShell()
  {
    // Always reported as a shell.
    return true;
  }

  @Override
  public IGeom optimize(IPointOptimizer pool)
  {
    return this;
  }

  @Override
  public AABox getBoundingBox(AABox aabb)
  {
    // The bounds of the shape after lwXform are merged into the caller's box, which is mutated and
    // returned.
    AABox box = ShapeUtil.getBounds(shape, lwXform);
    aabb.add(box);

    return aabb;
  }

  @Override
  public IDOF getDOF()
  {
    return IDOF.FREE;
  }

  @Override
  public IGeom transform(Matrix4d xform, XformOp op)
  {
    // The result is xform * lwXform, so xform acts after the local-to-world mapping. The shape
    // object is shared with the new instance, and op is not consulted.
    Matrix4d newXform = new Matrix4d(xform);
    newXform.mul(lwXform);

    return new ShapeGeom(shape, newXform);
  }

  @Override
  public int getNumPrims(int types)
  {
    // Bit 1 counts faces and bit 2 counts curves, matching getPrimType in AreaFace (1) and
    // ShapeCurve (2). An Area always counts as exactly one face and never as curves; any other
    // shape never counts as a face.
    if (shape instanceof Area)
    {
      return (types & 1) != 0 ? 1 : 0;
    }

    if ((types & 2) != 0)
    {
      // Get curve count

      int numCurves = 0;
      // Counts subpaths exactly as getCurves splits them, so the number agrees with what explode
      // produces. For example, moveTo, lineTo, lineTo, moveTo, moveTo, lineTo, close counts 1 at
      // the second moveTo, nothing at the third because its subpath is empty, and 1 after the
      // loop, giving 2.
      int currNumSegments = 0;
      // Six doubles hold the largest segment, a cubic with two control points and an end point.
      double[] coords = new double[6];

      // A null transform gives the raw local coordinates.
      PathIterator it = shape.getPathIterator(null);
      while (!it.isDone())
      {
        int command = it.currentSegment(coords);

        switch (command)
        {
          case PathIterator.SEG_MOVETO:
          {
            if (currNumSegments > 0)
            {
              ++numCurves;
            }
            currNumSegments = 0;
            break;
          }

          default:
          {
            ++currNumSegments;
            break;
          }
        }

        it.next();
      }

      // The last subpath has no MOVETO after it to close its count, so it is counted here.
      if (currNumSegments > 0)
      {
        ++numCurves;
      }

      return numCurves;
    }
    return 0;
  }

  @Override
  public boolean canExplode()
  {
    return true;
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims)
  {
    // An Area becomes a single face; anything else becomes one ShapeCurve per non-empty subpath.
    // Every piece shares the cached inverse.
    if (shape instanceof Area)
    {
      prims.add(new AreaFace((Area) shape, lwXform, getWLXform()));
    }
    else
    {
      getCurves(prims, shape, lwXform, getWLXform());
    }

    return prims;
  }

  /**
   * The bound Collection<? super ICurve> lets both explode (a collection of IGeom) and
   * AreaFace.getBoundary (a list of ICurve) receive the curves. Each curve gets its own Path2D
   * holding one subpath.
   */
  private static void getCurves(final Collection<? super ICurve> curves,
                                final Shape shape,
                                final Matrix4d lwXform,
                                final Matrix4d wlXform)
  {
    int currNumSegments = 0;

    double[] coords = new double[6];
    Path2D currCurve = new Path2D.Double();

    PathIterator it = shape.getPathIterator(null);
    while (!it.isDone())
    {
      int command = it.currentSegment(coords);

      // The finished curve is emitted before the new MOVETO is appended, so each Path2D begins
      // with its own moveTo. A MOVETO that follows an empty subpath keeps the same Path2D.
      if (command == PathIterator.SEG_MOVETO)
      {
        // New curve

        if (currNumSegments > 0)
        {
          curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
          currCurve = new Path2D.Double();
        }

        currNumSegments = 0;
      }
      else
      {
        // SEG_CLOSE counts as a segment too, so moveTo followed by close still yields a curve.
        ++currNumSegments;
      }

      switch (command)
      {
        case PathIterator.SEG_CLOSE:
        {
          currCurve.closePath();
          break;
        }

        case PathIterator.SEG_MOVETO:
        {
          currCurve.moveTo(coords[0], coords[1]);
          break;
        }

        case PathIterator.SEG_LINETO:
        {
          currCurve.lineTo(coords[0], coords[1]);
          break;
        }

        case PathIterator.SEG_QUADTO:
        {
          currCurve.quadTo(coords[0], coords[1], coords[2], coords[3]);
          break;
        }

        case PathIterator.SEG_CUBICTO:
        {
          currCurve.curveTo(coords[0],
                            coords[1],
                            coords[2],
                            coords[3],
                            coords[4],
                            coords[5]);
          break;
        }
      }

      it.next();
    }

    // The final subpath has no MOVETO after it to trigger its emission, so it is emitted here.
    if (currNumSegments > 0)
    {
      curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
    }
  }

  private static Point3d xform(Matrix4d lwXform, Point2d p)
  {
    // Lifts the 2D point to z = 0 and applies the full point transform, translation included.
    final Point3d p3d = new Point3d(p.x, p.y, 0);
    lwXform.transform(p3d);

    return p3d;
  }

  @Override
  public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
  {
    // Every call rebuilds the pieces through explode and stops at the first piece that reports an
    // intersection.
    Collection<IGeom> pieces = explode(new ArrayList<>());
    for (IGeom geom : pieces)
    {
      if (geom.intersectsBox(source, filter, region))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
  {
    // The search, getAll and pickPoints below also explode again on each call and give every piece
    // the same arguments.
    Collection<IGeom> pieces = explode(new ArrayList<>());
    for (IGeom geom : pieces)
    {
      geom.find(test, result);
    }
  }

  @Override
  public void getAll(IResult<? super IPrimitive> result)
  {
    Collection<IGeom> pieces = explode(new ArrayList<>());
    for (IGeom geom : pieces)
    {
      geom.getAll(result);
    }
  }

  @Override
  public void pickPoints(IIsectCollector isects,
                         IIsectFilter filter,
                         Object source,
                         Point3d rayBegin,
                         Point3d rayEnd,
                         Vector3d rayDirN,
                         ITest<AABox> tester)
  {
    Collection<IGeom> pieces = explode(new ArrayList<>());
    for (IGeom geom : pieces)
    {
      geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
    }
  }

  /**
   * Shared picking code for both primitive kinds; primSrc is the primitive recorded with each hit.
   * The geometry types depend on whether the shape is an Area, and only an Area can yield face
   * hits.
   */
  private static void pickPoints(final IPrimitive primSrc,
                                 final IIsectCollector isects,
                                 final IIsectFilter filter,
                                 final Object source,
                                 Point3d rayBegin,
                                 Point3d rayEnd,
                                 Vector3d rayDirN,
                                 final ITest<AABox> tester,
                                 final Shape shape,
                                 final Matrix4d lwXform,
                                 final Matrix4d wlXform)
  {
    final GeomType vType;
    final GeomType eType;
    final GeomType fType;

    if (shape instanceof Area)
    {
      vType = GeomType.FACE_VERTEX;
      eType = GeomType.FACE_EDGE;
      fType = GeomType.FACE;
    }
    else
    {
      vType = GeomType.VERTEX;
      eType = GeomType.EDGE;
      fType = null;
    }

    // Each kind of hit is collected only if the filter accepts its type, and the method returns
    // early when none is accepted.
    boolean verts = filter.acceptGeomType(source, vType);
    boolean edges = filter.acceptGeomType(source, eType);
    boolean faces = fType != null && filter.acceptGeomType(source, fType);

    if (!verts && !edges && !faces)
    {
      return;
    }

    // Vertices are found by mapping shape points forward with lwXform, so only edge and face tests
    // need the ray in local space. The direction is renormalized because wlXform may scale it.
    if (edges || faces)
    {
      // Transform ray into local space

      rayBegin = Util3D.xform(wlXform, rayBegin);
      rayEnd = Util3D.xform(wlXform, rayEnd);
      rayDirN = Util3D.xform(wlXform, rayDirN);
      rayDirN.normalize();
    }

    if (verts)
    {
      getVerts(primSrc, isects, source, vType, shape, lwXform);
    }

    if (edges)
    {
      getClosestToEdges(primSrc,
                        isects,
                        source,
                        rayBegin,
                        rayEnd,
                        rayDirN,
                        eType,
                        shape,
                        lwXform);
    }

    if (faces)
    {
      getFaceIsect(primSrc, isects, source, rayBegin, rayEnd, rayDirN, shape, lwXform);
    }
  }

  /**
   * Adds the point of every MOVETO and LINETO, mapped to world space, whatever the ray. Quad and
   * cubic end points and control points are not reported.
   */
  private static void getVerts(final IPrimitive primSrc,
                               final IIsectCollector isects,
                               final Object source,
                               final GeomType vType,
                               final Shape shape,
                               final Matrix4d lwXform)
  {
    PathIterator path = shape.getPathIterator(null);
    double[] coords = new double[6];
    while (!path.isDone())
    {
      final int type = path.currentSegment(coords);

      switch (type)
      {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
        {
          isects.add(source,
                     ShapeUtil.extract3d(lwXform, coords, 0),
                     vType,
                     primSrc);
          break;
        }

        case PathIterator.SEG_QUADTO:
        case PathIterator.SEG_CUBICTO:
        case PathIterator.SEG_CLOSE:
        {
          break;
        }
      }

      path.next();
    }
  }

  /**
   * Finds where the local ray meets the z = 0 plane and reports the point of each segment nearest
   * that hit, mapped back to world space.
   */
  private static void getClosestToEdges(final IPrimitive primSrc,
                                        final IIsectCollector isects,
                                        final Object source,
                                        final Point3d rayBegin,
                                        final Point3d rayEnd,
                                        final Vector3d rayDirN,
                                        final GeomType eType,
                                        final Shape shape,
                                        final Matrix4d lwXform)
  {
    final Point3d zIsect = new Point3d();
    // If no intersection is found with the given 1.0e-9 tolerance, for instance when the ray runs
    // parallel to the plane, no edge hits are produced.
    if (!Inter3D.lineZPlaneIntersection(zIsect, rayBegin, rayDirN, 0, 1.0e-9))
    {
      return;
    }

    final Point2d point = new Point2d(zIsect.x, zIsect.y);

    double[] coords = new double[6];

    // lastPoint is the start of the next segment; a path must begin with MOVETO so that it is set
    // before any other segment.
    Point2d firstPoint = null;
    Point2d lastPoint = null;

    PathIterator path = shape.getPathIterator(null);
    while (!path.isDone())
    {
      final int type = path.currentSegment(coords);

      switch (type)
      {
        case PathIterator.SEG_MOVETO:
        {
          firstPoint = ShapeUtil.extract2d(coords, 0);
          lastPoint = firstPoint;

          break;
        }

        case PathIterator.SEG_CLOSE:
        {
          // The closing edge is tested only when the subpath does not already end on its start
          // point. For a square ending lineTo(0, 1), close tests the edge from (0, 1) to (0, 0);
          // if the path had ended with lineTo(0, 0), no zero-length edge is tested.
          if (!lastPoint.equals(firstPoint))
          {
            final Point2d closest = Inter2D.nearestToLineSeg(point,
                                                             lastPoint,
                                                             firstPoint);
            isects.add(source,
                       ShapeUtil.xform(lwXform, closest.x, closest.y),
                       eType,
                       primSrc);
          }

          break;
        }

        case PathIterator.SEG_LINETO:
        {
          final Point2d currPoint = ShapeUtil.extract2d(coords, 0);
          final Point2d closest = Inter2D.nearestToLineSeg(point,
                                                           lastPoint,
                                                           currPoint);
          isects.add(source,
                     ShapeUtil.xform(lwXform, closest.x, closest.y),
                     eType,
                     primSrc);

          lastPoint = currPoint;
          break;
        }

        case PathIterator.SEG_QUADTO:
        {
          // For a quad, coords[0..1] hold the control point and coords[2..3] the end point, and
          // the segment starts at lastPoint.
          final Point2d p1 = ShapeUtil.extract2d(coords, 0);
          final Point2d p2 = ShapeUtil.extract2d(coords, 2);

          final Point2d closest = nearestToQuadraticSpline(point, lastPoint, p1, p2);

          isects.add(source,
                     ShapeUtil.xform(lwXform, closest.x, closest.y),
                     eType,
                     primSrc);

          // The segment's end point becomes the start of the next one.
          lastPoint = p2;
          break;
        }

        case PathIterator.SEG_CUBICTO:
        {
          // For a cubic, coords hold two control points and then the end point.
          final Point2d p1 = ShapeUtil.extract2d(coords, 0);
          final Point2d p2 = ShapeUtil.extract2d(coords, 2);
          final Point2d p3 = ShapeUtil.extract2d(coords, 4);

          final Point2d closest = nearestToCubicSpline(point, lastPoint, p1, p2, p3);

          isects.add(source,
                     ShapeUtil.xform(lwXform, closest.x, closest.y),
                     eType,
                     primSrc);

          lastPoint = p3;
          break;
        }
      }

      path.next();
    }
  }

  private static Point2d nearestToQuadraticSpline(final Point2d tp,
                                                  final Point2d cp,
                                                  final Point2d p1,
                                                  final Point2d p2)
  {
    // Asks the spline for the parameter closest to tp and evaluates the spline there to get the
    // point.
    final Spline2D.Quadratic spline = new Spline2D.Quadratic(cp, p1, p2);
    final double t = spline.getClosestT(tp);

    return spline.get(t);
  }

  private static Point2d nearestToCubicSpline(final Point2d tp,
                                              final Point2d cp,
                                              final Point2d p1,
                                              final Point2d p2,
                                              final Point2d p3)
  {
    final Spline2D.Cubic spline = new Spline2D.Cubic(cp, p1, p2, p3);
    final double t = spline.getClosestT(tp);

    return spline.get(t);
  }

  private static void getFaceIsect(final IPrimitive primSrc,
                                   final IIsectCollector isects,
                                   final Object source,
                                   final Point3d rayBegin,
                                   final Point3d rayEnd,
                                   final Vector3d rayDirN,
                                   final Shape shape,
                                   final Matrix4d lwXform)
  {
    final Point3d zIsect = new Point3d();
    // A face hit needs the ray to meet the local z = 0 plane at a point the shape contains, so a
    // ray that misses the filled region gives no hit.
    if (Inter3D.lineZPlaneIntersection(zIsect, rayBegin, rayDirN, 0, 1.0e-9)
        && shape.contains(new Point2D.Double(zIsect.x, zIsect.y)))
    {
      isects.add(source, ShapeUtil.xform(lwXform, zIsect.x, zIsect.y), GeomType.FACE, primSrc);
    }
  }

  // -------------------------------------------------------------------------

  // Primitive examplars

  private static abstract class ShapePrimitive<T extends Shape> extends APrimitive
  {
    private static final long serialVersionUID = 8072615106973088279L;

    /**
     * Shared by AreaFace and ShapeCurve. wlXform must be the inverse of lwXform, because classify
     * and picking use it to move world points into local space.
     */
    public final T shape;

    public final Matrix4d lwXform;
    public final Matrix4d wlXform;

    public ShapePrimitive(final T shape,
                          final Matrix4d lwXform,
                          final Matrix4d wlXform)
    {
      this.shape = shape;
      this.lwXform = lwXform;
      this.wlXform = wlXform;
    }

    @Override
    public AABox getBoundingBox(AABox aabb)
    {
      // Mutates and returns the caller's box, as ShapeGeom.getBoundingBox does.
      AABox box = ShapeUtil.getBounds(shape, lwXform);
      aabb.add(box);

      return aabb;
    }

    @Override
    public IDOF getDOF()
    {
      return IDOF.FREE;
    }

    @Override
    public IGeom transform(final Matrix4d xform, final XformOp op)
    {
      // Forwards to the single-argument transform of AreaFace or ShapeCurve, so op has no effect
      // here.
      return transform(xform);
    }

    @Override
    public void pickPoints(final IIsectCollector isects,
                           final IIsectFilter filter,
                           final Object source,
                           final Point3d rayBegin,
                           final Point3d rayEnd,
                           final Vector3d rayDirN,
                           final ITest<AABox> tester)
    {
      // Passes this primitive as the source recorded with each hit.
      ShapeGeom.pickPoints(this,
                           isects,
                           filter,
                           source,
                           rayBegin,
                           rayEnd,
                           rayDirN,
                           tester,
                           shape,
                           lwXform,
                           wlXform);
    }
  }

  // -------------------------------------------------------------------------

  public static class AreaFace extends ShapePrimitive<Area> implements IFace
  {
    private static final long serialVersionUID = -6452755988716387307L;

    /**
     * The caller supplies both matrices, and wlXform must be the inverse of lwXform; explode
     * passes getWLXform for this.
     */
    public AreaFace(final Area area, final Matrix4d lwXform, final Matrix4d wlXform)
    {
      super(area, lwXform, wlXform);
    }

    @Override
    public Object fromLegacy(LegacyDictionary_2012_1 dict)
    {
      return new thunderheadeng.geometry.objs.ShapeGeom.AreaFace(shape, lwXform, wlXform, false);
    }

    @Override
    public IFace optimize(IPointOptimizer pool)
    {
      return this;
    }

    @Override
    protected int getPrimType()
    {
      // Matches bit 1 in ShapeGeom.getNumPrims.
      return 1;
    }

    @Override
    public Point3d project(Point3d p)
    {
      // Projects onto the plane that Util.getPlane gives for lwXform; no test is made here that
      // the projected point lies inside the area.
      return Util.getPlane(lwXform).projectOntoPlane(p);
    }

    @Override
    public PointClassify classify(Point3d p, double tol)
    {
      // Only the local x and y are tested, so a point off the plane classifies by where it lies
      // over the plane. Local (0.5, 0.5, 3) over a unit-square area gives INSIDE. Only INSIDE or
      // OUTSIDE is returned.
      final Matrix4d wl = wlXform;
      p = Util3D.xform(wl, p);

      return shape.contains(p.x, p.y) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    @Override
    public void getBoundary(List<ICurve> boundary)
    {
      // Appends one ShapeCurve per subpath of the area, using the same splitting as explode.
      ShapeGeom.getCurves(boundary, shape, lwXform, wlXform);
    }

    @Override
    public IFace transform(Matrix4d xform)
    {
      // Composes xform after lwXform and computes the new inverse at once, keeping the two
      // matrices consistent.
      final Matrix4d newXform = new Matrix4d(xform);
      newXform.mul(lwXform);

      return new AreaFace(shape, newXform, ShapeGeom.invert(newXform));
    }

    @Override
    public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
    {
      // Returns false when the filter rejects every face-related type, skipping the polygon
      // conversion.
      if (!filter.acceptGeomType(source, GeomType.FACE)
          && !filter.acceptGeomType(source, GeomType.FACE_EDGE)
          && !filter.acceptGeomType(source, GeomType.FACE_VERTEX))
      {
        return false;
      }

      // Converts the area to a world-space polygon at a fixed 1.0e-3 tolerance and lets the
      // polygon do the test.
      IPolygon poly = AreaUtil.toPoly(shape, lwXform, 1.0e-3);
      return poly.intersectsBox(source, filter, region);
    }

    @Override
    public Mesh triangulate(final double errorTol)
    {
      // The caller's tolerance is used both for turning the area into a polygon and for
      // triangulating it.
      final IPolygon poly = AreaUtil.toPoly(shape, lwXform, errorTol);
      return poly.triangulate(errorTol);
    }
  }

  // -------------------------------------------------------------------------

  public static class ShapeCurve extends ShapePrimitive<Shape> implements ICurve
  {
    private static final long serialVersionUID = -7757414011108848813L;

    public ShapeCurve(final Shape shape, final Matrix4d lwXform, final Matrix4d wlXform)
    {
      super(shape, lwXform, wlXform);
    }

    @Override
    public Object fromLegacy(LegacyDictionary_2012_1 dict)
    {
      return new thunderheadeng.geometry.objs.ShapeGeom.ShapeCurve(shape, lwXform, wlXform);
    }


    @Override
    protected int getPrimType()
    {
      // Matches bit 2 in ShapeGeom.getNumPrims.
      return 2;
    }

    @Override
    public ICurve optimize(IPointOptimizer pool)
    {
      return this;
    }

    @Override
    public Point3d project(Point3d p, double tol)
    {
      // Projection onto a shape curve is not supported, and callers get this exception.
      throw new UnsupportedOperationException();
    }

    @Override
    public ICurve transform(Matrix4d xform)
    {
      final Matrix4d newXform = new Matrix4d(xform);
      newXform.mul(lwXform);

      return new ShapeCurve(shape, newXform, ShapeGeom.invert(newXform));
    }

    @Override
    public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region)
    {
      final GeomType edges;
      final GeomType vertices = GeomType.VERTEX;

      edges = GeomType.EDGE;

      // Returns false unless the filter accepts edges or vertices; otherwise it tests the segments
      // flattened at 1.0e-3.
      if (!filter.acceptGeomType(source, edges)
          && !filter.acceptGeomType(source, vertices))
      {
        return false;
      }

      return getSegments(1.0e-3).intersectsBox(source, filter, region);
    }

    @Override
    public Mesh getSegments(final double errorTol)
    {
      // Builds a world-space polyline from the path through ShapeUtil.getPathIterator at errorTol;
      // only MOVETO, LINETO and CLOSE points are collected.
      final double[] coords = new double[6];
      Point3d firstPoint = null;

      final List<Point3d> points = new ArrayList<>();

      PathIterator path = ShapeUtil.getPathIterator(shape, null, errorTol);
      while (!path.isDone())
      {
        final int type = path.currentSegment(coords);

        switch (type)
        {
          case PathIterator.SEG_MOVETO:
          {
            // A curve must hold a single subpath, as getCurves produces; a second MOVETO would
            // join two subpaths into one polyline.
            assert points.isEmpty();

            firstPoint = ShapeUtil.extract3d(lwXform, coords, 0);
            points.add(firstPoint);

            break;
          }

          case PathIterator.SEG_CLOSE:
          {
            // Close repeats the first point, so a closed triangle A, B, C gives the points A, B,
            // C, A.
            points.add(firstPoint);
            break;
          }

          case PathIterator.SEG_LINETO:
          {
            points.add(ShapeUtil.extract3d(lwXform, coords, 0));
            break;
          }

          // Quad and cubic segments add no points here.
          default:
          {
            break;
          }
        }

        path.next();
      }

      final Point3d[] verts = points.toArray(new Point3d[points.size()]);
      // There is one segment fewer than there are points. For A, B, C, A that is 3 segments with
      // indices [0, 1, 1, 2, 2, 3]. A curve with no points gives -1, and the array allocation then
      // throws; curves built by getCurves always have points.
      final int numSegs = verts.length - 1;

      final int[] ixes = new int[numSegs * 2];
      int ixix = 0;

      for (int m = 0; m < numSegs; m++)
      {
        ixes[ixix++] = m;
        ixes[ixix++] = m + 1;
      }

      return new Mesh(verts, ixes, (byte) 1);
    }
  }

}
