/*
 * Edits a single-loop polygon as a list of 3D points, held in a PointListEditor that fills the
 * panel centre. Loading copies the polygon's first loop into the list. Saving builds a new polygon
 * from the listed points, or returns null when the list is empty or holds empty cells. Validation
 * rejects empty cells, fewer than three points, and points off a common plane within 1e-06, and it
 * highlights the rows that are off the plane. The collection load and save go through polyProp,
 * which reads each source's local geometry and replaces it.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.PropertyUtil;

/**
 * Editor for polygons.
 */
public class PolygonEditor extends guiPanel implements IGeomEditor<IPolygon> {

  private static final long serialVersionUID = -2681259453484325881L;

  /**
   * Default name of the face.
   */
  public static final String FACE_NAME = Intl.intl("Face");

  private final PointListEditor d_pointEditor;

  /**
   * Constructs an new polygon editor.
   */
  public PolygonEditor() {
    super(new BorderLayout());
    d_pointEditor = new PointListEditor(true);
    this.add(d_pointEditor, BorderLayout.CENTER);
  }

  /**
   * The number of sides of the polygon.
   * 
   * @return the number of sides
   */
  public int getNumSides() {
    return d_pointEditor.getNumPoints();
  }

  @Override
  public String[] getFaceNames() {
    return new String[] { FACE_NAME };
  }

  @Override
  public int getNumFaces() {
  	return 1;
  }
  
  @Override
  public int[] getFaceOrder(IGeomNode g) {
    return null;
  }
  

  @Override
  public String getGeomName() {
    return Intl.intl("Polygon");
  }

  @Override
  public guiPanel getPanel() {
    return this;
  }

  @Override
  public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
      boolean showWarn, boolean allowModify) {
    // A null array comes from the point list's save, and it is reported as empty cells.
    Point3d[] points = getPoints();
    if (points == null) {
      error(showWarn, Intl.intl("Empty cells are not permitted."));
      return false;
    }
    // When several geometries are selected, an empty list is allowed. save() then returns null,
    // and the collection save leaves every geometry unchanged.
    if (points.length == 0 && geoms.size() > 1) {
      // multiedit with no points
      return true;
    }
    // For example, two points fail here, since a polygon needs at least three.
    if (points.length < 3) {
      error(showWarn, Intl.intl("Polygons must have at least 3 points."));
      return false;
    }
    // check if this is a planar polygon
    int[] nonCoplanar = Util3D.getNonCoplanar(1e-06, points);
    if (nonCoplanar.length > 0) {
      d_pointEditor.markRows(nonCoplanar);
      error(showWarn, Intl.intl("All points must be coplanar."));
      return false;
    }
    return true;
  }

  private void error(boolean show, String msg) {
    if (show) {
      JOptionPane.showMessageDialog(this, msg,
          Intl.intl("Invalid Polygon"), JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void load(Collection<? extends IPyroGeomSrc> geoms) {
    // Any result that is not an IPolygon is replaced by null, so the point list is cleared.
    Object poly = PropertyUtil.getProperty(polyProp, geoms);
    if (!(poly instanceof IPolygon)) {
      poly = null;
    }
    load((IPolygon) poly);
  }

  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    IPolygon poly = save();
    // A null polygon, from an empty list or empty cells, leaves the sources untouched.
    if (poly != null) {
      PropertyUtil.setProperty(polyProp, poly, geoms);
    }
  }

  private Point3d[] getPoints() {
    List<Point3d> points = d_pointEditor.save();
    if (points == null) {
      return null;
    } else {
      return points.toArray(new Point3d[points.size()]);
    }
  }

  /**
   * Loads the specified polygon into this viewer.
   *
   * @param polygon
   *          the polygon, or <code>null</code> to clear the points
   */
  public void load(IPolygon polygon) {
    if (polygon == null) {
      d_pointEditor.load(Collections.<Point3d> emptyList());
      return;
    }
    // Only loop 0 is read into the list, so a polygon is expected to have a single loop.
    assert polygon.getNumLoops() == 1;
    Point3d[] points = PolyUtil.getLoop(polygon, 0, false);
    d_pointEditor.load(Arrays.asList(points));

  }

  /**
   * Saves the polygon to the definition specified by this area panel. May be
   * <code>null</code> if the data does not specify a valid polygon.
   * 
   * @return the new area definition
   */
  public IPolygon save() {
    Point3d[] points = getPoints();
    // An empty list yields null rather than a polygon with no points.
    return (points == null || points.length == 0) ? null : PolyUtil
        .newPoly(points);
  }

  /**
   * get casts each source's local geometry to IPolygon. set stores the geometry returned by
   * applyLocalGeom back on the source. equal compares two polygons with PolyUtil.polysEqual
   * instead of by reference.
   */
  private final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyProp = new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(
      IPyroGeomSrc.class) {

    @Override
    public Object get(IPyroGeomSrc obj) {
      return (IPolygon) obj.getGeom().getLocalGeom();
    }

    @Override
    public void set(IPyroGeomSrc obj, IPolygon prop) {
      obj.setGeom(obj.getGeom().applyLocalGeom(prop));
    }

    @Override
    public boolean equal(IPolygon obj1, IPolygon obj2) {
      return PolyUtil.polysEqual(obj1, obj2);
    }
  };

}
