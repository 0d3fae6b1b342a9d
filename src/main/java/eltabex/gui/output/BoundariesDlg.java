/*
 * Edits a model's boundary output: which quantities are animated, plus a characteristic velocity
 * that applies when pressure coefficient is chosen and a gauge temperature and emissivity that
 * apply when gauge heat flux is chosen. The constructor lays out the reset button, the quantity
 * table, the chosen count, an optional velocity sign row and the three extra fields, then loads
 * the stored values. A table-model listener re-runs updateSelection, so each extra field group
 * shows only while its quantity is checked. taskSaveValues combines the base save task with
 * replacement tasks for the extra values of the checked quantities.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;

public class BoundariesDlg extends QuantitySetDlg {

  private static final long serialVersionUID = -271997241733077513L;

  private final Boundaries d_boundaries;
  private final ValueField<UnitDouble> d_charVelFld;
  private final ValueField<UnitDouble> d_gaugeTempFld;
  private final ValueField<Double> d_gaugeEmissivityFld;

  private final ComponentGroup d_charVelGroup;
  private final ComponentGroup d_gaugeTempGroup;

  public BoundariesDlg(JFrame owner, PyroMod model) {
    super(owner,
          Intl.intl("Animated Boundary Quantities"),
          model.getBoundaryOutput(),
          Integer.MAX_VALUE,
          PyroPrefs.LastBndfDlgSizeX,
          PyroPrefs.LastBndfDlgSizeY);

    d_boundaries = model.getBoundaryOutput();

    // The temperature field accepts null, which loadBoundariesValues stores when gauge heat flux
    // is not in the model's quantity set; emissivity is limited to the range 0 to 1.
    d_charVelFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));
    d_gaugeTempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
    ValueFields.getFormat(d_gaugeTempFld).alias(null, new String[] {"TMPA"});
    d_gaugeTempFld.setNullAllowed(true);
    d_gaugeEmissivityFld = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, false, true));

    guiLabel charVelLbl = new guiLabel(
        Intl.intl("Characteristic Velocity for Pressure Coefficient:"));
    guiLabel gaugeTempLbl = new guiLabel(
        Intl.intl("Temperature for Measuring Gauge Heat Flux:"));
    guiLabel gaugeEmissLbl = new guiLabel(
        Intl.intl("Emissivity for Measuring Gauge Heat Flux:"));


    guiPanel panel = getDialogPane();
    panel.setLayout(new GridBagLayout());
    int row = 0;

    // A component added with row++ ends its row, while one added with row shares the row with the
    // next add, so each label and its field sit side by side.
    GridBagUtil.add(panel,
                 getResetButton(),
                 2,
                 row++,
                 1,
                 1,
                 0,
                 12,
                 6,
                 12,
                 0,
                 0.0,
                 0.0,
                 13);

    GridBagUtil.add(panel,
                 getspEnabledQuantities(),
                 0,
                 row++,
                 3,
                 1,
                 0,
                 0,
                 6,
                 12,
                 1,
                 1.0,
                 1.0,
                 17);

    GridBagUtil.add(panel,
                 getNumberQuansChosen(),
                 2,
                 row++,
                 1,
                 1,
                 0,
                 12,
                 6,
                 12,
                 0,
                 1.0,
                 0.0,
                 13);

    // The velocity sign row is added, and row advanced, only when the quantity set offers
    // velocity, so the rows above 50 differ in number between models.
    if (containsQauntity(Quantity.VELOCITY.create())) {
      // this row contains the velocity sign check box and label
      GridBagUtil.add(panel,
                   getVelSignLbl(),
                   0,
                   row,
                   1,
                   1,
                   0,
                   12,
                   6,
                   12,
                   0,
                   0.0,
                   0.0,
                   17);

      GridBagUtil.add(panel,
                  getVelSignCB(),
                  1,
                  row++,
                  1,
                  1,
                  0,
                  0,
                  6,
                  12,
                  0,
                  0.0,
                  0.0,
                  17);
    }

    // Jumping to a fixed row keeps the extra fields below the optional velocity row whether or not
    // it was added; GridBagLayout gives the empty rows in between no height.
    row = 50;
    GridBagUtil.add(panel,
                 charVelLbl,
                 0,
                 row,
                 1,
                 1,
                 0,
                 6,
                 6,
                 6,
                 0,
                 0.0,
                 0.0,
                 17);

		GridBagUtil.add(panel,
		             d_charVelFld,
		             1,
		             row++,
		             1,
		             1,
		             0,
		             6,
		             6,
		             6,
		             0,
		             0.0,
		             0.0,
		             17);

		GridBagUtil.add(panel,
		             gaugeTempLbl,
		             0,
		             row,
		             1,
		             1,
		             0,
		             6,
		             6,
		             6,
		             0,
		             0.0,
		             0.0,
		             17);
        
		GridBagUtil.add(panel,
		             d_gaugeTempFld,
		             1,
		             row++,
		             1,
		             1,
		             0,
		             6,
		             6,
		             6,
		             0,
		             0.0,
		             0.0,
		             17);
        
		GridBagUtil.add(panel,
		             gaugeEmissLbl,
		             0,
		             row,
		             1,
		             1,
		             0,
		             6,
		             6,
		             6,
		             0,
		             0.0,
		             0.0,
		             17);
        
		GridBagUtil.add(panel,
		             d_gaugeEmissivityFld,
		             1,
		             row++,
		             1,
		             1,
		             0,
		             6,
		             6,
		             6,
		             0,
		             0.0,
		             0.0,
		             17);

    // Grouping each label with its fields lets updateSelection hide or show them as one unit.
    d_charVelGroup = new ComponentGroup(new Component[] {charVelLbl, d_charVelFld});
    d_gaugeTempGroup = new ComponentGroup(new Component[] {gaugeTempLbl,
                                          d_gaugeTempFld,
                                          gaugeEmissLbl,
                                          d_gaugeEmissivityFld});

    // The minimum size is taken after pack, so the dialog cannot shrink below its first full
    // layout with every group visible.
    pack();
    setMinimumSize(getPreferredSize());
    // The listener is added only after all fields exist, because updateSelection touches both
    // groups.
    getQuantitiesTable().getModel().addTableModelListener(e -> updateSelection());
    loadBoundariesValues();
  }

  @Override
  protected String getTaskDesc() {
    return Intl.intl("Save Boundary Quantities");
  }

  /**
   * Visibility follows the current table selection rather than the stored quantities, so checking
   * gauge heat flux shows its fields at once, before anything is saved.
   */
  protected void updateSelection() {
    d_gaugeTempGroup.setVisible(isMsrSelected(Quantity.GAUGE_HEAT_FLUX.create()));
    d_charVelGroup.setVisible(isMsrSelected(Quantity.PRESSURE_COEFFICIENT.create()));
  }

  /**
   * A field is filled from the model only when the stored quantity set contains its quantity;
   * otherwise it gets a default of 1.0 velocity in SI units, a null temperature or 0.9 emissivity.
   * updateSelection runs last so visibility matches the reloaded table.
   */
  public void loadBoundariesValues() {
    if (d_boundaries.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create())) {
      d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
    } else {
      d_charVelFld.setValue(SIUS.newud(1.0, UnitSystem.VELOCITY));
    }

    if (d_boundaries.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())) {
      d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
      d_gaugeEmissivityFld.setValue(d_boundaries.getGaugeEmissivity());
    } else {
      d_gaugeTempFld.setValue(null);
      d_gaugeEmissivityFld.setValue(0.9);
    }

    updateSelection();
  }

  /**
   * The base save task is added first, then one replacement per extra value; values of unchecked
   * quantities are not written, so the model keeps whatever it held.
   */
  public Task taskSaveValues() {
    CompositeTask<PyroMod> task = new CompositeTask<>(getPyroMod());

    // save selected quantities
    task.addTask(super.getSaveTask());

    // The lookup uses freshly created quantities, so contains works only if those compare equal to
    // the selected ones under equals and hashCode.
    Set<IQuantity> quantities = new HashSet<>(getSelectedQuantities());

    // save pressure coefficient char velocity
    if (quantities.contains(Quantity.PRESSURE_COEFFICIENT.create())) {
      // Each replacement is given the current model value and the field value, and its set
      // override writes a value back through the boundaries setter.
      task.addTask(new AReplaceRefTask<UnitDouble>(d_boundaries.getPressCoeffCharVel(),
                                          d_charVelFld.getValue()) {
        @Override
        protected void set(UnitDouble obj) {
          d_boundaries.setPressCoeffCharVel(obj);
        }
      });
    }

    if (quantities.contains(Quantity.GAUGE_HEAT_FLUX.create())) {
      task.addTask(
          new AReplaceRefTask<UnitDouble>(d_boundaries.getGaugeTemperature(),
                                          d_gaugeTempFld.getValue()) {
            @Override
            protected void set(UnitDouble obj) {
              d_boundaries.setGaugeTemperature(obj);
            }
          });

      task.addTask(new AReplaceRefTask<Double>(d_boundaries.getGaugeEmissivity(),
                                               d_gaugeEmissivityFld.getValue()) {
        @Override
        protected void set(Double obj) {
          d_boundaries.setGaugeEmissivty(obj);
        }
      });
    }

    return task;
  }

}
