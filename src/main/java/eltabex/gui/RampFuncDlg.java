package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Dialog that edits a ramp as a table of input values and function values, with a choice of the
 * ramp's input. Values are shown in the current unit system's units of the input's unit type and
 * of the function's unit type.
 */
public class RampFuncDlg extends guiDialog {

	private static final long serialVersionUID = 2106524468389617042L;

	/** The input of ramps made from scratch. */
	private final IRampInput d_defInput;
	/** The unit type of the function values. */
	private final int d_fUnitType;
	/** What the function values are, for the header of their column. */
	private final String d_fDesc;

	private final guiComboBox<IRampInput> d_inputCombo;
	private final guiTable d_table;

	/**
	 * @param defInput the default input of the ramp
	 * @param fUnitType the unit type of the function values
	 * @param fDesc the name of the function values
	 * @param inputs the inputs the ramp may use; null for the default input only
	 */
	public RampFuncDlg(IRampInput defInput, int fUnitType, String fDesc, Collection<IRampInput> inputs) {
		super(Application.getApp().getActiveFrame(), Intl.intl("Edit Ramp Values"), 9);
		setResizable(true);

		d_defInput = defInput;
		d_fUnitType = fUnitType;
		d_fDesc = fDesc;

		// A null list offers the default input only.
		d_inputCombo = createInputCombo(inputs != null ? inputs : Collections.singletonList(defInput));
		// Selected before the listener is added: updateHeaders reads d_table, which is not
		// assigned until the table is built below.
		d_inputCombo.setSelectedItem(defInput);
		d_inputCombo.addItemListener(e -> updateHeaders());

		// Headers start empty; updateHeaders fills them once the input is known.
		d_table = guiTableUtil.fixedColumnTable(new String[] { "", "" },
				new Class[] { Double.class, Double.class });
		d_table.setNullValuesAllowed(false);
		guiTableEditor editor = new guiTableEditor(d_table, 30);
		editor.setPreferredSize(new Dimension(400, 300));

		guiPanel panel = getDialogPane();
		GridBagHelper gb = new GridBagHelper(panel);
		gb.addRow(Intl.intl("Function Input:"), d_inputCombo, 0);
		gb.addRow(editor, new double[] { 1, 1 }, GridBagHelper.REMAINING);

		// Sets the real headers before sizing the columns, so the widths fit the header text.
		updateHeaders();
		d_table.autoSizeColumns(250);
	}

	/**
	 * A dialog for a ramp of a fraction over time (as custom ramp-up functions use), loaded with the
	 * ramp.
	 */
	public static RampFuncDlg newTimeFracDlg(Ramp ramp) {
		RampFuncDlg dlg = new RampFuncDlg(RampInputs.TIME, UnitSystem.UNITLESS, Intl.intl("Fraction"),
				Collections.singletonList(RampInputs.TIME));
		if (ramp != null)
			dlg.loadData(ramp);
		return dlg;
	}

	/**
	 * The inputs a ramp may use: the default input, then the numeric outputs of the current model's
	 * devices, sorted by name.
	 */
	public static Collection<IRampInput> getRampInputs(IRampInput defInput) {
		List<IRampInput> inputs = new ArrayList<>();
		inputs.add(defInput);

		List<IRampInput> signalInputs = new ArrayList<>();
		PyroMod domain = EltaBex.getApp().getMediator();
		for (IDevice devc : domain.getDevices().flatten()) {
			if (devc instanceof ISignalSource) {
				for (IOutPin pin : ((ISignalSource) devc).getOutputPins()) {
					if (pin instanceof IDoubleOutPin) {
						SignalInput input = new SignalInput((IDoubleOutPin) pin);
						// equals, not identity, since each call builds new SignalInput objects;
						// keeps the default input from being listed twice.
						if (!input.equals(defInput))
							signalInputs.add(input);
					}
				}
			}
		}
		// Only the signal inputs are sorted, so the default input always stays first.
		signalInputs.sort(Comparator.comparing(IRampInput::getName, String.CASE_INSENSITIVE_ORDER));
		inputs.addAll(signalInputs);
		return inputs;
	}

