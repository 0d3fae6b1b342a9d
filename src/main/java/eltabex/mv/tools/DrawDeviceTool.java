/*
 * Places a single point in 0-D space. Each history point, committed or not, replaces the preview
 * point under id 0, and a committed point finishes the tool. Snapping is narrowed to faces and
 * face centroids.
 */
package eltabex.mv.tools;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.tools.MouseHistory;

public class DrawDeviceTool extends ADrawTool {

  private Point d_point = null;

  public DrawDeviceTool(IToolController mv, DrawProps toolProps) {
    super(mv, toolProps, DrawProps.GeomSpace.S0D);
    // Replaces the snap setup made in the ADrawTool constructor with a filter built from the
    // face-centroid and face geometry types.
    setSnapInfo(SnapMode.FILTERED_ONE_PASS,
            new DefaultFilter(new GeomType[]{GeomType.FACE_CENTROID, GeomType.FACE}));
  }

  @Override
  public Class<? extends IGeom> getGeomType() { return Point.class; }

  @Override
  protected void initValueEditor(ValueEditor editor) {
    ValueEditorUtil.configureLocation(editor, Intl.intl("Location (x,y,z)"));
  }

  @Override
  public void finish() {
    // Once any point has arrived, d_point is non-null and finishing commits; with no point yet, it
    // reports false.
    fireFinish(d_point != null);
    super.finish();
  }

  @Override
  public void reset() {
    fireRemove(0);
    d_point = null;
    super.reset();
  }

  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    // Each move replaces the previous point, so only the latest position is previewed.
    d_point = new Point(p.p);
    fireUpdate(0, GeomNodeUtil.newNode(d_point), null);
    if (p.committed)
      finish();
    repaintSurface();
  }

}
