/*
 * Edits a point geometry's single location through one Point3DPanel of X, Y and Z fields. The
 * collection load and save go through GeomGuiUtil with LocProp, which turns a Point into a
 * three-value coordinate array and back, in Geometry.LU units. The Property-based load and save
 * convert directly through UnitPoint3D in the same units. The constructor lays the row out with
 * GridBagHelper and then loads a point at the origin, so the fields start at 0, 0, 0. A point has
 * no faces, so the face queries return 0 or null.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.Property;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * An IGeomEditor for a Point.
 */
public class PointGeomEditor extends guiPanel implements IGeomEditor<Point> {

  private static final long serialVersionUID = 1621134734853455553L;

  private Point3DPanel d_locPanel;

  public PointGeomEditor() {
    setLayout(new GridBagLayout());

    GridBagHelper gb = new GridBagHelper(this);
    d_locPanel = new Point3DPanel(Intl.intl("Location"));
    d_locPanel.addToPanel(gb);

    gb.finalizeRows();
    // start with a point at the origin
    load(Property.of(new Point(new Point3d(0, 0, 0))));
  }

  @Override
  public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
      boolean showWarn, boolean allowModify) {
    // Returns true without checking the fields.
    return true;
  }

  @Override
  public guiPanel getPanel() {
    return this;
  }
  
  @Override
  public String getGeomName() {
    return Intl.intl("Location");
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
    // loc[0], loc[1] and loc[2] are X, Y and Z, following the order in which LocProp.saveData
    // fills its array.
    UnitDouble[] loc = GeomGuiUtil.getDataVals(geoms, new LocProp(), 3,
        Geometry.LU);
    d_locPanel.setX(loc[0]);
    d_locPanel.setY(loc[1]);
    d_locPanel.setZ(loc[2]);
  }

  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    UnitDouble[] loc = new UnitDouble[] {
        d_locPanel.x(), d_locPanel.y(), d_locPanel.z() };
    GeomGuiUtil.setDataVals(geoms, new LocProp(), Geometry.LU, loc);
  }
  
  private static class LocProp extends GeomGuiUtil.AGeomProp<Point> {
    @Override
    protected Point constructGeom(Point geom, double[] data) {
      return new Point(new Point3d(data));
    }

    @Override
    protected double[] saveData(Point geom) {
      // Point3d.get fills the array as x, y, z.
      double[] vals = new double[3];
      geom.loc.get(vals);
      return vals;
    }
  }

  
  public void load(Property<Point> p) {
		// An empty property passes null, and Point3DPanel.load then clears all three fields.
		d_locPanel.load(p.map(point -> new UnitPoint3D(point.loc, Geometry.LU)).orElse((UnitPoint3D) null));
  }

  public Property<Point> save() {
  	UnitPoint3D p3d = d_locPanel.save();
  	// If any field is empty, Point3DPanel.save returns null, so the result is an empty Property
  	// rather than a Point.
  	return Property.ofNullable(p3d).map(up -> new Point(up.getPoint3dValue(Geometry.LU)));
  }
}
