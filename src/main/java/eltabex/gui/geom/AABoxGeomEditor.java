/*
 * Edits an axis-aligned box through six length fields (min and max X, Y, Z), laid out in two rows
 * with either GridBagUtil or MigLayout. Values load and save either as a single AABoxGeom or
 * across a collection of geometry sources. The collection path goes through GeomGuiUtil with the
 * AABoxProp adapter, which flattens a box into six doubles: min x, y, z at indices 0–2 and max x,
 * y, z at 3–5. validateData reuses those indices to check each axis's min/max pair. A custom focus
 * traversal policy tabs through each axis's min then max field and skips disabled fields.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Editor panel for the min and max coordinates of an axis-aligned box
 */
@SuppressWarnings("deprecation")
public class AABoxGeomEditor extends guiPanel implements IGeomEditor<AABoxGeom> {

  private static final long serialVersionUID = 7480869622284435689L;

  /**
   * Six localized face labels in the order min X, max X, min Y, max Y, min Z, max Z, returned
   * as-is by getFaceNames; their count matches getNumFaces.
   */
  public static final String[] FACE_NAMES;
  static {
    FACE_NAMES = new String[6];
    FACE_NAMES[0] = Intl.intl("Min X");
    FACE_NAMES[1] = Intl.intl("Max X");
    FACE_NAMES[2] = Intl.intl("Min Y");
    FACE_NAMES[3] = Intl.intl("Max Y");
    FACE_NAMES[4] = Intl.intl("Min Z");
    FACE_NAMES[5] = Intl.intl("Max Z");
  }

  private final ValueField<UnitDouble> d_minX;
  private final ValueField<UnitDouble> d_minY;
  private final ValueField<UnitDouble> d_minZ;

  private final ValueField<UnitDouble> d_maxX;
  private final ValueField<UnitDouble> d_maxY;
  private final ValueField<UnitDouble> d_maxZ;
  /**
   * Whether min may equal max on an axis; passed through to GeomGuiUtil.validateMinMax.
   */
  private final boolean d_equalAllowed;

  /**
   * Uses the GridBagUtil layout.
   */
  public AABoxGeomEditor(boolean emptyAllowed, boolean equalAllowed) {
    this(emptyAllowed, equalAllowed, false);
  }

  public AABoxGeomEditor(boolean emptyAllowed, boolean equalAllowed, boolean useMigLayout) {
    d_equalAllowed = equalAllowed;
    // Fields start as a unit box from 0 m to 1 m. emptyAllowed decides whether a field may be
    // cleared to null.
    d_minX = newValueField(emptyAllowed, 0.0, SI.METER);
    d_minY = newValueField(emptyAllowed, 0.0, SI.METER);
    d_minZ = newValueField(emptyAllowed, 0.0, SI.METER);
    d_maxX = newValueField(emptyAllowed, 1.0, SI.METER);
    d_maxY = newValueField(emptyAllowed, 1.0, SI.METER);
    d_maxZ = newValueField(emptyAllowed, 1.0, SI.METER);
    if (useMigLayout) {
      layoutMig(this);
    } else {
      layoutGridBagUtil(this);
    }
    // Marking the panel a policy provider makes BoxTraversalPolicy govern tabbing among its child
    // fields.
    setFocusTraversalPolicy(new BoxTraversalPolicy());
    setFocusTraversalPolicyProvider(true);
  }

