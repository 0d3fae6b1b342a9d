/*
 * Draws an axis-aligned rectangle in 2-D space. Every history point rebuilds it from the first and
 * last points and either previews it under id 0 or removes the preview. The tool finishes once two
 * points are committed. In a perspective view, the second point is projected onto an axis-aligned
 * plane through the first. That plane comes from face planes both clicks snapped to or, failing
 * that, from the axis along which the points differ least. Other cameras use both points directly.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

public class DrawAARectangleTool extends ADrawTool {

  /**
   * Current preview rectangle, or null when there are fewer than two points or construct yields
   * none; finish commits only when it is non-null.
   */
  private AARectangle d_rect = null;

  public DrawAARectangleTool(IToolController mv, DrawProps toolProps) {
    super(mv, toolProps, DrawProps.GeomSpace.S2D);
  }

  @Override
  public Class<? extends IGeom> getGeomType() { return AARectangle.class; }

  @Override
  protected void initValueEditor(ValueEditor editor) {
    ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
    ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"),
            Intl.intl("Second Point (x,y,z)"));
  }

  protected boolean getSnapToWorkingPlane() { return false; }

  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    updateRect();
    // Uncommitted points only update the preview; the second committed click ends drawing.
    if (history.committedSize() == 2)
      finish();
    repaintSurface();
  }

  @Override
  public void finish() {
    fireFinish(d_rect != null);
    super.finish();
  }

  @Override
  public void reset() {
    fireRemove(0);
    d_rect = null;
    super.reset();
  }

  @Override
  protected SnapInfo nextEditorPoint(javax.vecmath.Point3d mousePos) {
    return super.nextEditorPoint(mousePos);
  }

  private void updateRect() {
    d_rect = construct();
    if (d_rect != null)
      fireUpdate(0, GeomNodeUtil.newNode(d_rect), null);
    else
      fireRemove(0);
  }

  private AARectangle construct() {
    if (getClickHistory().size() < 2)
      return null;
    Deque<MouseHistory.Point> history = getClickHistory().getHistory();
    MouseHistory.Point p1 = history.getFirst();
    // Only the first and last entries are used, so intermediate history points do not affect the
    // rectangle.
    MouseHistory.Point p2 = history.getLast();
    if (getView().getCamera() instanceof PerspectiveCamera) {
      // For perspective cameras, project the second point onto an
      // axis-aligned drawing plane through the first point
      Pair<Vector3d, Point3d> planeInfo = getDrawingPlane(p1, p2);
      Plane3d rectPlane = alignToAxis(planeInfo.v1, planeInfo.v2);
      Point3d ptA = p1.p;
      // Because the plane passes through p1, ptA and ptB share one axis coordinate, which keeps
      // the rectangle flat and axis-aligned.
      Point3d ptB = rectPlane.projectOntoPlane(p2.p);
      return AARectangle.construct(ptA, ptB, 1e-9, false);
    }
    return AARectangle.construct(p1.p, p2.p, 1e-9, false);
  }

  /** aligns normal to the closest of the 0,1,2 axes */
  private static Plane3d alignToAxis(Vector3d normal, Point3d p) {
    // Any index other than 0 or 1 falls through to the z normal. The sign of the original normal
    // is dropped, which leaves the plane through p unchanged.
    switch (Util3D.getClosestAxis(normal)) {
      case 0:  normal = new Vector3d(1.0, 0.0, 0.0); break;
      case 1:  normal = new Vector3d(0.0, 1.0, 0.0); break;
      default: normal = new Vector3d(0.0, 0.0, 1.0); break;
    }
    return new Plane3d(normal, p);
  }

  private Pair<Vector3d, Point3d> getDrawingPlane(MouseHistory.Point hp1, MouseHistory.Point hp2) {
    Collection<IsectInfo> p1Isects = hp1.snap.snaps;
    Collection<IsectInfo> p2Isects = hp2.snap.snaps;

    // Collect planes first
    List<Plane3d> p1Planes = getFacePlanes(p1Isects);
    List<Plane3d> p2Planes = getFacePlanes(p2Isects);
    Point3d startPoint = hp1.p;
    Point3d endPoint = hp2.p;
    // The shared-plane search runs only when both clicks hit polygon faces.
    if (!p1Planes.isEmpty() && !p2Planes.isEmpty()) {
      // Determine which planes in p1 match a plane in p2
      List<Plane3d> sharedPlanes = new ArrayList<>();

      for (Plane3d p1Plane : p1Planes) {
        for (Plane3d p2Plane : p2Planes) {
          // Matching the negated plane lets the two sides of one face agree; the p1 version of the
          // plane is the one kept.
          if (p1Plane.epsilonEquals(p2Plane, 1e-6)
                  || p1Plane.epsilonEquals(p2Plane.negate(), 1e-6)) {
            sharedPlanes.add(p1Plane);
          }
        }
      }

      // If multiple planes match, use the one most closely aligned to an axis
      if (sharedPlanes.size() > 1) {
        // Check for axis-aligned planes
        double bestDot = 0;
        Plane3d bestPlane = null;
        Vector3d[] axes = {GeomConstants.VEC3D_XPOS,
                           GeomConstants.VEC3D_YPOS,
                           GeomConstants.VEC3D_ZPOS};

        for (Plane3d plane : sharedPlanes) {
          for (Vector3d axis : axes) {
            double dot = Math.abs(axis.dot(plane.getNormal()));
            if (dot > bestDot) {
              bestDot = dot;
              bestPlane = plane;
            }
          }
        }

        if (bestPlane != null) {
          return new Pair<>(bestPlane.getNormal(), startPoint);
        }
      }

      // Otherwise, just return the first found plane
      if (!sharedPlanes.isEmpty()) {
        Plane3d plane = sharedPlanes.get(0);
        return new Pair<>(plane.getNormal(), startPoint);
      }
    }

    // If no shared plane found, determine based on delta between points
    double dx = Math.abs(startPoint.x - endPoint.x);
    double dy = Math.abs(startPoint.y - endPoint.y);
    double dz = Math.abs(startPoint.z - endPoint.z);

    // Axis with the smallest delta is the normal
    Vector3d axis;
    if (dx <= dy && dx <= dz) {
      axis = new Vector3d(1, 0, 0);
    } else if (dy <= dx && dy <= dz) {
      axis = new Vector3d(0, 1, 0);
    } else {
      axis = new Vector3d(0, 0, 1);
    }

    // Every branch anchors the plane at the first click, so ptA lies on it.
    return new Pair<>(axis, startPoint);
  }

  /** returns planes of the nearest intersected polygon faces */
  private List<Plane3d> getFacePlanes(Collection<IsectInfo> isects) {
    ArrayList<Plane3d> planes = new ArrayList<>();
    // Tracks the last kept hit; hits without a primitive or whose primitive is not a polygon are
    // skipped and do not update it.
    IsectInfo prevIsect = null;
    for (IsectInfo isect : isects) {
      if (isect.getPrim == null) continue;
      IPrimitive prim = isect.getPrim.get();
      if (!(prim instanceof IPolygon)) continue;
      // Scanning stops at the first polygon hit with a larger prox than the previous kept one.
      // With hits ordered nearest first, this keeps every face tied at the nearest distance.
      if (prevIsect != null && isect.prox.compareTo(prevIsect.prox) > 0) {
        // only process nearest planes
        break;
      }
      Vector3d normal = ((IPolygon) prim).getNormal(true);
      planes.add(new Plane3d(normal, isect.isectPoint));
      prevIsect = isect;
    }
    return planes;
  }

}
