/*
 * Edits an axis-aligned rectangle as a panel with three parts: a plane choice (X, Y or Z), a
 * location along that plane's normal axis, and the min/max fields of an embedded AABoxGeomEditor.
 * Picking a plane runs selectPlane, which enables only the two in-plane axes of the box editor.
 * Every multi-object path (validateData, load, save) goes through the shared rectProp adapter.
 * That adapter flattens a rectangle into six numbers: plane, location, then min and max of the
 * first and second in-plane axes. The single-rectangle load/saveData pair and
 * getBoundingBox/getArea read the same fields directly.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Objects;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The X, Y and Z constants double as combo indexes, so a selected index can be compared with them
 * directly. NO_PLANE has no combo entry.
 */
public class AARectangleEditor extends guiPanel implements IGeomEditor<AARectangle> {

  private static final long serialVersionUID = -196090020161127760l;
  
  public static final String FACE_NAME = Intl.intl("Face");
  
  public static final int X_PLANE = 0;
  public static final int Y_PLANE = 1;
  public static final int Z_PLANE = 2;
  public static final int NO_PLANE = 3;
  
  private guiComboBox<String> d_planeCombo;
  private ValueField<UnitDouble> d_planeLoc;
  private AABoxGeomEditor d_boxGeomEditor;
  