	/** A combo box of the inputs, each shown by its name. */
	public static guiComboBox<IRampInput> createInputCombo(Collection<IRampInput> inputs) {
		guiComboBox<IRampInput> combo = new guiComboBox<IRampInput>(
				inputs.toArray(new IRampInput[inputs.size()]));
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A null value, shown when nothing is selected, gets empty text.
				setText(value instanceof IRampInput ? ((IRampInput) value).getName() : "");
				return this;
			}
		});
		return combo;
	}

	/** The header of a column of values: the name with the display unit of the unit type. */
	public static String formatColHeader(String name, int unitType) {
		return String.format("%s (%s)", name, displayUnit(unitType));
	}

	/** The current unit system's unit of the type (SI without an EltaBex unit system). */
	private static Unit displayUnit(int unitType) {
		UnitSystem us = Util.getUnitSystemSafe();
		return us != null ? us.getUnit(unitType) : SIUS.unit(unitType);
	}

	private IRampInput getInput() {
		IRampInput input = d_inputCombo.getSelectedItem();
		// An empty selection is treated as the default input.
		return input != null ? input : d_defInput;
	}

	private void updateHeaders() {
		IRampInput input = getInput();
		d_table.getColumnModel().getColumn(0).setHeaderValue(formatColHeader(input.getName(), input.getUnitType()));
		d_table.getColumnModel().getColumn(1).setHeaderValue(formatColHeader(d_fDesc, d_fUnitType));
		d_table.forceColumnUpdate();
	}

	/** Shows the ramp's input and values. */
	public void loadData(Ramp ramp) {
		IRampInput input = ramp.getInput();
		boolean listed = false;
		// Compared with equals because the ramp's input may be an equal but distinct object from
		// the listed one.
		for (int m = 0; m < d_inputCombo.getItemCount(); m++)
			listed |= input.equals(d_inputCombo.getItemAt(m));
		// an input the dialog was not given (e.g. a device signal) is kept as a choice
		if (!listed)
			d_inputCombo.addItem(input);
		d_inputCombo.setSelectedItem(input);

		// Values are shown in the units of the ramp's own input. getRamp reads the numbers in the
		// units of whichever input is selected then, so switching the input keeps the numbers and
		// does not convert them.
		Unit tUnit = displayUnit(input.getUnitType());
		Unit fUnit = displayUnit(d_fUnitType);
		d_table.clearRows();
		TableModel model = d_table.getModel();
		int row = 0;
		for (Ramp.Entry entry : ramp.getRecords()) {
			model.setValueAt(entry.t.getValue(tUnit), row, 0);
			model.setValueAt(entry.f.getValue(fUnit), row, 1);
			row++;
		}
		updateHeaders();
		// Loading is not a user edit.
		setModified(false);
	}

	/**
	 * The ramp of the table, its entries ordered by input value; rows with an empty cell are left
	 * out.
	 */
	public Ramp getRamp() {
		IRampInput input = getInput();
		Unit tUnit = displayUnit(input.getUnitType());
		Unit fUnit = displayUnit(d_fUnitType);
		TableModel model = d_table.getModel();
		List<Ramp.Entry> entries = new ArrayList<>(model.getRowCount());
		for (int row = 0; row < model.getRowCount(); row++) {
			Object t = model.getValueAt(row, 0);
			Object f = model.getValueAt(row, 1);
			// A row whose cells are not both numbers is dropped rather than rejected.
			if (t instanceof Number && f instanceof Number)
				entries.add(new Ramp.Entry(new UnitDouble(((Number) t).doubleValue(), tUnit),
						new UnitDouble(((Number) f).doubleValue(), fUnit)));
		}
		// List.sort is stable, so rows with equal input values keep their table order.
		entries.sort(Comparator.comparing((Ramp.Entry e) -> e.t));
		return new Ramp(entries, d_defInput, input, d_fUnitType);
	}
}