  /**
   * Labels and fields alternate across six columns, with min values in row 0 and max values in row
   * 1. The Z field in each row, being the last column, gets 0 in place of the 12 spacing value the
   * other cells use.
   */
  private static void layoutGridBagUtil(AABoxGeomEditor pnl) {
    pnl.setLayout(new java.awt.GridBagLayout());

    guiLabel x1Lab = new guiLabel(Intl.intl("Min X:"));
    guiLabel y1Lab = new guiLabel(Intl.intl("Min Y:"));
    guiLabel z1Lab = new guiLabel(Intl.intl("Min Z:"));

    guiLabel x2Lab = new guiLabel(Intl.intl("Max X:"));
    guiLabel y2Lab = new guiLabel(Intl.intl("Max Y:"));
    guiLabel z2Lab = new guiLabel(Intl.intl("Max Z:"));

    GridBagUtil.add(pnl, x1Lab, 0, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_minX, 1, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, y1Lab, 2, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_minY, 3, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, z1Lab, 4, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_minZ, 5, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
        GridBagConstraints.WEST);

    GridBagUtil.add(pnl, x2Lab, 0, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_maxX, 1, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, y2Lab, 2, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_maxY, 3, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, z2Lab, 4, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(pnl, pnl.d_maxZ, 5, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.addGlue(pnl);
  }

  /**
   * Same two-row grid as the GridBag version. "wrap" ends each row, and the top row's 3-pixel
   * bottom gap separates the min row from the max row.
   */
  private static void layoutMig(AABoxGeomEditor pnl) {
    pnl.setLayout(new MigLayout("insets 0"));
    guiLabel x1Lab = new guiLabel(Intl.intl("Min X:"));
    guiLabel y1Lab = new guiLabel(Intl.intl("Min Y:"));
    guiLabel z1Lab = new guiLabel(Intl.intl("Min Z:"));

    guiLabel x2Lab = new guiLabel(Intl.intl("Max X:"));
    guiLabel y2Lab = new guiLabel(Intl.intl("Max Y:"));
    guiLabel z2Lab = new guiLabel(Intl.intl("Max Z:"));
    pnl.add(x1Lab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
    pnl.add(pnl.d_minX, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
    pnl.add(y1Lab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
    pnl.add(pnl.d_minY, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
    pnl.add(z1Lab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
    pnl.add(pnl.d_minZ, "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");

    pnl.add(x2Lab, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    pnl.add(pnl.d_maxX, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    pnl.add(y2Lab, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    pnl.add(pnl.d_maxY, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    pnl.add(z2Lab, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    pnl.add(pnl.d_maxZ, "gaptop 0, gapleft 0, gapbottom 0, gapright 0, wrap");
  }

  @Override
  public String[] getFaceNames() {
    return FACE_NAMES;
  }

  @Override
  public int getNumFaces() {
    return 6;
  }

  /**
   * Returns null both for non-box geometry and for a naturally ordered box. Only a reordered box
   * returns its name-to-index face mapping.
   */
  @Override
  public int[] getFaceOrder(IGeomNode geomNode) {
    IGeom geom = geomNode.getLocalGeom();
    if (geom instanceof AABoxGeom == false) {
      return null;
    }
    AABoxGeom box = (AABoxGeom) geom;
    return box.isNaturallyOrdered() ? null : box.getNameToIndexFaceOrder();
  }

  /**
   * Each call returns a new array, ordered X, Y, Z.
   */
  public ValueField[] getMinFields() {
    return new ValueField[] { d_minX, d_minY, d_minZ };
  }

  public ValueField[] getMaxFields() {
    return new ValueField[] { d_maxX, d_maxY, d_maxZ };
  }

  /**
   * The initial value is given in srcUnit, while the field displays through the system's length
   * unit source. Eight columns keep all six fields the same width.
   */
  private static ValueField<UnitDouble> newValueField(boolean emptyAllowed, double initVal,
      Unit srcUnit) {
    ValueField<UnitDouble> vf = ValueFields.udFld(initVal, srcUnit,
        UnitSystem.getSource(UnitSystem.LENGTH));
    vf.setColumns(8);
    vf.setNullAllowed(emptyAllowed);
    return vf;
  }

  @Override
  public String getGeomName() {
    return Intl.intl("Box");
  }

  @Override
  public guiPanel getPanel() {
    return this;
  }

  public void addPropertyChangeListeners(PropertyChangeListener listener) {
    d_minX.addValueChangeListener(listener);
    d_minY.addValueChangeListener(listener);
    d_minZ.addValueChangeListener(listener);
    d_maxX.addValueChangeListener(listener);
    d_maxY.addValueChangeListener(listener);
    d_maxZ.addValueChangeListener(listener);
  }

  /**
   * Maps a box to the six-element data array used by GeomGuiUtil.
   */
  private static class AABoxProp extends GeomGuiUtil.AGeomProp<AABoxGeom> {

    public AABoxProp() {
    }

    @Override
    protected AABoxGeom constructGeom(AABoxGeom arg0, double[] data) {
      // Keeps swizzle and cw from the existing box, so editing through a collection changes only
      // the coordinates.
      return new AABoxGeom(new Point3d(data[0], data[1], data[2]),
          new Point3d(data[3], data[4], data[5]), arg0.swizzle, arg0.cw);
    }

    @Override
    protected double[] saveData(AABoxGeom geom) {
      return new double[] { geom.min.x, geom.min.y, geom.min.z,
          geom.max.x, geom.max.y, geom.max.z };
    }
  }

  @Override
  public void load(Collection<? extends IPyroGeomSrc> geoms) {
    // The six values arrive in Geometry.LU in AABoxProp order and map straight onto the fields by
    // index.
    UnitDouble[] props = GeomGuiUtil.getDataVals(geoms, new AABoxProp(), 6, Geometry.LU);
    d_minX.setValue(props[0]);
    d_minY.setValue(props[1]);
    d_minZ.setValue(props[2]);
    d_maxX.setValue(props[3]);
    d_maxY.setValue(props[4]);
    d_maxZ.setValue(props[5]);
  }

  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    // The array order must match AABoxProp.saveData, or coordinates would land on the wrong axes.
    UnitDouble[] vals = {
        d_minX.getValue(), d_minY.getValue(), d_minZ.getValue(),
        d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue()
    };
    GeomGuiUtil.setDataVals(geoms, new AABoxProp(), Geometry.LU, vals);
  }

  /**
   * A null box clears all six fields.
   */
  public void load(AABoxGeom aab) {
    if (aab == null) {
      d_minX.setValue(null);
      d_minY.setValue(null);
      d_minZ.setValue(null);
      d_maxX.setValue(null);
      d_maxY.setValue(null);
      d_maxZ.setValue(null);
      return;
    }

    Unit sysType = Geometry.LU;
    d_minX.setValue(new UnitDouble(aab.min.x, sysType));
    d_minY.setValue(new UnitDouble(aab.min.y, sysType));
    d_minZ.setValue(new UnitDouble(aab.min.z, sysType));
    d_maxX.setValue(new UnitDouble(aab.max.x, sysType));
    d_maxY.setValue(new UnitDouble(aab.max.y, sysType));
    d_maxZ.setValue(new UnitDouble(aab.max.z, sysType));
  }

  /**
   * Returns null if any field is empty. Otherwise both corners are converted to Geometry.LU. This
   * builds a box from the two corners alone, without the swizzle and cw that AABoxProp carries
   * over.
   */
  public AABoxGeom save() {
    if (d_minX.isEmpty() || d_minY.isEmpty() || d_minZ.isEmpty() || d_maxX.isEmpty()
        || d_maxY.isEmpty() || d_maxZ.isEmpty()) {
      return null;
    }

    UnitPoint3D p1 = new UnitPoint3D(d_minX.getValue(), d_minY.getValue(), d_minZ.getValue());
    UnitPoint3D p2 = new UnitPoint3D(d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue());

    return new AABoxGeom(p1.getPoint3dValue(Geometry.LU), p2.getPoint3dValue(Geometry.LU));
  }

  /**
   * Checks X, then Y, then Z, and stops at the first failing axis, so at most one axis reports a
   * problem per call.
   */
  @Override
  public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn,
      boolean allowModify) {
    // indices refer to the data array of AABoxProp
    if (!validate(geoms, d_minX, d_maxX, 0, 3, Intl.intl("X"), showWarn,
        allowModify)) {
      return false;
    }
    if (!validate(geoms, d_minY, d_maxY, 1, 4, Intl.intl("Y"), showWarn,
        allowModify)) {
      return false;
    }
    if (!validate(geoms, d_minZ, d_maxZ, 2, 5, Intl.intl("Z"), showWarn,
        allowModify)) {
      return false;
    }
    // No issues
    return true;
  }

  private boolean validate(Collection<? extends IPyroGeomSrc> geoms,
      ValueField<UnitDouble> min, ValueField<UnitDouble> max, int minix, int maxix,
      String dim,
      boolean showWarn, boolean allowModify) {

    // Labels such as "Min X" and "Max X" name the fields in any warning.
    String minLbl = String.format(Intl.intl("Min %s"), dim);
    String maxLbl = String.format(Intl.intl("Max %s"), dim);
    // The parent container is handed to validateMinMax along with the fields, the AABoxProp
    // indices and the geometry sources.
    return GeomGuiUtil.validateMinMax(getParent(), min, max, minLbl, maxLbl, d_equalAllowed,
        new AABoxProp(), minix, maxix,
        geoms, showWarn, allowModify);
  }

  /**
   * Forward order is minX, maxX, minY, maxY, minZ, maxZ. Disabled fields are skipped only where
   * checked: a disabled minY jumps to minZ, and a disabled minZ ends traversal after maxY.
   */
  private class BoxTraversalPolicy extends FocusTraversalPolicy {

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
      // Leaving maxZ returns null, so traversal ends instead of wrapping to the first field.
      if (aComponent.equals(d_minX)) {
        return d_maxX;
      } else if (aComponent.equals(d_maxX)) {
        if (d_minY.isEnabled()) {
          return d_minY;
        } else {
          return d_minZ;
        }
      } else if (aComponent.equals(d_minY)) {
        return d_maxY;
      } else if (aComponent.equals(d_maxY)) {
        if (d_minZ.isEnabled()) {
          return d_minZ;
        } else {
          return null;
        }
      } else if (aComponent.equals(d_minZ)) {
        return d_maxZ;
      } else if (aComponent.equals(d_maxZ)) {
        return null;
      } else {
        // Any component outside the six fields enters at minX, or at minY when minX is disabled.
        if (d_minX.isEnabled()) {
          return d_minX;
        } else {
          return d_minY;
        }
      }
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
      // Reverse of the forward order. From minY, a disabled maxX ends traversal; from minZ, a
      // disabled maxY falls back to maxX.
      if (aComponent.equals(d_minX)) {
        return null;
      } else if (aComponent.equals(d_maxX)) {
        return d_minX;
      } else if (aComponent.equals(d_minY)) {
        if (d_maxX.isEnabled()) {
          return d_maxX;
        } else {
          return null;
        }
      } else if (aComponent.equals(d_maxY)) {
        return d_minY;
      } else if (aComponent.equals(d_minZ)) {
        if (d_maxY.isEnabled()) {
          return d_maxY;
        } else {
          return d_maxX;
        }
      } else if (aComponent.equals(d_maxZ)) {
        return d_minZ;
      } else {
        if (d_minX.isEnabled()) {
          return d_minX;
        } else {
          return d_minY;
        }
      }
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
      return getFirstComponent(aContainer);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
      if (d_minX.isEnabled()) {
        return d_minX;
      } else {
        return d_minY;
      }
    }

    /**
     * maxZ when it is enabled; otherwise maxY, treating the Z row as switched off.
     */
    @Override
    public Component getLastComponent(Container aContainer) {
      if (d_maxZ.isEnabled()) {
        return d_maxZ;
      } else {
        return d_maxY;
      }
    }
  }
}
