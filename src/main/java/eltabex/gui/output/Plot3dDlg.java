package eltabex.gui.output;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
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

/**
 * Plot 3D Dialog.
 */
public class Plot3dDlg extends QuantitySetDlg {
	private static final long serialVersionUID = -5531515506280662998L;

	private final guiCheckBox d_enable = new guiCheckBox(Intl.intl("Enable Plot 3D Output"));

	private final guiLabel d_intervalLbl = new guiLabel(Intl.intl("Output Interval:"));

	private final ValueField<UnitDouble> d_intervalFd = ValueFields.udFld(//
			UnitSystem.getSource(UnitSystem.TIME), PLOT3d_INTERVAL_RANGE);

	/**
	 * Interval must be strictly greater than zero seconds; the bound is given in SI time units
	 * whatever unit system the field shows.
	 */
	public static final UnitDoubleVR PLOT3d_INTERVAL_RANGE =  //
			UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), false);

	/**
	 * Creates the Plot 3D dialog.
	 * 
	 * @param owner
	 *            owner frame
	 * @param title
	 *            title for dialog
	 * @param mset
	 *            measurement set we're associated with
	 * @param maxQuantities
	 *            max quantities (<= 0 for no cap)
	 * @param prefSizeX
	 *            typed prop we use for storing width
	 * @param prefSizeY
	 *            typed prop we use for storing height
	 */
	public Plot3dDlg(JFrame owner, String title, AMeasurementSet mset, //
			int maxQuantities, TypedProp<Integer> prefSizeX,
			TypedProp<Integer> prefSizeY) {
		super(owner, title, mset, maxQuantities, prefSizeX, prefSizeY,
				new FDSDefaultAction(Intl.intl("FDS Default")),
				new PFQuantitiesAction(Intl.intl("Pathfinder Quantities")));

		guiPanel mainPanel = getDialogPane();

		mainPanel.setLayout(new GridBagLayout());

		/*
		 * Link the enabled checkbox to the table, count label, interval
		 * label and field, and reset button
		 */
		LinkStatus.link(d_enable, new Component[] { getQuantitiesTable() });
		// Each component is linked separately, so the enable checkbox alone drives the enabled
		// state of all five.
		LinkStatus.link(d_enable, new Component[] { getNumberQuansChosen() });
		LinkStatus.link(d_enable, new Component[] { d_intervalLbl });
		LinkStatus.link(d_enable, new Component[] { d_intervalFd });
		LinkStatus.link(d_enable, new Component[] { getResetButton() });

		int row = 0;

		GridBagUtil.add(mainPanel, d_enable, 0, row, //
				2, 1, 0, 12, //
				6, 0, //
				0, 0.0f, 0.0f, GridBagConstraints.WEST);

		GridBagUtil.add(mainPanel, getResetButton(), 2, row++, 1, 1, 0, //
				12, 6, 12, //
				0, 0.0f, 0.0f, GridBagConstraints.EAST);

		GridBagUtil.add(mainPanel, getspEnabledQuantities(), 0, row++, 3, 1, 0, //
				12, 6, 12, //
				GridBagConstraints.BOTH, 1.0f, 1.0f, GridBagConstraints.WEST);

		GridBagUtil.add(mainPanel, d_intervalLbl, 0, row, 1, 1, 0, //
				12, 6,
				12, 0, 0.0f, 0.0f, GridBagConstraints.WEST);

		GridBagUtil.add(mainPanel, d_intervalFd, 1, row, 1, 1, 0, //
				0, 6, 12, 0, 0.0f, //
				0.0f, GridBagConstraints.WEST);

		GridBagUtil.add(mainPanel, getNumberQuansChosen(), 2, row++, 1, 1, 0, //
				12, 6, 12, 0, 1.0f, 0.0f,
				GridBagConstraints.EAST);

		// The velocity sign row is only laid out when the quantity list holds VELOCITY, but the
		// interval field width below still reads the sign box's preferred size either way.
		if (containsQauntity(Quantity.VELOCITY.create())) {
			GridBagUtil.add(mainPanel, getVelSignLbl(), 0, row, 1, 1, 0, //
					12, 6,
					12, 0, 0.0f, 0.0f, GridBagConstraints.WEST);

			GridBagUtil.add(mainPanel, getVelSignCB(), 1, row++, 1, 1, 0, //
					0, 6, 12, 0, 0.0f, //
					0.0f, GridBagConstraints.WEST);
		}

		/*
		 * match the interval field width to the velocity sign box
		 */
		d_intervalFd.setPreferredSize(new Dimension(getVelSignCB()
				.getPreferredSize().width,
				d_intervalFd.getPreferredSize().height));
		// Must run after the layout and before the listener is added, so setting the checkbox here
		// does not fire the listener; the status is applied explicitly inside.
		loadPlot3dSettings();
		/*
		 * Add item listener to handle end-user checking on or off the Plot 3D output
		 */
		d_enable.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED and DESELECTED are handled; any other state change leaves the
				// components untouched.
				setComponentStatus(e.getStateChange());
			}
		});

	}

	/**
	 * Sets the status of components depending on the state of Enable Plot 3D
	 * Output checkbox
	 * 
	 * @param e
	 *            state of item selected (on or off)
	 */
	private void setComponentStatus(int e) {
		if (e == ItemEvent.SELECTED) {
			// Enabling defers to updateVelSign rather than switching the sign controls on
			// unconditionally.
			updateVelSign();
		} else if (e == ItemEvent.DESELECTED) {
			getVelSignLbl().setEnabled(false);
			getVelSignCB().setEnabled(false);
		}
	}

	private void loadPlot3dSettings() {
		SimParams.FileOutput fo = getFileOutput();

		/*
		 * Load the stored interval into the Plot3D interval field (10 time units
		 * if none is set)
		 */
		if (fo.getDtPlot3dFile() != null) {
			d_intervalFd.setValue(fo.getDtPlot3dFile());
		} else {
			// The default of 10 is in the application's current time unit, not SI, so it shows as
			// 10 in whatever unit the user works in.
			d_intervalFd.setValue(new UnitDouble(10, EltaBex.getApp().getUnitSystem()
					.getTimeUnit()));
		}

		// A null stored interval is what marks Plot 3D output as off; any non-null interval, even
		// the default shown above, means on.
		boolean sel = fo.getDtPlot3dFile() != null;

		/*
		 * Plot 3D output is enabled when an interval is set
		 */
		d_enable.setSelected(sel);

		/*
		 * Update the velocity sign components to match the enable checkbox
		 */
		if (sel) {
			setComponentStatus(ItemEvent.SELECTED);
		} else {
			setComponentStatus(ItemEvent.DESELECTED);
		}
	}

	/**
	 * Writes straight to the live file output with no undo task; taskSaveValues is the undoable
	 * path.
	 */
	private void savePlot3dSettings() {
		/*
		 * set interval
		 */
		if (d_enable.isSelected()) {
			SimParams.FileOutput fo = getFileOutput();
			fo.setDtPlot3dFile(d_intervalFd.getValue());
		} else {
			SimParams.FileOutput fo = getFileOutput();
			fo.setDtPlot3dFile(null);
		}
	}

	/**
	 * Returns save task.
	 * 
	 * @return save task
	 */
	public Task taskSaveValues() {
		// Captured so the replace task's set() writes to this model even when it runs later as an
		// undo or redo.
		final PyroMod mod = getPyroMod();
		CompositeTask<PyroMod> ctask = new CompositeTask<>(getPyroMod());
		ctask.addTask(super.getSaveTask());

		// A disabled checkbox saves null, which switches Plot 3D output off when the settings are
		// loaded again.
		UnitDouble newVal = d_enable.isSelected() ? d_intervalFd
				.getValue() : null;

		// The old value is read now, so undo restores the interval that was present when this task
		// was built.
		ctask.addTask(new AReplaceRefTask<UnitDouble>(
				getFileOutput().getDtPlot3dFile(), newVal) {
			@Override
			protected void set(UnitDouble obj) {
				mod.getSimParams().getFileOutput().setDtPlot3dFile(obj);
			}
		});

		return ctask;
	}

	private static class FDSDefaultAction extends guiAction {

		private static final long serialVersionUID = -4066927347979838926L;

		/**
		 * Creates action
		 * 
		 * @param name
		 *            name of action in GUI
		 */
		public FDSDefaultAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog reference comes from the action's "QuantityDlg" value; if it is absent or
			// not a Plot3dDlg, the action does nothing.
			if (getValue("QuantityDlg") instanceof Plot3dDlg) {
				Plot3dDlg dlg = (Plot3dDlg) getValue("QuantityDlg");
				// The selection is cleared first so the FDS defaults replace the current choice
				// instead of adding to it.
				dlg.clearSelection();
				dlg.setFDSDefaultSelection();
			}
		}
	}

	private static class PFQuantitiesAction extends guiAction {

		private static final long serialVersionUID = 8281328019102077230L;

		/**
		 * Creates action
		 * 
		 * @param name
		 *            name of action in GUI
		 */
		public PFQuantitiesAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (getValue("QuantityDlg") instanceof Plot3dDlg) {
				Plot3dDlg dlg = (Plot3dDlg) getValue("QuantityDlg");
				dlg.setPFQuantitiesSelection();
			}
		}
	}

	/**
	 * Matches by ExSpec equality against each predefined species and returns null when none
	 * matches; callers only pass species taken from or cloned out of the map's keys.
	 */
	private static Quantity getQuantityForSpecies(
			Map<ExSpecList.Predefined, Quantity> fedQuantities, ExSpec species) {
		for (Map.Entry<ExSpecList.Predefined, Quantity> entry : fedQuantities.entrySet()) {
			ExSpecList.Predefined pspec = entry.getKey();
			if (pspec.spec.equals(species)) {
				return entry.getValue();
			}
		}
		assert false;
		return null;
	}

	/**
	 * Sorts each predefined species into found (same as predefined), conflict (same name but
	 * different definition) or missing (not in the model); conflicts are reported and then left
	 * out of the selection.
	 */
	private void setPFQuantitiesSelection() {
		//quantity to output for each predefined species
		Map<ExSpecList.Predefined, Quantity> fedQuantities = new HashMap<>();
		fedQuantities.put(ExSpecList.Predefined.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION);
		fedQuantities.put(ExSpecList.Predefined.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION);
		fedQuantities.put(ExSpecList.Predefined.SOOT, Quantity.SPEC_VISIBILITY);
		fedQuantities.put(ExSpecList.Predefined.OXYGEN, Quantity.SPEC_VOLUME_FRACTION);

		//find all dependencies from the simulation
		final List<ExSpec> foundSpecs = new ArrayList<>();
		final List<ExSpec> missingSpecs = new ArrayList<>();
		final List<ExSpec> conflictSpecs = new ArrayList<>();
		for (ExSpecList.Predefined predef : fedQuantities.keySet()) {
			// Species are looked up by name; the equality test that follows decides whether a
			// match is the predefined species or a conflict.
			ExSpec speciesFound = getPyroMod().getExSpecList().find(predef.spec.getName(),
					ExSpec.class, true);
			if ((speciesFound != null) && predef.spec.equals(speciesFound)) {
				foundSpecs.add(speciesFound);
			} else if (speciesFound != null) {
				conflictSpecs.add(predef.spec);
			} else {
				missingSpecs.add(predef.spec);
			}
		}

		//Show conflict warning message
		if (!conflictSpecs.isEmpty()) {
			List<String> conflictSpecDescription = new ArrayList<>();
			for (ExSpec currSpec : conflictSpecs) {
				Quantity q = getQuantityForSpecies(fedQuantities, currSpec);
				conflictSpecDescription.add(String
						.format("[%s] %s", currSpec.getName(), q.name));
			}
			String msg = String.format(Intl.intl("Non-default "
					+ "Pathfinder species must be selected manually:%n%s%n"),
					String
							.join("\n", conflictSpecDescription));
			JOptionPane.showMessageDialog(this, msg);
		}

		//populate quantities for species that exist in sim
		Set<IQuantity> quantities = new HashSet<>();
		for (ExSpec currSpec : foundSpecs) {
			if (currSpec != null) {
				Quantity q = getQuantityForSpecies(fedQuantities, currSpec);
				quantities.add(q.create(currSpec));
			}
		}

		//Ask whether to add the missing species; on cancel keep the selection unchanged.
		//Based on the answer, create quantities
		if (!missingSpecs.isEmpty()) {
			List<String> missingSpeciesNames = new LinkedList<>();
			for (ExSpec currSpec : missingSpecs) {
				missingSpeciesNames.add(currSpec.getName());
			}
			String concat = String.join("\n", missingSpeciesNames);
			String format = (missingSpecs.size() == 1) ? Intl.intl("The following Pathfinder species is missing:%n%s%n"
					+ "Do you want to add this species?") : Intl.intl(
					"The following Pathfinder species are missing:%n%s%n"
							+ "Do you want to add these species?");
			String message = String.format(format, concat);
			String title = String.format(Intl.intl("Add missing species"));
			// Yes adds the missing species and selects their quantities; No keeps going with the
			// found species only; Cancel leaves the selection unchanged.
			int sel = JOptionPane.showConfirmDialog(this, message, title,
					JOptionPane.YES_NO_CANCEL_OPTION);

			if (sel == JOptionPane.YES_OPTION) {
				//user chose to add species to simulation so create them
				List<ExSpec> newSpecs = new ArrayList<>(missingSpecs.size());
				for (ExSpec missing : missingSpecs) {
					// Clones are added so the predefined ExSpec instances never become objects
					// owned by the model.
					newSpecs.add((ExSpec) missing.clone());
				}
				AddTask<ExSpec> task = new AddTask<ExSpec>(getPyroMod().getExSpecList(),
						newSpecs);
				// Runs through the task manager so adding the species can be undone; the table
				// model is then rebuilt so the new species' quantities appear as rows that can be
				// selected.
				getPyroMod().getTaskManager().exec(task, Intl.intl("New Extra Species"));
				updateMeasurementTableModel();
				for (ExSpec spec : newSpecs) {
					Quantity q = getQuantityForSpecies(fedQuantities, spec);
					quantities.add(q.create(spec));
				}
			} else if (sel == JOptionPane.CANCEL_OPTION) {
				return;
			}
		}
		// Replaces the whole selection, unlike setFDSDefaultSelection, which adds to whatever is
		// already selected.
		clearSelection();
		selectQuantities(quantities);
		updateUI();
		updateNumQuansSelected();
	}

	private void setFDSDefaultSelection() {
		selectQuantities(new Plot3d().getQuantities());
	}

}
