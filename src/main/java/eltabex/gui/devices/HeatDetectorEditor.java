/*
 * Edits the heat-link model of a heat detector through a panel holding a model combo box and an
 * Edit button. load copies the detector's model into the combo, save writes the current selection
 * back, and create builds a new detector with an empty name, the selected model and a fresh free
 * point location. Placement is edited separately by a free-point geometry editor. The editor-level
 * check always passes, so the data panel's own validateData is what rejects a missing link.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class HeatDetectorEditor extends ADevcEditor<HeatDetector>{
	private final HeatDetectorDataPanel d_dataPanel;
	
	public HeatDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new HeatDetectorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return intl("Heat Detector");
	}

	@Override
	public String getDefName() {
		return intl("HD");
	}

	@Override
	public void load(HeatDetector heatDetector) {
		d_dataPanel.setHeatLinkModel(heatDetector.getModel());
	}

	@Override
	public HeatDetector create() {
		return new HeatDetector("", d_dataPanel.getHeatLinkModel(),
			new FreePointLoc());
	}

	@Override
	public void save(HeatDetector hd) {
		hd.setModel(d_dataPanel.getHeatLinkModel());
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
	public boolean validateData(Component parent, HeatDetector loadedObj, boolean showWarn, boolean allowModify) {
		return true;
	}
	
	public static class HeatDetectorDataPanel extends guiPanel {
		private static final long serialVersionUID = -5913785177024606267L;
	
		private final guiComboBox<HeatLinkModel> d_linkCombo;
		
		public HeatDetectorDataPanel(PyroMod pyMod) {
			setLayout(new GridBagLayout());
		
			d_linkCombo = new HeatLinkModelComboBox(
				pyMod.getHeatLinkModels());
			d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());
			
			JButton d_editHeatLink = new JButton(intl("Edit")+"...");
			
			// Create listener that opens the heat link model editor
			d_editHeatLink.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Actions.editHeatLinkModels(
						d_linkCombo.getSelectedItem());
					// The model editor can leave the combo with no selection. When that happens
					// and the list holds at least one model, the first one is selected so the
					// detector still has a link.
					if ((d_linkCombo.getSelectedItem() == null)
						&& (d_linkCombo.getItemCount() > 0))
						d_linkCombo.setSelectedIndex(0);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {
				intl("Link:"),
				d_linkCombo,
				d_editHeatLink,
				GridBagConstraints.NONE});
			gb.finalizeRows();
			
		}
		
		public HeatLinkModel getHeatLinkModel() {
			return d_linkCombo.getSelectedItem();
		}
		
		public void setHeatLinkModel(HeatLinkModel hlm) {
			d_linkCombo.setSelectedItem(hlm);
		}
	
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The base panel's checks run first. A null link then fails, showing a warning only
			// when showWarn is set and moving focus to the combo only when allowModify is set.
			if (!super.validateData(showWarn, allowModify))
				return false;
				
			if (d_linkCombo.getSelectedItem() == null) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this, intl("Please choose a link."));
				if (allowModify)
					d_linkCombo.requestFocus();
				return false;
			}
			
			return true;
		}
	}
}
