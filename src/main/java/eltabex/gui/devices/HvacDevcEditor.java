/*
 * Editor for HVAC devices that measure a quantity at either a duct or a node. The type field picks
 * which device class create builds and which quantity filter the combo uses. The data panel is an
 * inner class that reads and changes the editor's type, so loading a device of the other class
 * switches the filter. No geometry editor is supplied.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class HvacDevcEditor extends ADevcEditor<HvacDevice> {
	/**
	 * Type codes for d_type. create returns null for any other value, and the filter treats every
	 * non-duct value as a node.
	 */
	public static final int DUCT=0, NODE=1;
	
	private final String d_desc;
	private final String d_defName;
	private final HvacDevcDataPanel d_dataPanel;
	private final IDevcEditor.Mode d_mode;
	private int d_type;
	
	public HvacDevcEditor(PyroMod pymod, IDevcEditor.Mode mode, int type) {
		this(pymod, intl("HVAC Device"), intl("HVAC"), mode, type);
	}
	
	public HvacDevcEditor(PyroMod pyMod, String desc, String defName,
			IDevcEditor.Mode mode, int type) {
		d_desc = desc;
		d_defName = defName;
		d_type = type;
		d_mode = mode;
		d_dataPanel = new HvacDevcDataPanel(pyMod);
	}
	
	@Override
	public HvacDevice create() {
		IQuantity meas = d_dataPanel.d_measCombo.getSelectedItem();
		if (d_type==DUCT)
			return new DuctDevice("", meas);
		else if (d_type==NODE)
			return new NodeDevice("", meas);
		else
			return null;
	}

	@Override
	public void save(HvacDevice obj) {
		if (obj == null)
			create();
		else 
			d_dataPanel.save(obj);
	}

	@Override
	public void load(HvacDevice obj) {
		d_dataPanel.load(obj);
	}

	@Override
	public String getDesc() { return d_desc; }

	@Override
	public String getDefName() { return d_defName; }

	@Override
	public guiPanel getDataPanel() { return d_dataPanel; }

	@Override
	public IGeomEditor createGeomEditor() { return null; }

	@Override
	public boolean validateData(Component parent, HvacDevice loadedObj,
			boolean showWarn, boolean allowModify) {
		// Warnings and focus changes are always suppressed here. Beyond the base panel's checks, a
		// missing quantity is the only failure.
		return d_dataPanel.validateData(false, false);
	}
	
	/* ----------------- BEGIN HvacDevcDataPanel ----------------- */
	
	private class HvacDevcDataPanel extends guiPanel {
		private static final long serialVersionUID = 5620527752378853409L;
		
		QuantityComboBox d_measCombo;
		PyroMod d_pyMod;
		
		public HvacDevcDataPanel(PyroMod pyMod) {
			d_pyMod=pyMod;
			this.setLayout(new GridBagLayout());
			
			guiLabel quantity = new guiLabel(intl("Quantity: "));
			
			d_measCombo = new QuantityComboBox();
			updateDlg();
			
			GridBagUtil.add(this, quantity,
					0,1,1,1, 15, 0,0, 0);
			GridBagUtil.add(this, d_measCombo,   
					1,1,1,1, 11, 0,0, 0);

		}
		
		private void updateDlg() {
			// Reapplied whenever d_type changes, so the combo offers only quantities of the
			// current kind.
			Predicate filter = null;
			if (d_type==DUCT)
				filter = new QuantityUtil.TypeFilter(0L,QuantityType.HVAC_DUCT);
			else 
				filter = new QuantityUtil.TypeFilter(0L,QuantityType.HVAC_NODE);
			d_measCombo.setFilter(filter);
		}
		
		public void load(HvacDevice obj) {
			// Example: an editor made with NODE that loads a DuctDevice sets d_type to DUCT and
			// swaps the filter before selecting the quantity. Later create calls then build duct
			// devices.
			if (obj instanceof DuctDevice && d_type!=DUCT) {
				d_type = DUCT;
				updateDlg();
			}
			if (obj instanceof NodeDevice && d_type!=NODE) {
				d_type = NODE;
				updateDlg();
			}
			// A null device or a device with no quantity leaves the current combo selection
			// untouched.
			if (obj!=null && obj.getQuantity()!=null) {
				d_measCombo.setSelectedItem(obj.getQuantity());
			}
		}
		
		public void save(HvacDevice obj) {
			IQuantity msr = d_measCombo.getSelectedItem();
			obj.setQuantity(msr);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			
			if (d_measCombo.getSelectedItem() == null)
				return false;
			
			return true;
		}
	}
}
