package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * An IGeomEditor for a line segment (the beam of a beam detector or layer zoning device): its two
 * end points.
 */
public class LineSegEditor extends guiPanel implements IGeomEditor<LineSeg> {

  private static final long serialVersionUID = -2740176420386410518L;

  private Point3DPanel d_p1Panel;
  private Point3DPanel d_p2Panel;

  public LineSegEditor() {
    setLayout(new GridBagLayout());

    GridBagHelper gb = new GridBagHelper(this);
    d_p1Panel = new Point3DPanel(Intl.intl("Point 1"));
    // Point 1's rows are placed above Point 2's, matching the order of getFieldVals.
    d_p1Panel.addToPanel(gb);
    d_p2Panel = new Point3DPanel(Intl.intl("Point 2"));
    d_p2Panel.addToPanel(gb);

    // Called once, after every row has been added.
    gb.finalizeRows();
  }

  /**
   * The end points must differ. Only checked when all six values are given, i.e. not for a
   * selection whose objects disagree.
   */
  @Override
  public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
      boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify))
      return false;
    UnitDouble[] vals = getFieldVals();
    // Any empty field accepts the entry, because empty values are left unchanged on each object.
    for (UnitDouble v : vals)
      if (v == null)
        return true;
    // Both points are put in the same unit before comparing, so the tolerance below is in
    // Geometry.LU.
    Point3d p1 = new Point3d(vals[0].getValue(Geometry.LU), vals[1].getValue(Geometry.LU), vals[2].getValue(Geometry.LU));
    Point3d p2 = new Point3d(vals[3].getValue(Geometry.LU), vals[4].getValue(Geometry.LU), vals[5].getValue(Geometry.LU));
    // Equal within 1e-06 on every axis counts as one point: (0, 0, 0) and (5e-7, 0, 0) are
    // refused.
    if (p1.epsilonEquals(p2, 1e-06)) {
      if (showWarn)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Point 1 and Point 2 must differ."));
      return false;
    }
    return true;
  }

  @Override
  public guiPanel getPanel() {
    return this;
  }

  @Override
  public String getGeomName() {
    return Intl.intl("Path");
  }

  @Override
  public int getNumFaces() {
    return 0;
  }

  @Override
  public String[] getFaceNames() {
    return null;
  }

  @Override
  public int[] getFaceOrder(IGeomNode g) {
    return null;
  }

  @Override
  public void load(Collection<? extends IPyroGeomSrc> geoms) {
    // Six values: x, y, z of the first point, then of the second.
    UnitDouble[] vals = GeomGuiUtil.getDataVals(geoms, new SegProp(), 6, Geometry.LU);
    d_p1Panel.setX(vals[0]);
    d_p1Panel.setY(vals[1]);
    d_p1Panel.setZ(vals[2]);
    d_p2Panel.setX(vals[3]);
    d_p2Panel.setY(vals[4]);
    d_p2Panel.setZ(vals[5]);
  }

  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    // The field order must match the data order SegProp reads: first point x, y, z, then the
    // second.
    GeomGuiUtil.setDataVals(geoms, new SegProp(), Geometry.LU, getFieldVals());
  }

  private UnitDouble[] getFieldVals() {
    return new UnitDouble[] {
        d_p1Panel.x(), d_p1Panel.y(), d_p1Panel.z(),
        d_p2Panel.x(), d_p2Panel.y(), d_p2Panel.z() };
  }

  private static class SegProp extends GeomGuiUtil.AGeomProp<LineSeg> {
    @Override
    protected LineSeg constructGeom(LineSeg geom, double[] data) {
      // Data 0 to 2 are the first point and 3 to 5 the second, in the order saveData writes them.
      return new LineSeg(new Point3d(data[0], data[1], data[2]), new Point3d(data[3], data[4], data[5]));
    }

    @Override
    protected double[] saveData(LineSeg geom) {
      return new double[] { geom.p1.x, geom.p1.y, geom.p1.z, geom.p2.x, geom.p2.y, geom.p2.z };
    }
  }
}
