package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.RampFuncDlg;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Editor for aspirators: the bypass flow rate and, for each sampler the aspirator draws from, the
 * flow rate and transport delay of its line.
 */
public class AspiratorEditor extends ADevcEditor<Aspirator> {
	private final AspiratorDataPanel d_dataPanel;

	public AspiratorEditor(PyroMod pyMod) {
		d_dataPanel = new AspiratorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return intl("Aspirator");
	}

	@Override
	public String getDefName() {
		return intl("ASPIRATOR");
	}

	@Override
	public Aspirator create() {
		return new Aspirator("", new FreePointLoc());
	}

	@Override
	public void load(Aspirator asp) {
		d_dataPanel.load(asp);
	}

	@Override
	public void save(Aspirator asp) {
		d_dataPanel.save(asp);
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
	public boolean validateData(Component parent, Aspirator loadedObj, boolean showWarn, boolean allowModify) {
		// The table and field checks live in the data panel's validateData.
		return true;
	}

	public static class AspiratorDataPanel extends guiPanel {
		private static final long serialVersionUID = -2364409758601536215L;

		private final ValueField<UnitDouble> d_bypassFld;
		private final guiTable d_table;
		/** The samplers of the model, by name (the table's first column holds names). */
		private final Map<String, AspiratorSampler> d_samplers = new LinkedHashMap<>();

		public AspiratorDataPanel(PyroMod pyMod) {
			// Names are the keys, so of two samplers with the same name only the last one is kept
			// and can be picked in the table.
			for (AspiratorSampler sampler : pyMod.getDevices().flatten(AspiratorSampler.class))
				d_samplers.put(sampler.getName(), sampler);

			// The bypass flow rate starts at zero and is bounded below by zero.
			d_bypassFld = ValueFields.udFld(SIUS.newud(0, UnitSystem.MASS_FLOW_RATE), UnitDoubleVR.above(SIUS.newud(0, UnitSystem.MASS_FLOW_RATE), true),
					UnitSystem.getSource(UnitSystem.MASS_FLOW_RATE));

			d_table = guiTableUtil.fixedColumnTable(
					new String[] {
						intl("Sampler"),
						RampFuncDlg.formatColHeader(intl("Flow Rate"), UnitSystem.MASS_FLOW_RATE),
						RampFuncDlg.formatColHeader(intl("Transport Delay"), UnitSystem.TIME) },
					new Class[] { String.class, Double.class, Double.class });
			// Empty cells are not allowed, so each row is meant to hold a sampler, a flow rate and
			// a delay.
			d_table.setNullValuesAllowed(false);
			// Only samplers present when the panel is built are offered. Samplers added later are
			// not listed until a new panel is made.
			d_table.setColumnOptions(0, new ArrayList<>(d_samplers.keySet()));
			guiTableEditor editor = new guiTableEditor(d_table, 30);
			editor.setPreferredSize(new Dimension(450, 150));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(intl("Bypass Flow Rate:"), d_bypassFld, 0);
			gb.addRow(editor, new double[] { 1, 1 }, GridBagHelper.REMAINING);
			gb.finalizeRows();
		}

		/** The current unit system's unit of the type (SI without an EltaBex unit system). */
		private static Unit displayUnit(int unitType) {
			UnitSystem us = Util.getUnitSystemSafe();
			return us != null ? us.getUnit(unitType) : SIUS.unit(unitType);
		}

		public void load(Aspirator asp) {
			d_bypassFld.setValue(asp.getBypassFlowrate());
			// The table holds plain numbers in display units, so load and save must convert with
			// the same units.
			Unit flowUnit = displayUnit(UnitSystem.MASS_FLOW_RATE);
			Unit timeUnit = displayUnit(UnitSystem.TIME);
			// Cleared first so that rows from the previously loaded aspirator do not remain.
			d_table.clearRows();
			TableModel model = d_table.getModel();
			int row = 0;
			for (Aspirator.SamplerLine line : asp.getSamplerLines()) {
				model.setValueAt(line.d_sampler.getName(), row, 0);
				model.setValueAt(line.d_flowrate.getValue(flowUnit), row, 1);
				model.setValueAt(line.d_delay.getValue(timeUnit), row, 2);
				row++;
			}
		}

		public void save(Aspirator asp) {
			asp.setBypassFlowrate(d_bypassFld.getValue());
			Unit flowUnit = displayUnit(UnitSystem.MASS_FLOW_RATE);
			Unit timeUnit = displayUnit(UnitSystem.TIME);
			TableModel model = d_table.getModel();
			List<Aspirator.SamplerLine> lines = new ArrayList<>(model.getRowCount());
			for (int row = 0; row < model.getRowCount(); row++) {
				// A name not in the map gives null, and that row is dropped.
				AspiratorSampler sampler = d_samplers.get(model.getValueAt(row, 0));
				Object flow = model.getValueAt(row, 1);
				Object delay = model.getValueAt(row, 2);
				// Rows with an unknown sampler or a non-numeric flow or delay are left out instead
				// of failing the save.
				if (sampler != null && flow instanceof Number && delay instanceof Number)
					lines.add(new Aspirator.SamplerLine(sampler,
							new UnitDouble(((Number) flow).doubleValue(), flowUnit),
							new UnitDouble(((Number) delay).doubleValue(), timeUnit)));
			}
			// Replaces all the aspirator's lines, in table order. An empty table leaves it with
			// none, which AspiratorSamplerValidation reports when the aspirator is enabled.
			asp.setSamplerLines(lines);
		}
	}
}
