package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;

import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Editor for smoke detectors; the only setting it keeps apart from the location is the smoke link
 * model chosen in its data panel.
 */
public class SmokeDetectorEditor extends ADevcEditor<SmokeDetector> {
	/**
	 * One panel serves this editor's load, create and save, so each of them reads or writes the
	 * same combo.
	 */
	private final SmokeDetectorDataPanel d_dataPanel;

	public SmokeDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new SmokeDetectorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return intl("Smoke Detector");
	}

	@Override
	public String getDefName() {
		return intl("SD");
	}

	@Override
	public void load(SmokeDetector smokeDetector) {
		d_dataPanel.setSmokeLinkModel(smokeDetector.getModel());
	}

	@Override
	public SmokeDetector create() {
		// The new detector starts with an empty name and an unplaced free point; it takes whatever
		// model the combo holds, which may be null if none is selected.
		return new SmokeDetector("", d_dataPanel.getSmokeLinkModel(), new FreePointLoc());
	}

	@Override
	public void save(SmokeDetector sd) {
		// Writes whatever the combo holds; a null link is refused by the data panel's
		// validateData, not here.
		sd.setModel(d_dataPanel.getSmokeLinkModel());
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, SmokeDetector loadedObj, boolean showWarn, boolean allowModify) {
		// Always accepts; the check that a link is chosen lives in the data panel's validateData.
		return true;
	}

	public static class SmokeDetectorDataPanel extends guiPanel {
		private static final long serialVersionUID = 3640287730592146853L;

		private final guiComboBox<SmokeLinkModel> d_linkCombo;

		public SmokeDetectorDataPanel(PyroMod pyMod) {
			setLayout(new GridBagLayout());

			d_linkCombo = new PyroComboBox<SmokeLinkModel>(pyMod.getSmokeLinkModels(), SmokeLinkModel.class);
			// Without this the GridBag layout may shrink the combo below a usable width when space
			// is short.
			d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());

			JButton editSmokeLink = new JButton(intl("Edit") + "...");
			editSmokeLink.addActionListener(evt -> {
				// The editor dialog may delete or replace models, so the selection is checked
				// after it returns.
				Actions.editSmokeLinkModels(d_linkCombo.getSelectedItem());
				// Only an empty selection is filled; a surviving choice is kept, and with no
				// models left the combo stays empty.
				if ((d_linkCombo.getSelectedItem() == null) && (d_linkCombo.getItemCount() > 0))
					d_linkCombo.setSelectedIndex(0);
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {
				intl("Link:"),
				d_linkCombo,
				editSmokeLink,
				GridBagConstraints.NONE});
			gb.finalizeRows();
		}

		public SmokeLinkModel getSmokeLinkModel() {
			return d_linkCombo.getSelectedItem();
		}

		public void setSmokeLinkModel(SmokeLinkModel model) {
			d_linkCombo.setSelectedItem(model);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The base checks run first; if they fail, no link warning is shown.
			if (!super.validateData(showWarn, allowModify))
				return false;

			// A detector needs a link model.
			if (d_linkCombo.getSelectedItem() == null) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this, intl("Please choose a link."));
				// Focus moves only when the caller allows the dialog to be changed.
				if (allowModify)
					d_linkCombo.requestFocus();
				return false;
			}

			return true;
		}
	}
}
