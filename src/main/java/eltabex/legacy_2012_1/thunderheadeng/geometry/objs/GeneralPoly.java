/*
 * Models a planar polygon with one or more loops, all stored in a single flat point array. Each
 * entry of loopOffsets is the start index of a loop, and that loop runs up to the next offset or
 * to the end of the array. getNumPoints and getPoint read loops through these offsets, and
 * triangulate and the PolyUtil helpers are built on them. triangulate projects every point into
 * the plane's local 2D frame, sends each loop's closed edge chain to a mesh builder, and lifts the
 * result back to 3D. optimize and transform build a new polygon rather than reassigning this one's
 * arrays.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.MeshBuilder;
import eltabex.legacy_2012_1.thunderheadeng.delaunay.TriangulatorInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

public class GeneralPoly extends AFace implements IPolygon, IManipulatable {
  static final long serialVersionUID = 1L;

  /**
   * Holds the loops back to back, for example an outer loop of 4 points followed by a hole of 3,
   * giving 7 entries.
   */
  public final Point3d[] points;
  /**
   * Start index of each loop in points; getNumPoints subtracts neighbouring entries, so the
   * entries are expected in ascending order, for example {0, 4} for the 7-point case.
   */
  public final int[] loopOffsets;

  public GeneralPoly(Collection<Point3d> points, int... loopOffsets) {
    this(points.toArray(new Point3d[points.size()]), loopOffsets);
  }

  /**
   * Keeps both arrays by reference, and the asserts run only when assertions are enabled.
   */
  public GeneralPoly(Point3d[] points, int... loopOffsets) {
    assert points.length >= 3;
    assert checkLoopOffsets(points, loopOffsets);
    this.points = points;
    this.loopOffsets = loopOffsets;
  }

  /**
   * Concatenates the given loops and records where each one starts, so loops of lengths 4 and 3
   * give 7 points and offsets {0, 4}.
   */
  public GeneralPoly(Point3d[][] points) {
    int totNumPoints = 0;
    for (int i = 0; i < points.length; ++i)
      totNumPoints += points[i].length;
    this.points = new Point3d[totNumPoints];
    int loopOffset = 0;
    this.loopOffsets = new int[points.length];
    // The update clause advances loopOffset by the length of loop i before i is incremented, so
    // every loop starts right after the previous one ends.
    for (int i = 0; i < points.length; loopOffset += points[i++].length) {
      loopOffsets[i] = loopOffset;
      Point3d[] loop = points[i];
      for (int j = 0; j < loop.length; ++j)
        this.points[loopOffset + j] = loop[j];
    }
  }

  @Override
  public Object fromLegacy(LegacyDictionary_2012_1 dict) {
    return new thunderheadeng.geometry.objs.GeneralPoly(points, loopOffsets);
  }

  /**
   * Checks only that each offset lies in [0, points.length); an empty offsets array passes, and
   * the order of the offsets is not checked.
   */
  public static boolean checkLoopOffsets(Point3d[] points, int... loopOffsets) {
    for (int offset : loopOffsets)
      if (offset < 0 || offset >= points.length)
        return false;
    return true;
  }

  @Override
  public GeneralPoly optimize(IPointOptimizer pool) {
    // A NullOptimizer never substitutes points, so the copy below is skipped.
    if (pool instanceof NullOptimizer)
      return this;
    final boolean[] changed = { false };
    final Point3d[] npoints = new Point3d[points.length];
    for (int i = 0; i < points.length; ++i)
      changed[0] |= (npoints[i] = pool.getExisting(points[i])) != points[i];
    // Returns this instance when every point came back unchanged, which avoids allocating a new
    // polygon.
    return changed[0] ? new GeneralPoly(npoints, loopOffsets) : this;
  }

  /** {@inheritDoc} */
  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(points);
    return aabb;
  }

  @Override
  public IDOF getDOF() {
    return IDOF.FREE;
  }

  @Override
  public GeneralPoly transform(Matrix4d xform) {
    final Point3d[] newPoints = GeomUtil.xformVerts(points, xform);
    return new GeneralPoly(newPoints, loopOffsets);
  }

  @Override
  public int getNumLoops() {
    return loopOffsets.length;
  }

  @Override
  public int getNumPoints(int loop) {
    assert loop >= 0 && loop < loopOffsets.length;
    // The last loop has no following offset, so it runs to the end of the array; for offsets {0,
    // 4} over 7 points, loop 1 has 7 - 4 = 3 points.
    if (loop == loopOffsets.length - 1)
      return points.length - loopOffsets[loop];
    return loopOffsets[loop + 1] - loopOffsets[loop];
  }

  @Override
  public Point3d getPoint(int loop, int ix) {
    assert loop >= 0 && loop < loopOffsets.length;
    // ix is relative to the start of the loop and is not checked against that loop's size.
    return points[loopOffsets[loop] + ix];
  }

  @Override
  public Vector3d getNormal() {
    // The outer loop is taken to be the points before the second loop's offset; a single-loop
    // polygon uses all of its points.
    Point3d[] outerPoints = (loopOffsets.length <= 1) ? //
        points : Arrays.copyOf(points, loopOffsets[1]);
    Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(outerPoints), 1e-06);
    // A degenerate outline for which no normal is found yields the zero vector rather than null.
    return (normal == null) ? GeomConstants.VEC3D_ZERO : normal;
  }

  @Override
  public void getBoundary(List<ICurve> boundary) {
    PolyUtil.getBoundary(boundary, this);
  }

  /** {@inheritDoc} */
  @Override
  public Mesh triangulate(double errorTol) {
    // Maps each projected 2D point back to its original 3D instance, so output vertices that match
    // input vertices keep their exact coordinates.
    Map<Point2d, Point3d> localVertMap = new HashMap<>();
    // Fits the plane from every loop's points; if no plane is found, the polygon cannot be
    // triangulated and the method returns null.
    Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), 1e-06);
    if (plane == null)
      return null;
    Matrix4d wlXform = Util.getWorldToLocalXform(plane);
    Matrix4d lwXform = Util.getLocalToWorldXform(plane);
    Point2d p2ds[] = new Point2d[points.length];
    MeshBuilder mb = new MeshBuilder(1e-06);
    for (int i = 0; i < points.length; ++i) {
      Point2d xformed = Util3D.xform2d(wlXform, points[i]);
      localVertMap.put(xformed, points[i]);
      p2ds[i] = xformed;
    }
    for (int i = 0; i < loopOffsets.length; ++i) {
      final int numVerts = getNumPoints(i);
      int begin = loopOffsets[i];
      for (int j = 0; j < numVerts; ++j) {
        Point2d p1 = p2ds[begin + j];
        // The modulo closes each loop: with numVerts 4, j = 3 links the last point back to begin.
        Point2d p2 = p2ds[begin + (j + 1) % numVerts];
        mb.addEdge(p1, p2);
      }
    }
    eltabex.legacy_2012_1.thunderheadeng.delaunay.Mesh mesh = mb.build();
    // A failed triangulation also yields null.
    if (!mesh.triangulateEvenOdd(0, 0))
      return null;
    // compress the output
    Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
    TriangulatorInfo result = mesh.getOutput();
    int localWorldIxes[] = new int[result.points.length];
    for (int i = 0; i < result.points.length; ++i) {
      Point2d p2d = result.points[i];
      // A point the mesher created that matches no input point is lifted back to world space from
      // the plane's local frame with z = 0.
      Point3d p3d = localVertMap.get(p2d);
      if (p3d == null)
        p3d = Util3D.xform(lwXform, new Point3d(p2d.x, p2d.y, 0));

      // Merges equal 3D points, and the LinkedHashMap numbers them in first-seen order, so a
      // point's index equals its position in the key set used below.
      Integer ix = pointIxMap.get(p3d);
      if (ix == null) {
        ix = pointIxMap.size();
        pointIxMap.put(p3d, ix);
      }

      localWorldIxes[i] = ix;
    }
    // Rewrites the triangle indices in place, from mesher point indices to the merged indices.
    for (int i = 0; i < result.triangles.length; ++i)
      result.triangles[i] = localWorldIxes[result.triangles[i]];

    return new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
        result.triangles, (byte) 2);
  }

  @Override
  public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
    return PolyUtil.intersectsBox(source, this, filter, region);
  }

  @Override
  public void pickPoints(//
      IIsectCollector isects, IIsectFilter filter, Object source, //
      Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
    PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
  }

  /** {@inheritDoc} */
  @Override
  public Point3d project(Point3d p) {
    // Projects p onto the plane that PolyUtil derives from this polygon.
    return PolyUtil.getPlane(this).projectOntoPlane(p);
  }

  /** {@inheritDoc} */
  @Override
  public IFace.PointClassify classify(Point3d p, double tol) {
    return PolyUtil.classify(this, p, tol);
  }

  /** {@inheritDoc} */
  @Override
  public Collection<? extends IHandle> generateManipHandles() {
    return PolyUtil.generateManipHandles(this);
  }

}
