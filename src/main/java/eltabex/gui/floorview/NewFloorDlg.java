/*
 * Builds a modal dialog for a new floor and pre-fills it from the last floor in the list: its slab
 * thickness, wall height and clip colour, plus an elevation equal to that floor's ceiling location
 * plus the slab thickness. Listeners keep the fields linked until the user takes over. Committing
 * a slab value recomputes the elevation, and changing the elevation renames the floor. The first
 * elevation commit stops the slab link, and the first key typed in the name field stops the
 * renaming. On confirmation, validateData asks before accepting an overlap with an existing floor,
 * and save builds the Floor.
 */
package eltabex.gui.floorview;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

/**
 * Dialog for setting the properties of a {@link Floor} that is to be added to the model
 */
public class NewFloorDlg extends guiDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Existing floors, used for the suggestions and kept for the overlap check in validateData.
   */
  private final List<Floor> d_floors;

  private final guiTextField d_name;
  private final ValueField<UnitDouble> d_elevation;
  private final ValueField<UnitDouble> d_slab;
  private final ValueField<UnitDouble> d_wall;
  /**
   * Clip colour handed unchanged to the Floor built by save: the last floor's colour, or the
   * default when there are no floors.
   */
  private final Color d_newColor;

  /**
   * Creates a new dialog, using the specified floor list, which must contain valid Floors. The
   * initial values are suggested from the last floor in the list. This dialog allows the user to
   * set the floor name, elevation, slab thickness and wall height.
   */
  public NewFloorDlg(Window parent, List<Floor> floors) {
    super(parent, Intl.intl("New Floor"), 9);
    d_floors = floors;

    d_name = new guiTextField();

    IUnitSrc ltype = UnitSystem.getSource(UnitSystem.LENGTH);

    d_elevation = ValueFields.udFld(ltype);
    // Slab and wall fields carry a range validator so only values above 0 m are accepted.
    d_slab = ValueFields.udFld(ltype, UnitDoubleVR.above(0.0, SI.METER, true));
    d_wall = ValueFields.udFld(ltype, UnitDoubleVR.above(0.0, SI.METER, true));
    UnitDouble defSlab;
    UnitDouble defWall;
    UnitDouble defElevation;
    if (floors.isEmpty() == false) {
      Floor prevFloor = floors.get(floors.size() - 1);
      defSlab = prevFloor.getSlabThickness();
      defWall = prevFloor.getWallHeight();
      // For example, a previous ceiling at 3.0 m and a 0.2 m slab suggest an elevation of 3.2 m.
      defElevation = suggestElevation(floors, defSlab);
      d_newColor = floors.get(floors.size() - 1).getClipColor();
    } else {
      // With no floors to copy, every default comes from a fresh Floor.
      Floor defFloor = new Floor("");
      defElevation = defFloor.getElevation();
      defWall = defFloor.getWallHeight();
      defSlab = defFloor.getSlabThickness();
      d_newColor = Floor.DEFAULT_COLOR;
    }
    d_elevation.setValue(defElevation);
    d_slab.setValue(defSlab);
    d_wall.setValue(defWall);
    d_name.setValue(suggestName(defElevation));

    // Renames only when the elevation validates without warnings, so half-typed or invalid text
    // leaves the current name alone.
    final PropertyChangeListener elevationListener = evt -> {
      boolean valid = d_elevation.validateData(false, false);
      if (valid == false) {
        return;
      }
      d_name.setValue(suggestName(d_elevation.getValue()));
    };
    // Recomputes the elevation from the last floor's ceiling whenever a new slab thickness is
    // committed.
    final PropertyChangeListener slabListener = evt -> {
      UnitDouble slab = d_slab.getValue();
      UnitDouble newElevation = suggestElevation(floors, slab);
      d_elevation.setValue(newElevation);
    };

    d_slab.addValueCommitListener(slabListener);
    d_elevation.addValueChangeListener(elevationListener);
    // The first elevation commit detaches the slab link and then this listener, so later slab
    // edits no longer overwrite an elevation the user chose.
    d_elevation.addValueCommitListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        d_slab.removeValueCommitListener(slabListener);
        d_elevation.removeValueCommitListener(this);
      }
    });
    // The first key typed in the name stops automatic renaming; the listener removes itself so
    // this runs once.
    d_name.addKeyListener(new KeyAdapter() {

      @Override
      public void keyTyped(KeyEvent e) {
        d_elevation.removeValueChangeListener(elevationListener);
        d_name.removeKeyListener(this);
      }
    });

    guiLabel keyLbl = new guiLabel(PyroGuiUtil.loadEltaBexIcon("floor_key.png"));
    keyLbl.setBorder(BorderFactory.createLineBorder(Color.BLACK));

    GridBagHelper gb = new GridBagHelper(getDialogPane());
    gb.colSpace = 24;
    gb.addRow(Intl.intl("Name:"), d_name, 1, 1.0, keyLbl, new double[] { 1, 1 }, new int[] { 0, 0 });
    gb.addRow(Intl.intl("Slab Thickness (A):"), d_slab, 1, 1.0);
    gb.addRow(Intl.intl("Elevation (B):"), d_elevation, 1, 1.0);
    gb.addRow(Intl.intl("Wall Height (C):"), d_wall, 1, 1.0);
    gb.finalizeRows();
  }

  /**
   * Opens the dialog and passes the new floor to done if the user confirms it
   */
  public static void open(Window parent, List<Floor> floors, Consumer<Floor> done) {
    NewFloorDlg dialog = new NewFloorDlg(parent, floors);
    if (dialog.doModal() == guiDialog.OK) {
      done.accept(dialog.save());
    }
  }

  /**
   * Converts to the application's current length unit first, so the suggested name shows the
   * elevation in the units the user works in.
   */
  private String suggestName(UnitDouble elevation) {
    elevation = elevation.convert(EltaBex.getApp().getUnitSystem().getLengthUnit());
    return String.format(Intl.intl("Floor %s"), Global.format(elevation));
  }

  private UnitDouble suggestElevation(List<Floor> floors, UnitDouble slabThickness) {
    if (floors.isEmpty()) {
      assert false;
      Floor defFloor = new Floor("");
      return defFloor.getElevation();
    }
    Floor prevFloor = floors.get(floors.size() - 1);
    return prevFloor.getCeilingLoc().add(slabThickness);
  }

  /**
   * See {@link guiDialog#validateData(boolean, boolean)}. This method will
   * warn user if new floor overlaps existing floor
   */
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    // Overlap is only checked when warnings are requested; a silent validation passes once the
    // fields are valid.
    if (super.validateData(showWarn, allowModify) == false) {
      return false;
    }
    if (showWarn == false) {
      return true;
    }
    // Builds a temporary floor from the current fields to test against each existing floor.
    Floor floor = save();
    for (Floor existingFloor : d_floors) {
      if (floor.intersects(existingFloor) == false) {
        continue;
      }
      String msg = String.format(Intl.intl("Floor overlaps %s. Would you like to continue?"),
          existingFloor.getName());
      int option = JOptionPane.showConfirmDialog(this, msg,
          Intl.intl("Overlapping Floors"), JOptionPane.YES_NO_OPTION);
      if (option != JOptionPane.YES_OPTION) {
        return false;
      }
      // Stops after the first overlap the user accepts, so at most one question is asked even if
      // several floors overlap.
      break;
    }
    return true;
  }

  /**
   * A name equal to the suggestion for the current elevation is stored as an empty string. A typed
   * name that happens to match the suggestion is also stored as empty.
   */
  public Floor save() {
    String name = d_name.getText();
    return new Floor(
        name.equals(suggestName(d_elevation.getValue())) ? ""
            : name,
        d_elevation.getValue(),
        d_slab.getValue(),
        d_wall.getValue(),
        null, d_newColor);
  }
}
