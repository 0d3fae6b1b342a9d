/*
 * Edits the HVAC output settings (an enable flag, an output interval, and node and duct quantity
 * selections), reusing the inherited two-table dialog with node quantities on top and duct
 * quantities below. The constructor lays out the controls and then loads the current file-output
 * state into them. taskSaveValues later bundles the saving of both tables with the interval
 * replacement. Whether an interval is stored doubles as the enable flag: a null interval leaves
 * the checkbox cleared on load, and a cleared checkbox stores null on save.
 */
package eltabex.gui.output;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

public class HvacOutputDlg extends DualQuantitySetDlg
{

	private static final long serialVersionUID = -4787108556148621714L;
	//operational members
	private final guiCheckBox d_enable; //enables HVAC output

	private final guiLabel d_intervalLbl; //output interval label
	private final ValueField<UnitDouble> d_intervalFd; //output interval field


	/**
	 * Lower bound for the interval field, set at zero in SI time units.
	 */
	public static final UnitDoubleVR HVAC_OUTPUT_INTERVAL_RANGE =
		UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);

	public HvacOutputDlg(
			final PyroMod domain, 
			final JFrame owner,
			final String title,
			final AMeasurementSet nodeSet, 
			final AMeasurementSet ductSet,
			final int maxNodeQuantities,
			final int maxDuctQuantities,
			final TypedProp<Integer> prefSizeX, 
			final TypedProp<Integer> prefSizeY)
	{
		super(
				domain,
				owner,
				title,
				Intl.intl("Node Quantities"),
				Intl.intl("Duct Quantities"),
				nodeSet,
				ductSet,
				maxNodeQuantities,
				maxDuctQuantities,
				prefSizeX,prefSizeY);

		//highlight the quantity count labels
		getNumberTopQuantsChosen().setForeground(Color.BLUE);
		getNumberBotQuantsChosen().setForeground(Color.BLUE);
		
		//main panel
		final guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());

		//create controls
		d_enable = new guiCheckBox(Intl.intl("Enable HVAC Output"));


		//output interval controls
		d_intervalLbl = new guiLabel(Intl.intl("Output Interval:"));
		d_intervalFd = ValueFields.udFld(
				UnitSystem.getSource(UnitSystem.TIME),
				HVAC_OUTPUT_INTERVAL_RANGE);

		// Each dependent control is linked to the enable checkbox on its own, so the tables,
		// counts, interval controls and reset button all follow the checkbox.
		LinkStatus.link(d_enable, new Component[]{getQuantitiesTableTop()});
		LinkStatus.link(d_enable, new Component[]{getQuantitiesTableBot()});
		LinkStatus.link(d_enable, new Component[]{getNumberTopQuantsChosen()});
		LinkStatus.link(d_enable, new Component[]{getNumberBotQuantsChosen()});
		LinkStatus.link(d_enable, new Component[]{d_intervalLbl});
		LinkStatus.link(d_enable, new Component[]{d_intervalFd});
		LinkStatus.link(d_enable, new Component[]{getResetButton()});

		{
		  // row is used and then incremented, giving this grid: row 0 holds the checkbox and reset
		  // button, row 1 the top table, row 2 the top count, row 3 the bottom table, and row 4
		  // the interval label, interval field and bottom count.
		  int row = 0;
		  GridBagUtil.add(mainPanel, d_enable, 0, row, 2, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
		  GridBagUtil.add(mainPanel, getResetButton(), 2, row++, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 13);
		  // Only the two table scroll panes get a vertical weight of 1.0, so resizing the dialog
		  // grows the tables and not the label rows.
		  GridBagUtil.add(mainPanel, getspEnabledQuantitiesTop(),
		                  0, row++, 3, 1, 0, 12, 6, 12, 1, 1.0, 1.0, 17);
		  GridBagUtil.add(mainPanel, getNumberTopQuantsChosen(),
		                  2, row++, 1, 1, 0, 12, 6, 12, 0, 1.0, 0.0, 13);
		  GridBagUtil.add(mainPanel, getspEnabledQuantitiesBot(),
		                  0, row++, 3, 1, 0, 12, 6, 12, 1, 1.0, 1.0, 17);
		  GridBagUtil.add(mainPanel, d_intervalLbl,
		                  0, row, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
		  GridBagUtil.add(mainPanel, d_intervalFd,
		                  1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		  GridBagUtil.add(mainPanel, getNumberBotQuantsChosen(),
		                  2, row++, 1, 1, 0, 12, 6, 12, 0, 1.0, 0.0, 13);
		}

		//load in settings from output object model
		loadHvacOutSettings();
	}

	//operations

	/**
	 * Transfers hvac output settings from the output object model to the the dialog UI.
	 */
	private void loadHvacOutSettings()
	{
		final SimParams.FileOutput fo = getFileOutput();

		// With no stored interval, the field still shows 0.5 in the application's current time
		// unit, giving the user a starting value if they enable output.
		if (fo.getDtHvacOutFile() != null)
			d_intervalFd.setValue(fo.getDtHvacOutFile());
		else
			d_intervalFd.setValue(
					new UnitDouble(0.5, EltaBex.getApp().getUnitSystem().getTimeUnit()));

		// The checkbox state is derived from the stored interval and is not stored separately.
		final boolean sel = fo.getDtHvacOutFile() != null;
		d_enable.setSelected(sel);
	}

	/**
	 * Returns the task that saves the hvac output settings.
	 */
	public Task taskSaveValues()
	{
		// The local mod is captured by the anonymous task below, which writes to the file output
		// of the domain held when the task was built.
		final PyroMod mod = getPyroMod();
		final CompositeTask<PyroMod> ctask = new CompositeTask(getPyroMod());

		// This includes the save tasks of both quantity tables, added before the interval change
		// in this composite.
		ctask.addTask(super.getSaveTask());

		// A cleared checkbox stores null, which loadHvacOutSettings reads back as disabled, so the
		// typed interval is discarded.
		final UnitDouble newVal = d_enable.isSelected() ? d_intervalFd.getValue() : null;
		// The task is given the current stored interval and the new value, and applies the new
		// value only through the set override.
		ctask.addTask(
				new AReplaceRefTask<UnitDouble>(getFileOutput().getDtHvacOutFile(), newVal)
				{	@Override
					protected void set(final UnitDouble obj)
					{	mod.getSimParams().getFileOutput().setDtHvacOutFile(obj);
					}
				});

		return ctask;
	}

	/**
	 * Sets FDS default quantities for HvacNodeOutput and HvacDuctOutput
	 */
	private static class FDSDefaultAction extends guiAction {

		private static final long serialVersionUID = -4066927347979838926L;

		public FDSDefaultAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (getValue(DLG) instanceof HvacNodeOutput) {
				HvacOutputDlg dlg = (HvacOutputDlg) getValue(DLG);
				dlg.clearSelection();
				dlg.setFDSDefaultSelectionNode();
			}
			
			if (getValue(DLG) instanceof HvacDuctOutput) {
				HvacOutputDlg dlg = (HvacOutputDlg) getValue(DLG);
				dlg.clearSelection();
				dlg.setFDSDefaultSelectionDuct();
			}
		}
		
	}

	private void setFDSDefaultSelectionNode() {
		// selectQuantities applies the set to both tables, so each table's model selects whichever
		// of these quantities it holds.
		selectQuantities(new HvacNodeOutput().getQuantities());
	}

	private void setFDSDefaultSelectionDuct() {
		selectQuantities(new HvacDuctOutput().getQuantities());
	}

}
