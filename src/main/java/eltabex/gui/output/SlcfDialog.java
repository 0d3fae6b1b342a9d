/*
 * Edits the model's list of planar slices in a six-column table, where each row has a name, an
 * axis letter, the plane position, a gas quantity and two yes/no flags. Columns are addressed by
 * literal indexes 0 to 5 in the order of the names array. loadData turns each slice's plane
 * constant into "X", "Y" or "Z", and getSlices and noTwoPointsSame turn the letter back into 0, 1
 * or 2. validateData rejects rows whose PlanarSliceHash keys repeat, and doModal saves the window
 * size and, on OK, replaces the model's planar slice list through a task.
 */
package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class SlcfDialog extends guiDialog {

	private static final long serialVersionUID = -281526882433842190L;

	private PyroMod d_pyroMod = null;

	private guiTableEditor d_editor;
	private guiTable table;

	private Unit d_lengthUnit;

	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");

	public SlcfDialog(JFrame parent) {

		super(parent, Intl.intl("Animated Planar Slices"), 9);

		d_pyroMod = ((EltaBex)Application.getApp()).getMediator();

		// Get unit system from application.
		UnitSystem system = ((EltaBex)Application.getApp()).getUnitSystem();
		d_lengthUnit = system.getLengthUnit();

		// Get dialog's main panel to layout out.
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// The order of these headers fixes the literal column indexes used throughout this class:
		// 0 name, 1 plane, 2 position, 3 quantity, 4 vector, 5 cell-centered.
		String[] names = new String[] {
			Intl.intl("Name"),
			Intl.intl("XYZ Plane"),
			Intl.intl("Plane Value"),
      		Intl.intl("Gas Phase Quantity"),
      	Intl.intl("Use Vector?"),
      	Intl.intl("Cell Centered?")
		};

		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(
				names,
				new Class[] {
						String.class,
						String.class,
						UnitDouble.class,
						IQuantity.class,
				String.class,
				String.class
				}), 30);

		table = d_editor.getTable();
		table.setNullValuesAllowed(false);

		{
			// Limits the plane column to three letters and gives the position column a length-unit
			// editor in d_lengthUnit.
			table.setColumnOptions(1, new String[] { "X", "Y", "Z" });
			table.getColumnModel().getColumn(2).setCellEditor(new guiTable.UnitDoubleEditor(d_lengthUnit));
			table.getColumnModel().getColumn(2).setCellRenderer(new guiTable.UnitDoubleRenderer());
		}

		QuantityComboBox msrCB =
			new QuantityComboBox(
				QuantityOutput.SLICE,
				new QuantityType[] { QuantityType.GAS });

		// Set up gas phase quantity column in table to use clipboard and combo box.
		{
			@SuppressWarnings("unchecked")
			ComboBoxTableCell<IQuantity> cell = new ComboBoxTableCell<IQuantity>(msrCB);

			Predicate<Quantity> quantFilter =
					new QuantityUtil.TypeFilter(QuantityOutput.SLICE, QuantityType.GAS);
			// Pasting into the quantity column only accepts slice-output gas quantities, the same
			// set the combo box offers.
			table.setClipboard(3,
					new QuantityClipboard(quantFilter));

			table.getColumnModel().getColumn(3).setCellRenderer(cell);
			table.getColumnModel().getColumn(3).setCellEditor(cell);
		}

		{
			table.setColumnOptions(4, new String[] { OPT_YES, OPT_NO });
			table.setColumnOptions(5, new String[] { OPT_YES, OPT_NO });
		}

		loadData();

		// Determine visual dimensions of table.
		table.autoSizeColumns(200);

		GridBagUtil.add(
			dlgPanel,
			d_editor,
			0, 0,
			2, 1,
			0, 0, 0, 0,
			GridBagConstraints.BOTH,
			1, 1,
			GridBagConstraints.WEST);

		{
			int height = table.getRowHeight();
			table.setRowHeight(height + 1);
		}

		setResizable(true);
		setMinimumSizeEnabled(true);

		// These keys are shared with Slcf3dDialog, so both dialogs restore and save the same size.
		loadPreferredSize(
			PyroPrefs.LastSlcfDlgSizeX.key.toString(),
			PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {

		if (!super.validateData(showWarn, allowModify))
			return false;

		// Don't allow duplicate records of the same slice.
		if (! noTwoPointsSame()) {
			// Shown only after the base validation has passed and two rows produce equal keys.
			String msg = Intl.intl("Error: Duplicate values of the same quantity are not permitted.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}

	private Collection<PlanarSlice> getAllSlices() {
		return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
	}

	public void setInitialSel(Collection<? extends PlanarSlice> slices) {

		table.clearSelection();
		// Column 5 is the last column, so the whole width of each matched row is selected.
		table.setColumnSelectionInterval(0, 5);
		for (Slice slice : slices) {
			// Row index equals list position only while the table still holds the rows written by
			// loadData.
			int ix = Util.indexOf(getAllSlices(), slice);

			if (ix < 0) continue;

			table.addRowSelectionInterval(ix, ix);
		}
	}

	public void loadData() {

		Collection<PlanarSlice> slices = getAllSlices();
		int numRows = slices.size();

		if (numRows > 0) {

			// Can assume at this point that table is a default table.
			guiDefaultTableModel model = (guiDefaultTableModel)table.getModel();

			int i = 0;
			for (PlanarSlice slice : slices) {

				String name = slice.getName();

				boolean flowBool = slice.includeFlowVector();
				String flowStr = flowBool ? OPT_YES : OPT_NO;

				boolean centerBool = slice.isCellCentered();
				String centerStr = centerBool ? OPT_YES : OPT_NO;

				int planeid = slice.getPlane();
				String plane;
				// Any plane value other than X, Y or Z is shown as an empty string, which
				// getSlices later reads as plane 2.
				switch (planeid) {
				case PlanarSlice.X:
					plane = "X";
					break;
				case PlanarSlice.Y:
					plane = "Y";
					break;
				case PlanarSlice.Z:
					plane = "Z";
					break;
				default:
					plane = "";
					break;
				}

				model.setValueAt(name, i, 0);
				model.setValueAt(plane, i, 1);
				// The stored position is converted to the dialog's length unit so that it matches
				// the column editor.
				model.setValueAt(slice.getLocation().convert(d_lengthUnit), i, 2);
				model.setValueAt(slice.getQuantity(), i, 3);
				model.setValueAt(flowStr, i, 4);
				model.setValueAt(centerStr, i, 5);

				i++;
			}
		}
	}

	public void saveData() {
		List<PlanarSlice> slices = Arrays.asList(getSlices());
		Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcfList(), slices);
		d_pyroMod.getTaskManager().exec(task, Intl.intl("Save Slices"));
	}

	private PlanarSlice[] getSlices() {

		TableModel tm = d_editor.getTable().getModel();

		int numRows = tm.getRowCount();
		PlanarSlice[] records = new PlanarSlice[numRows];
		for (int i = 0; i < numRows; i++) {

			String name = (String) tm.getValueAt(i, 0);
			Object flowOpt = tm.getValueAt(i, 4);
			// Compares the cell with OPT_YES instead of casting it, so any other cell value reads
			// as false.
			boolean flowBool = flowOpt.equals(OPT_YES);
			Object centerOpt = tm.getValueAt(i, 5);
			boolean centerBool = centerOpt.equals(OPT_YES);

			String strplane = (String)tm.getValueAt(i, 1);
			int plane;
			// "X" gives 0 and "Y" gives 1. Every other value, including an empty string, gives 2.
			if (strplane.equals("X")) {
				plane = 0;
			} else if (strplane.equals("Y")) {
				plane = 1;
			} else {
				plane = 2;
			}
			// The constructor takes the plane first and the name last, unlike the column order.
			records[i] =
				new PlanarSlice(
					plane,
					(UnitDouble)tm.getValueAt(i, 2),
					(IQuantity)tm.getValueAt(i, 3),
					flowBool,
					centerBool,
					name);
		}
		return records;
	}

	/**
	 * Builds each key straight from the table cells from name, plane, position and quantity. The
	 * two flag columns are not passed in, so rows that differ only in those flags produce keys
	 * built from the same arguments. An empty table returns true.
	 */
	private boolean noTwoPointsSame() {

		Set<PlanarSlice.PlanarSliceHash> hashes = new HashSet<PlanarSlice.PlanarSliceHash>();

		TableModel model = d_editor.getTable().getModel();

		for (int m = 0; m < model.getRowCount(); ++m) {

			String name = (String) model.getValueAt(m, 0);
			String strplane = (String)model.getValueAt(m, 1);
			int plane;
			if (strplane.equals("X")) {
				plane = 0;
			} else if (strplane.equals("Y")) {
				plane = 1;
			} else {
				plane = 2;
			}
			PlanarSlice.PlanarSliceHash hash =
				new PlanarSlice.PlanarSliceHash(
					plane,
					(UnitDouble)model.getValueAt(m, 2),
					(IQuantity)model.getValueAt(m, 3),
					name);

			if (! hashes.add(hash))
				return false;
		}

		return true;
	}

	public int doModal() {
		// The size is saved for every result, and saveData runs only when OK was chosen.
		int result = super.doModal();

		savePreferredSize(
			PyroPrefs.LastSlcfDlgSizeX.key.toString(),
			PyroPrefs.LastSlcfDlgSizeY.key.toString());

		// Only save data if OK has been chosen.
		if (result == guiDialog.OK)
			saveData();

		return result;
	}

}
