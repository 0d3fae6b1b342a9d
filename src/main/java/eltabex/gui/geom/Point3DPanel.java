package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Panel to hold a 3d Point with 3 <code>ValueField</code>s for entry and
 * display.
 */
public class Point3DPanel extends guiPanel {

  private static final long serialVersionUID = -6913201894682830905L;

  private final guiLabel d_locLabel;
  private final ValueField<UnitDouble> d_xLoc;
  private final ValueField<UnitDouble> d_yLoc;
  private final ValueField<UnitDouble> d_zLoc;
  private boolean d_emptyAllowed;

  /**
   * Constructs a new Point3dPanel with the specified label. Empty fields are
   * not allowed.
   *
   * @param label
   *          the label, or null for no label
   */
  public Point3DPanel(String label) {
    this(label, false);
  }

  /**
   * Constructs a new Point3dPanel with the specified label and empty state
   * handling.
   *
   * @param label
   *          the label, or null for no label
   * @param emptyAllowed
   *          <code>true</code> if the values are allowed to be empty
   */
  public Point3DPanel(String label, boolean emptyAllowed) {
    this(label, emptyAllowed, UnitSystem.LENGTH);
  }

  /**
   * Constructs a new Point3dPanel with the specified label and empty state
   * handling.
   *
   * @param label
   *          the label, or null for no label
   * @param emptyAllowed
   *          <code>true</code> if the values are allowed to be empty
   * @param unitType
   *          the unit type to use for fields, generally used to distinguish
   *          between distances and coordinates
   */
  public Point3DPanel(String label, boolean emptyAllowed, int unitType) {
    this(label, emptyAllowed, unitType, false, true);
  }
  
  /**
   *
   * @param label
   *          the label, or null for no label
   * @param emptyAllowed
   *          <code>true</code> if the values are allowed to be empty
   * @param unitType
   *          the unit type to use for fields, generally used to distinguish
   *          between distances and coordinates
   * @param useMig Configures the panel layout to use the MigLayout manager
   *          rather than GridBagLayout.
   * @param addToPanelOwnLine Adds the panel to GridBagLayout assuming it is a
   *          standalone panel in its own row, rather than simply configuring
   *          the layout.
   */

  public Point3DPanel(String label, boolean emptyAllowed, int unitType, boolean useMig, boolean addToPanelOwnLine) {
    if (useMig) {
      setLayout(new MigLayout());
    } else {
      setLayout(new GridBagLayout());
    }
    // A null label leaves no label component, so addToPanel then starts with the X label in the
    // first column.
    d_locLabel = label != null ? new guiLabel(label) : null;
    d_xLoc = newField(0.0, unitType);
    d_yLoc = newField(0.0, unitType);
    d_zLoc = newField(0.0, unitType);
    d_emptyAllowed = emptyAllowed;
    // When addToPanelOwnLine is false the components are not added here; the caller must call one
    // of the addToPanel methods to place them in its own container.
    if(addToPanelOwnLine) addToPanel(this, 0, 0);
    
  }

