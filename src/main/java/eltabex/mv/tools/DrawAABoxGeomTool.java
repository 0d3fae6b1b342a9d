/*
 * Draws an axis-aligned box in 3-D space from two clicks. Each new history point rebuilds the box
 * from the first two points and previews it through listeners under id 0. A committed point
 * finishes the tool. The two corners alone can give a flat box unless getBoxExtrusion adds a
 * height offset taken from the HEIGHT property.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.theUtil;

public class DrawAABoxGeomTool extends ADrawTool {

  /**
   * Preview box, null until two points exist; whether it is null decides if finish commits.
   */
  private AABoxGeom d_block = null;

  public DrawAABoxGeomTool(IToolController controller, DrawProps toolProps) {
    super(controller, toolProps, DrawProps.GeomSpace.S3D);
  }

  @Override
  public Class<? extends IGeom> getGeomType() { return AABoxGeom.class; }

  protected boolean getSnapToWorkingPlane() { return false; }

  @Override
  protected void initValueEditor(ValueEditor editor) {
    ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
    ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"),
            Intl.intl("Second Point (x,y,z)"));
  }

  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    // With fewer than two points there is no box, so any earlier preview is removed.
    if (history.size() < 2) {
      d_block = null;
      fireRemove(0);
      return;
    }
    List<javax.vecmath.Point3d> points = history.getAllPoints();
    javax.vecmath.Point3d p1 = points.get(0);
    javax.vecmath.Point3d p2 = points.get(1);
    AABox box = new AABox();
    box.add(new Point3d[]{p1, p2});
    javax.vecmath.Vector3d extrudeDir = getBoxExtrusion(p1, p2);
    if (extrudeDir != null)
      box.add(Util3D.add(p1, extrudeDir));
    d_block = new AABoxGeom(box.getMin(), box.getMax());
    fireUpdate(0, GeomNodeUtil.newNode(d_block), null);
    // finish fires with commit true because d_block was just set; ADrawTool then resets, which
    // clears the preview.
    if (p.committed)
      finish();
    repaintSurface();
  }

  protected javax.vecmath.Vector3d getBoxExtrusion(
          javax.vecmath.Point3d p1, javax.vecmath.Point3d p2) {
    // if an orthographic projection, always generate 3-d box
    double height = getProps().get(DrawProps.HEIGHT).getValue(Geometry.LU);
    // The extrusion runs against the view vector, scaled to the height, so a view vector of
    // (0,0,-5) with a height of 2 gives (0,0,2).
    if (getView().getCamera() instanceof OrthoCamera) {
      javax.vecmath.Vector3d extrudeDir =
              new javax.vecmath.Vector3d(getView().getCamera().getViewVector());
      extrudeDir.normalize();
      extrudeDir.negate();
      extrudeDir.scale(height);
      return extrudeDir;
    }
    // for perspective, extrude vertically only when both points lie at the
    // same height
    javax.vecmath.Vector3d pDir = Util3D.vector(p1, p2);
    double dot = pDir.dot(GeomConstants.VEC3D_ZPOS);
    // The dot product is just the z difference of the points, so a vertical extrusion happens only
    // when they differ in z by under 1e-9. Otherwise the points already span a height, and null
    // means no extrusion.
    if (theUtil.eq0(dot, 1e-9))
      return new javax.vecmath.Vector3d(0.0, 0.0, height);
    return null;
  }

  @Override
  public void finish() {
    fireFinish(d_block != null);
    super.finish();
  }

  @Override
  public void reset() {
    fireRemove(0);
    d_block = null;
    super.reset();
  }

}