  public AARectangleEditor(boolean emptyAllowed) {
    setLayout(new GridBagLayout());
    
    d_boxGeomEditor = new AABoxGeomEditor(emptyAllowed, true);
    guiLabel planeLab = new guiLabel(Intl.intl("Plane"));
    // Entry order must match X_PLANE, Y_PLANE and Z_PLANE (0, 1, 2), because every method maps the
    // selected index straight onto those constants.
    d_planeCombo = new guiComboBox(new Object[] {" X ", " Y ", " Z "});
    d_planeCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent event) {
        // An index of -1 (nothing selected) falls to NO_PLANE, which leaves all box fields
        // disabled.
        int index = d_planeCombo.getSelectedIndex();
        if (index == 0)
          selectPlane(X_PLANE);
        else if (index == 1)
          selectPlane(Y_PLANE);
        else if (index == 2)
          selectPlane(Z_PLANE);
        else
          selectPlane(NO_PLANE);
      }
    });
    
    guiLabel equalsLab = new guiLabel("=");
    // The plane location starts at 0 m; the same emptyAllowed flag decides whether it, like the
    // box fields, may be left blank.
    d_planeLoc = newField(emptyAllowed, 0, SI.METER);
    
    guiPanel holdPanel = new guiPanel(new GridBagLayout());
    GridBagUtil.add(holdPanel, planeLab, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(holdPanel, d_planeCombo, 1, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(holdPanel, equalsLab, 2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(holdPanel, d_planeLoc, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, holdPanel, 0, 0, 6, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    
    TitleSeparator path = new TitleSeparator(Intl.intl("Bounds"));
    guiPanel boxPanel = d_boxGeomEditor.getPanel();
    GridBagUtil.add(this, path, 0, 1, 6, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, boxPanel, 0, 2, 6, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
    
    //----- Bottom
    GridBagUtil.addGlue(this);
    
    // The preferred size is fixed as the minimum before any fields are disabled. The initial X
    // plane then enables only the Y and Z bounds.
    setMinimumSize(getPreferredSize());
    selectPlane(X_PLANE);
  }
  
  /**
   * Builds a length field from initVal in srcUnit, shown in the unit system's source length unit,
   * 8 columns wide. Whether the field may be left blank follows emptyAllowed.
   */
  private static ValueField<UnitDouble> newField(boolean emptyAllowed, double initVal, Unit srcUnit) {
    ValueField<UnitDouble> field = ValueFields.udFld(new UnitDouble(initVal, srcUnit), UnitSystem.getSource(UnitSystem.LENGTH));
    field.setColumns(8);
    field.setNullAllowed(emptyAllowed);
    return field;
  }

  @Override
  public String getGeomName() {
    return Intl.intl("Rectangle");
  }

  @Override
  public guiPanel getPanel() {
    return this;
  }

  @Override
  public String[] getFaceNames() {
    return new String[] {FACE_NAME};
  }
  
  @Override
  public int getNumFaces() {
    return 1;
  }

  @Override
  public int[] getFaceOrder(IGeomNode geom) {
    return null;
  }
  
  //----- Access
  public guiComboBox<String> getPlaneCB() {
    return d_planeCombo;
  }
  
  public AABoxGeomEditor getBoxGeomEditor() {
    return d_boxGeomEditor;
  }
  
  /**
   * Multiplies the extents of the two in-plane axes. For example, an X plane with Y from 1 to 3
   * and Z from 0 to 2 gives (3-1)*(2-0)=4. With no plane selected, all four stay null and the
   * result is null.
   */
  public UnitDouble getArea() {
    ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
    int plane = d_planeCombo.getSelectedIndex();
    UnitDouble minA = null, minB = null, maxA = null, maxB = null;
    switch (plane) {
    case X_PLANE:
      minA = min[1].getValue();
      minB = min[2].getValue();
      maxA = max[1].getValue();
      maxB = max[2].getValue();
      break;
    case Y_PLANE:
      minA = min[0].getValue();
      minB = min[2].getValue();
      maxA = max[0].getValue();
      maxB = max[2].getValue();
      break;
    case Z_PLANE:
      minA = min[0].getValue();
      minB = min[1].getValue();
      maxA = max[0].getValue();
      maxB = max[1].getValue();
      break;
    }
    return calculateArea(minA, minB, maxA, maxB);
  }
  
  /**
   * Any blank bound yields null rather than a partial area; no check is made that max is at least
   * min, so reversed bounds give a negative extent.
   */
  private static UnitDouble calculateArea(UnitDouble minA, UnitDouble minB, UnitDouble maxA, UnitDouble maxB) {
    if (Objects.isNull(minA) || Objects.isNull(minB) || Objects.isNull(maxA) || Objects.isNull(maxB))
      return null;
    UnitDouble a = maxA.sub(minA);
    UnitDouble b = maxB.sub(minB);
    return a.multiply(b);
  }
  
  /**
   * After re-enabling, the plane choice is applied again so only the in-plane bound fields end up
   * editable.
   */
  @Override
  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    if (enable)
      selectPlane(d_planeCombo.getSelectedIndex());
  }
  
  /**
   * Disables all six box fields first, then enables the min/max pair of each in-plane axis.
   * X_PLANE enables Y and Z, Y_PLANE enables X and Z, and Z_PLANE enables X and Y. NO_PLANE or any
   * other value leaves all six disabled.
   */
  public void selectPlane(int plane) {
    ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
    
    for (int m = 0; m < min.length; m++)
      min[m].setEnabled(false);
    for (int m = 0; m < max.length; m++)
      max[m].setEnabled(false);
    
    switch (plane) {
    case X_PLANE:
      min[1].setEnabled(true);
      max[1].setEnabled(true);
      min[2].setEnabled(true);
      max[2].setEnabled(true);
      break;
    case Y_PLANE:
      min[0].setEnabled(true);
      max[0].setEnabled(true);
      min[2].setEnabled(true);
      max[2].setEnabled(true);
      break;
    case Z_PLANE:
      min[0].setEnabled(true);
      max[0].setEnabled(true);
      min[1].setEnabled(true);
      max[1].setEnabled(true);
      break;
    }
    
    revalidate();
  }
  
  @Override
  public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean showWarn, boolean allowModify) {
    // The panel's own field validation runs first; the per-axis min/max checks run only if it
    // passes.
    if (!super.validateData(showWarn, allowModify))
      return false;
    
    int selPlane = d_planeCombo.getSelectedIndex();
    boolean checkX = (selPlane == Y_PLANE || selPlane == Z_PLANE);
    boolean checkY = (selPlane == X_PLANE || selPlane == Z_PLANE);
    boolean checkZ = (selPlane == X_PLANE || selPlane == Y_PLANE);
    
    ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
    // The last two numbers name the rectProp data slots for this axis's min and max: 2/4 for the
    // first in-plane axis, 3/5 for the second. X is always first when it lies in the plane.
    if (checkX)
      if (!GeomGuiUtil.validateMinMax(getParent(), min[0], max[0], Intl.intl("Min X"), Intl.intl("Max X"), false, rectProp, 2, 4, objs, showWarn, allowModify))
        return false;
    if (checkY) {
      // Y is the first in-plane axis on an X plane (slots 2/4) and the second on a Z plane (slots
      // 3/5).
      int ix = (selPlane == X_PLANE ? 2 : 3);
      if (!GeomGuiUtil.validateMinMax(getParent(), min[1], max[1], Intl.intl("Min Y"), Intl.intl("Max Y"), false, rectProp, ix, ix + 2, objs, showWarn, allowModify))
        return false;
    }
    // Z is always the second in-plane axis, so it uses slots 3/5.
    if (checkZ)
      if (!GeomGuiUtil.validateMinMax(getParent(), min[2], max[2], Intl.intl("Min Z"), Intl.intl("Max Z"), false, rectProp, 3, 5, objs, showWarn, allowModify))
        return false;
    return true;
  }
  
  /**
   * Converts between an AARectangle and six values in the order plane, location, min first axis,
   * min second axis, max first axis, max second axis. The load, save and validateData slot numbers
   * depend on this order. constructGeom takes the flipped flag from the base geometry, since it is
   * not among the six values.
   */
  private final GeomGuiUtil.AGeomProp<AARectangle> rectProp = new GeomGuiUtil.AGeomProp<AARectangle>() {
    @Override
    protected double[] saveData(AARectangle geom) {
      return new double[] {geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy};
    } 
    @Override
    protected AARectangle constructGeom(AARectangle baseGeom, double[] data) {
      return new AARectangle((byte)data[0], data[1], data[2], data[3], data[4], data[5], baseGeom.flipped);
    }
  };
  
  @Override
  public void load(Collection<? extends IPyroGeomSrc> geoms) {
    // The six values come back in Geometry.LU in rectProp order. The plane number travels as a
    // unitless-read UnitDouble and is cast back to a byte below.
    UnitDouble[] data = GeomGuiUtil.getDataVals(geoms, rectProp, 6, Geometry.LU);
    
    // A null plane value clears the combo and the location and empties the box editor.
    if (data[0] == null) {
      d_planeCombo.setSelectedItem(null);
      d_planeLoc.setValue(null);
      
      d_boxGeomEditor.load((AABoxGeom)null);
    } else {      
      byte planeb = (byte)data[0].getValueNoUnit();
      d_planeLoc.setValue(data[1]);
      
      ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
      ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
      // The plane is selected and its fields enabled before the values are set. Only the two
      // in-plane axes are filled; the out-of-plane box fields keep their previous contents.
      switch (planeb) {
      case X_PLANE:
        d_planeCombo.setSelectedIndex(X_PLANE);
        selectPlane(X_PLANE);
        min[1].setValue(data[2]);
        min[2].setValue(data[3]);
        max[1].setValue(data[4]);
        max[2].setValue(data[5]);
        break;
      case Y_PLANE:
        d_planeCombo.setSelectedIndex(Y_PLANE);
        selectPlane(Y_PLANE);
        min[0].setValue(data[2]);
        min[2].setValue(data[3]);
        max[0].setValue(data[4]);
        max[2].setValue(data[5]);
        break;
      case Z_PLANE:
        d_planeCombo.setSelectedIndex(Z_PLANE);
        selectPlane(Z_PLANE);
        min[0].setValue(data[2]);
        min[1].setValue(data[3]);
        max[0].setValue(data[4]);
        max[1].setValue(data[5]);
        break;
      }
    }
  }
  
  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    // With no plane selected, nothing is written to the geometries.
    String planeStr = d_planeCombo.getSelectedItem();
    if (planeStr == null)
      return;
    
    ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
    
    // Picks the in-plane fields for the selected plane: Y/Z for plane 0, X/Z for plane 1, X/Y for
    // plane 2. These fill the minx/miny/maxx/maxy slots of rectProp.
    byte plane = (byte)d_planeCombo.getSelectedIndex(), cplane;
    ValueField<UnitDouble> minx, miny, maxx, maxy;
    switch (plane) {
    case 0: cplane = 0; minx = min[1]; miny = min[2]; maxx = max[1]; maxy = max[2]; break;
    case 1: cplane = 1; minx = min[0]; miny = min[2]; maxx = max[0]; maxy = max[2]; break;
    case 2: cplane = 2; minx = min[0]; miny = min[1]; maxx = max[0]; maxy = max[1]; break;
    default: assert(false); cplane = plane;
      maxy = null; maxx = null; miny = null; minx = null; break;
    }
    
    // The plane number is wrapped as a UnitDouble in Geometry.LU so it can pass through
    // setDataVals together with the five length values.
    GeomGuiUtil.setDataVals(geoms, rectProp, Geometry.LU,
      new UnitDouble(cplane, Geometry.LU), d_planeLoc.getValue(),
      minx.getValue(), miny.getValue(),
      maxx.getValue(), maxy.getValue()
    );
  }
  
  /**
   * Loads the rectangle's bounding box into the box editor, so all six bound fields are set, then
   * selects the plane. Any d_plane other than X or Y selects Z.
   */
  public void load(AARectangle rec) {
    d_planeLoc.setValue(new UnitDouble(rec.d_planeVal, Geometry.LU));
    AABoxGeom tempGeom = new AABoxGeom(rec.getBoundingBox(new AABox()));
    d_boxGeomEditor.load(tempGeom);
    if (rec.d_plane == X_PLANE)
      d_planeCombo.setSelectedIndex(0);
    else if (rec.d_plane == Y_PLANE)
      d_planeCombo.setSelectedIndex(1);
    else
      d_planeCombo.setSelectedIndex(2);
  }
  
  /**
   * Works out the plane from which axes are in-plane: X and Y give plane 2, Y and Z give plane 0,
   * and anything else gives plane 1. With no selection all three flags are false, so that last
   * branch is taken. Bounds come from the box editor's save.
   */
  public AARectangle saveData() {
    int selPlane = d_planeCombo.getSelectedIndex();
    boolean saveX = (selPlane == Y_PLANE || selPlane == Z_PLANE);
    boolean saveY = (selPlane == X_PLANE || selPlane == Z_PLANE);
    boolean saveZ = (selPlane == X_PLANE || selPlane == Y_PLANE);
    
    AABoxGeom tempBox = d_boxGeomEditor.save();
    Point3d min = tempBox.min;
    Point3d max = tempBox.max;
    
    double planeVal = d_planeLoc.getValue().getValue(Geometry.LU);
    if (saveX && saveY)
      return new AARectangle((byte)2, planeVal, min.x, min.y, max.x, max.y, false);
    else if (saveY && saveZ)
      return new AARectangle((byte)0, planeVal, min.y, min.z, max.y, max.z, false);
    else
      return new AARectangle((byte)1, planeVal, min.x, min.z, max.x, max.z, false);
  }
  
  /**
   * Builds a flat box whose two corners share planeLoc on the plane's normal axis and take the min
   * and max of the in-plane fields. Missing fields, no plane selection or a blank location return
   * null.
   */
  public UnitAABox getBoundingBox() {
    @SuppressWarnings("unchecked")
    ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
    if (min == null)
      return null;
    @SuppressWarnings("unchecked")
    ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
    if (max == null)
      return null;
    
    int plane = d_planeCombo.getSelectedIndex();
    if (plane < X_PLANE || Z_PLANE < plane)
      return null;
    
    UnitDouble planeLoc = d_planeLoc.getValue();
    if (planeLoc == null)
      return null;
    
    try {
      switch (plane) {
      case X_PLANE:
        return new UnitAABox(new UnitPoint3D(planeLoc, min[1].getValue(), min[2].getValue()), new UnitPoint3D(planeLoc, max[1].getValue(), max[2].getValue()));
      case Y_PLANE:
        return new UnitAABox(new UnitPoint3D(min[0].getValue(), planeLoc, min[2].getValue()), new UnitPoint3D(max[0].getValue(), planeLoc, max[2].getValue()));
      case Z_PLANE:
        return new UnitAABox(new UnitPoint3D(min[0].getValue(), min[1].getValue(), planeLoc), new UnitPoint3D(max[0].getValue(), max[1].getValue(), planeLoc));
      }
      // Any NullPointerException raised while building the box, such as from a blank bound, also
      // yields null.
      return null;
    } catch (NullPointerException e) {
      return null;
    }
  }
  
}