  /**
   * Every field starts at 0.0 in the unit the source reports for the given unit type, and always
   * accepts null whatever emptyAllowed says; emptiness is only rejected later, in validateData.
   */
  private static ValueField<UnitDouble> newField(double initVal, int unitType) {
    IUnitSrc src = UnitSystem.getSource(unitType);
    ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(initVal, src
        .getUnit()), src);
    fld.setNullAllowed(true);
    return fld;
  }

  /**
   * Add this <code>Point3DPanel</code>'s UI components with a position to a
   * container. The layout manager must be either a MigLayout or GridBagLayout.
   * 
   * @param panel
   *          the container to add to
   * @param beginCol
   *          the column at which to begin insertion
   * @param beginRow
   *          the row at which to begin insertion
   */
  public void addToPanel(guiPanel panel, int beginCol, int beginRow) {
    guiLabel xLocLab = new guiLabel(Intl.intl("X") + ":");
    guiLabel yLocLab = new guiLabel(Intl.intl("Y") + ":");
    guiLabel zLocLab = new guiLabel(Intl.intl("Z") + ":");
    // The layout is tested on the target panel, not on this one, so the components can be placed
    // into any container that uses a MigLayout or GridBagLayout.
    if (panel.getLayout() instanceof MigLayout) {
      if (d_locLabel != null) {
        panel.add(d_locLabel, "gaptop 0, gapleft 0, gapbottom 6, gapright 6");
      }
      panel.add(xLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      panel.add(d_xLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      panel.add(yLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      panel.add(d_yLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      panel.add(zLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      // Only the last field wraps, so the whole point takes one MigLayout row and the next
      // component starts a fresh row.
      panel.add(d_zLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");
    } else if (panel.getLayout() instanceof GridBagLayout) {
      // Columns advance by one per component: with a label the seven components fill beginCol to
      // beginCol+6, without one six columns from beginCol.
      int row = beginRow, col = beginCol;
      if (d_locLabel != null) {
        GridBagUtil.add(panel, d_locLabel, col++, row, 1, 1, 0, 0, 6, 12, 0,
            0.0, 0.0, GridBagConstraints.WEST);
      }
      GridBagUtil.add(panel, xLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0,
          0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_xLoc, col++, row, 1, 1, 0, 0, 6, 12, 0, 0.0,
          0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, yLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0,
          0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_yLoc, col++, row, 1, 1, 0, 0, 6, 12, 0, 0.0,
          0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, zLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0,
          0.0, GridBagConstraints.WEST);
      // The z field has no trailing gap since nothing follows it in the row.
      GridBagUtil.add(panel, d_zLoc, col++, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
          GridBagConstraints.WEST);
    } else {
      // Any other layout adds nothing; with assertions disabled this returns silently.
      assert false : "Unsupported layout manager";
    }
  }

  @SuppressWarnings({
      "unchecked", "rawtypes" })
  public void addToPanel(GridBagHelper gb) {
    // The location label may be null here when none was given.
    gb.addRow(d_locLabel, Intl.intl("X:"), d_xLoc, Intl.intl("Y:"), d_yLoc,
        Intl.intl("Z:"), d_zLoc);
  }

  /**
   * A null point clears all three fields rather than leaving the previous values.
   */
  public void load(UnitPoint3D fpl) {
    if (fpl == null) {
      d_xLoc.setValue(null);
      d_yLoc.setValue(null);
      d_zLoc.setValue(null);
    } else {
      d_xLoc.setValue(fpl.xu());
      d_yLoc.setValue(fpl.yu());
      d_zLoc.setValue(fpl.zu());
    }
  }

  /**
   * Returns the current x-location value. Result is modifiable.
   *
   * @return the x value
   */
  public UnitDouble x() {
    return d_xLoc.getValue();
  }

  /**
   * Returns the current y-location value. Result is modifiable.
   *
   * @return the y value
   */
  public UnitDouble y() {
    return d_yLoc.getValue();
  }

  /**
   * Returns the current z-location value. Result is modifiable.
   *
   * @return the z value
   */
  public UnitDouble z() {
    return d_zLoc.getValue();
  }

  /**
   * Sets the X-value. Value can be <code>null</code> and default units are
   * assumed.
   *
   * @param x
   *          the x value
   */
  public void setX(UnitDouble x) {
    d_xLoc.setValue(x);
  }

  /**
   * Sets the Y-value. Value can be <code>null</code> and default units are
   * assumed.
   *
   * @param y
   *          the y value
   */
  public void setY(UnitDouble y) {
    d_yLoc.setValue(y);
  }

  /**
   * Sets the Z-value. Value can be <code>null</code> and default units are
   * assumed.
   *
   * @param z
   *          the z value
   */
  public void setZ(UnitDouble z) {
    d_zLoc.setValue(z);
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify)) {
      return false;
    }
    // Empty fields are only rejected when emptyAllowed is false; a partly filled point then
    // passes, but save still returns null for it.
    if (!d_emptyAllowed
        && (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty())) {
      if (showWarn) {
        guiDialog.showInvalidEntryMessage(this, Intl
            .intl("Error: Empty value field detected."));
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Returns the saved point. The point can be contained in this object;
   * modifications will (generally) affect the panel.
   *
   * @return the 3d point, or <code>null</code> if any of the components are
   *         currently empty.
   */
  public UnitPoint3D save() {
    // A point with any empty component yields null, never a point with missing coordinates.
    if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty()) {
      return null;
    } else {
      return new UnitPoint3D(d_xLoc.getValue(), d_yLoc.getValue(), d_zLoc
          .getValue());
    }
  }

  /**
   * Sets the whether or not the fields can be edited. Non-editable fields do
   * still supply data.
   *
   * @param flag
   *          if the fields can be edited
   */
  public void setEditable(boolean flag) {
    d_xLoc.setEditable(flag);
    d_yLoc.setEditable(flag);
    d_zLoc.setEditable(flag);
  }

}
