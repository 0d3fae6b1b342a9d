/*
 * Edits the model's list of volume (box-shaped) slices in a fixed-column table and writes the
 * edited list back only when the dialog closes with OK. The constructor builds the columns from
 * COLUMN_IDS, adds length-unit editors and a gas-quantity combo box, then calls loadData to fill
 * one row per slice. validateData rebuilds VolumeSlice objects from the rows through getSlices and
 * rejects the table if a HashSet finds two of them equal. doModal stores the window size, and on
 * OK saveData rebuilds the same objects and runs a replace task through the model's task manager.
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
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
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
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class Slcf3dDialog extends guiDialog {

	private static final long serialVersionUID = 1L;

	/** Table columns in order, with header text and value class. */
	private enum COLUMN_IDS {
		/**
		 * Each constant's ordinal is used as its column index everywhere in this class, so
		 * reordering the constants changes which cell each value is read from and written to.
		 */
		ID(Intl.intl("Name"), String.class),
		MINX(Intl.intl("Min X"), UnitDouble.class),
		MAXX(Intl.intl("Max X"), UnitDouble.class),
		MINY(Intl.intl("Min Y"), UnitDouble.class),
		MAXY(Intl.intl("Max Y"), UnitDouble.class),
		MINZ(Intl.intl("Min Z"), UnitDouble.class),
		MAXZ(Intl.intl("Max Z"), UnitDouble.class),
		GASPHASE(Intl.intl("Gas Phase Quantity"), IQuantity.class),
		USEVEC(Intl.intl("Use Vector?"), String.class),
		CELLCENTER(Intl.intl("Cell Centered?"), String.class);
		public final String name;
		public final Class<?> clazz;
		COLUMN_IDS(String name, Class<?> clazz) {
			this.name = name;
			this.clazz = clazz;
		}
	}

	private PyroMod d_pyroMod = null;

	private guiTableEditor d_editor;
	private guiTable table;

	private Unit d_lengthUnit;

	/**
	 * These localized strings are the stored cell values of the two yes/no columns, and getSlices
	 * turns a cell back into true only when it equals OPT_YES.
	 */
	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");

	public Slcf3dDialog(JFrame parent) {

		super(parent, Intl.intl("Animated 3D Slices"), 9);

		// Mediator that supplies both the 3D slice list read by getAll3DSlices and the task
		// manager used by saveData.
		d_pyroMod = ((EltaBex)Application.getApp()).getMediator();

		// Get unit system from application.
		UnitSystem system = ((EltaBex)Application.getApp()).getUnitSystem();
		// Unit for the bound editors and the unit that loadData converts every stored bound into
		// before showing it.
		d_lengthUnit = system.getLengthUnit();

		// Get dialog's main panel to layout out.
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// Headers and value classes are built in enum order, so entry i of both arrays belongs to
		// the column whose ordinal is i.
		String[] headers = Stream.of(COLUMN_IDS.values())
				.map(colEntr -> colEntr.name).toArray(String[]::new);
		Class<?>[] clazzez = Stream.of(COLUMN_IDS.values())
				.map(colEntr -> colEntr.clazz).toArray(Class[]::new);
		
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(
				headers,
				clazzez
				), 30);

		table = d_editor.getTable();
		// getSlices calls equals on the option cells and casts every cell without a null check, so
		// it depends on each cell holding a value.
		table.setNullValuesAllowed(false);

		// Only the MIN/MAX columns are declared as UnitDouble.class, and String.class and
		// IQuantity.class do not accept a UnitDouble, so only those six columns get the
		// length-unit editor and renderer.
		Stream.of(COLUMN_IDS.values()).filter(colEntr -> (colEntr.clazz.isAssignableFrom(UnitDouble.class))).forEach(colEntr -> {
			table.getColumnModel().getColumn(colEntr.ordinal()).setCellEditor(new guiTable.UnitDoubleEditor(d_lengthUnit));
			table.getColumnModel().getColumn(colEntr.ordinal()).setCellRenderer(new guiTable.UnitDoubleRenderer());
		});
		
		QuantityComboBox quantityBox =
			new QuantityComboBox(
				QuantityOutput.SLICE,
				new QuantityType[] { QuantityType.GAS });

		// Set up gas phase quantity column in table to use clipboard and combo box.
		{
			// One combo-box cell serves as both renderer and editor for the quantity column.
			ComboBoxTableCell<IQuantity> cell = new ComboBoxTableCell<IQuantity>(quantityBox);

			// Pasted quantities pass the same slice-output, gas-type filter that limits the combo
			// box, so pasting cannot bring in a quantity the combo box would not offer.
			Predicate<Quantity> quantFilter =
					new QuantityUtil.TypeFilter(QuantityOutput.SLICE, QuantityType.GAS);
			table.setClipboard(COLUMN_IDS.GASPHASE.ordinal(),
					new QuantityClipboard(quantFilter));

			table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellRenderer(cell);
			table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellEditor(cell);
		}

		{
			table.setColumnOptions(COLUMN_IDS.USEVEC.ordinal(), new String[] { OPT_YES, OPT_NO });
			table.setColumnOptions(COLUMN_IDS.CELLCENTER.ordinal(), new String[] { OPT_YES, OPT_NO });
		}

		// Rows are filled before autoSizeColumns, so the column widths are fitted to the loaded
		// contents.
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

		// SlcfDialog reads and writes the same two preference keys, so both dialogs share one
		// remembered size.
		loadPreferredSize(
			PyroPrefs.LastSlcfDlgSizeX.key.toString(),
			PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {

		// The base class checks run first, and the duplicate check only runs if they pass.
		if (!super.validateData(showWarn, allowModify))
			return false;

		// Don't allow duplicate records of the same 3D slice.
		VolumeSlice[] vslices = getSlices();
		if (! noTwo3DSlicesSame(vslices)) {
			doWarn(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
			return false;
		}

		return true;
	}

	private void doWarn(String msg) {
		showMessageBox(msg);
		requestFocusHack();
	}

	/**
	 * Row i of the table matches element i of this flattened list, and both loadData and
	 * setInitialSel rely on that order.
	 */
	private Collection<VolumeSlice> getAll3DSlices() {
		return d_pyroMod.getSlcf3dList().flatten(VolumeSlice.class);
	}

	/**
	 * Selects every column, then each row whose slice is found in the model's list. Slices not in
	 * the list (index below 0) are skipped, and row indexes only line up while the table still
	 * holds the rows written by loadData.
	 */
	public void setInitialSel(Collection<? extends VolumeSlice> slices) {

		table.clearSelection();
		table.setColumnSelectionInterval(0, COLUMN_IDS.values().length-1);
		for (Slice slice : slices) {
			int ix = Util.indexOf(getAll3DSlices(), slice);

			if (ix < 0) continue;

			table.addRowSelectionInterval(ix, ix);
		}
	}

	/**
	 * Writes the i-th slice into row i. Bounds become six cells, for example min corner x into
	 * MINX and max corner x into MAXX. Each cell is converted to d_lengthUnit, and the two
	 * booleans become OPT_YES or OPT_NO. With no slices nothing is written.
	 */
	public void loadData() {

		Collection<VolumeSlice> slices = getAll3DSlices();
		int numRows = slices.size();

		if (numRows > 0) {

			// Can assume at this point that table is a default table.
			guiDefaultTableModel model = (guiDefaultTableModel)table.getModel();

			int i = 0;
			for (VolumeSlice slice : slices) {

				String name = slice.getName();
				UnitAABox bounds = GeomUtil.getUnitBounds(slice);

				boolean includeVec = slice.includeFlowVector();
				String vecStr = includeVec ? OPT_YES : OPT_NO;

				boolean cellCentered = slice.isCellCentered();
				String centerStr = cellCentered ? OPT_YES : OPT_NO;

				model.setValueAt(name, i, COLUMN_IDS.ID.ordinal());
				model.setValueAt(bounds.getMin().xu().convert(d_lengthUnit), i, COLUMN_IDS.MINX.ordinal());
				model.setValueAt(bounds.getMax().xu().convert(d_lengthUnit), i, COLUMN_IDS.MAXX.ordinal());
				model.setValueAt(bounds.getMin().yu().convert(d_lengthUnit), i, COLUMN_IDS.MINY.ordinal());
				model.setValueAt(bounds.getMax().yu().convert(d_lengthUnit), i, COLUMN_IDS.MAXY.ordinal());
				model.setValueAt(bounds.getMin().zu().convert(d_lengthUnit), i, COLUMN_IDS.MINZ.ordinal());
				model.setValueAt(bounds.getMax().zu().convert(d_lengthUnit), i, COLUMN_IDS.MAXZ.ordinal());
				model.setValueAt(slice.getQuantity(), i, COLUMN_IDS.GASPHASE.ordinal());
				model.setValueAt(vecStr, i, COLUMN_IDS.USEVEC.ordinal());
				model.setValueAt(centerStr, i, COLUMN_IDS.CELLCENTER.ordinal());

				i++;
			}
		}
	}

	public void saveData() {
		List<VolumeSlice> slices = Arrays.asList(getSlices());
		Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcf3dList(), slices);
		d_pyroMod.getTaskManager().exec(task, Intl.intl("Save 3D Slices"));
	}

	/**
	 * Builds one new VolumeSlice per table row, with arguments in column order. The casts only
	 * succeed while each cell holds the class declared for its column in COLUMN_IDS.
	 */
	private VolumeSlice[] getSlices() {

		TableModel tm = d_editor.getTable().getModel();

		int numRows = tm.getRowCount();
		VolumeSlice[] records = new VolumeSlice[numRows];
		for (int i = 0; i < numRows; i++) {

			Object nameObj = tm.getValueAt(i, COLUMN_IDS.ID.ordinal());

			Object minx = tm.getValueAt(i, COLUMN_IDS.MINX.ordinal());
			Object maxx = tm.getValueAt(i, COLUMN_IDS.MAXX.ordinal());
			Object miny = tm.getValueAt(i, COLUMN_IDS.MINY.ordinal());
			Object maxy = tm.getValueAt(i, COLUMN_IDS.MAXY.ordinal());
			Object minz = tm.getValueAt(i, COLUMN_IDS.MINZ.ordinal());
			Object maxz = tm.getValueAt(i, COLUMN_IDS.MAXZ.ordinal());

			Object quant = tm.getValueAt(i, COLUMN_IDS.GASPHASE.ordinal());

			Object vecOption = tm.getValueAt(i, COLUMN_IDS.USEVEC.ordinal());
			Object centerOption = tm.getValueAt(i, COLUMN_IDS.CELLCENTER.ordinal());

			// Don't just cast to String! Might be some other object with toString() method.
			boolean useVec = vecOption.equals(OPT_YES);
			boolean useCentered = centerOption.equals(OPT_YES);

			records[i] =
				new VolumeSlice(
					(String)nameObj,
					(UnitDouble)minx,
					(UnitDouble)maxx,
					(UnitDouble)miny,
					(UnitDouble)maxy,
					(UnitDouble)minz,
					(UnitDouble)maxz,
					(IQuantity)quant,
					useVec,
					useCentered);
		}
		return records;
	}

	/**
	 * Returns false at the first slice that HashSet.add rejects as already present. An empty array
	 * returns true.
	 */
	private static boolean noTwo3DSlicesSame(VolumeSlice[] slices) {

		Set<VolumeSlice> vslices = new HashSet<VolumeSlice>();

		for (VolumeSlice s3d : slices)
			if (! vslices.add(s3d))
				return false;

		return true;
	}

	public int doModal() {
		// The window size is saved whatever the result, but the table is written back only on OK.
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
