package eltabex.gui.grid;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Base grid creator that builds a grid from a table of cell counts and
 * cell sizes for each direction.
 */
public abstract class MeshmakerGridCreator implements GridCreator {
	
	/** The meshmaker tolerance (to allow for borderline cases) */
	public static double TOL = 1e-4;
	
	/** The table that holds information on divisions */
	protected guiTable d_table;
	
	/** The editor for this panel */
	private guiTableEditor d_editor;
	
	/** Our table model for the grid divisions */
	private guiDefaultTableModel d_mod = new guiDefaultTableModel(0, 3, true, 1000, false, 5);
	
	/** The precomputed cell sizes for each direction */
	protected double[] d_XCells;
	protected double[] d_YCells;
	protected double[] d_ZCells;
	
	/**
	 * Creates an empty meshmaker panel.
	 */
	public MeshmakerGridCreator() {
		d_mod.setColumnClass(0, String.class);
		d_mod.setColumnClass(1, Integer.class);
		d_mod.setColumnClass(2, Double.class);
		d_table = new guiTable(d_mod, 24);
		d_table.setNullValuesAllowed(false);
		
		// set up headers
		TableColumnModel tcm = d_table.getColumnModel();
		tcm.getColumn(0).setHeaderValue(Intl.intl("Dir")	+ " (X, Y, Z)");
		tcm.getColumn(1).setHeaderValue(Intl.intl("Num Cells"));
		tcm.getColumn(2).setHeaderValue(Intl.intl("Size"));

		d_table.setColumnOptions(0, new String[] { "X", "Y", "Z" });
		
		int options = 30;
		d_editor = new guiTableEditor(d_table, options);
		d_editor.setPreferredSize(new Dimension(400, 250));
	}
	
	@Override
	public guiPanel getPanel() {
		return d_editor;
	}

	@Override
	public String getPanelName() {
		return "Meshmaker";
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Go through the table and tally up the number of cells in each direction
		int numRows = d_mod.getRowCount();

		int xcount = 0;
		int ycount = 0;
		int zcount = 0;
		for (int i = 0; i < numRows; i++) {
			int ct = ((Integer) d_mod.getValueAt(i, 1)).intValue();
			double value = guiTableUtil.getDouble(d_mod, i, 2);

			// checks to see that the table contains valid values
			if (ct <= 0) {
				if(showWarn) {
					String msg = Intl.intl("All cell counts must be greater than 0.");
					showMessageBox(msg);
				}
				return false;
			}
			if (value <= 0) {
				if(showWarn) {
					String msg = Intl.intl("All cell sizes must be greater than 0.");
					showMessageBox(msg);
				}
				return false;
			}
			String direction = (String) d_mod.getValueAt(i, 0);
			// Both "x" and "nx" (any case) count as X; calcCellSizes must accept the same
			// spellings or its totals will differ from those checked here.
			if (direction.equalsIgnoreCase("x") || direction.equalsIgnoreCase("nx")) {
				xcount += ct;
			} else if (direction.equalsIgnoreCase("y") || direction.equalsIgnoreCase("ny")) {
				ycount += ct;
			} else if (direction.equalsIgnoreCase("z") || direction.equalsIgnoreCase("nz")) {
				zcount += ct;
			} else {
				if(showWarn) {
					String msg = String.format(Intl.intl(
							"In valid entry in direction column (row: %d)."), 
							(i + 1));
					showMessageBox(msg);
				}
				return false;
			}
		}

		// Short-circuits, so only the first failing axis reports a warning.
		if (validateCellCount(xcount, "X", showWarn, allowModify)
				&& validateCellCount(ycount, "Y", showWarn, allowModify) 
				&& validateCellCount(zcount, "Z", showWarn, allowModify))
			return true;
		else
			return false;
	}
	
	/**
	 * Validates the cell count for the FDS mesh creator
	 * @param totalCellCount cell count
	 * @param direction X,Y,Z? for messages
	 * @param showWarn Whether to warn the user
	 * @param allowModify Whether to do anything with the window
	 * @return If the cell count is valid
	 */
	private boolean validateCellCount(int totalCellCount, String direction, boolean showWarn, boolean allowModify) {
		// X and Z need at least 3 cells; Y may be exactly 1, for a 2-D case, or 3 or more. For
		// example Y totals of 1 or 4 pass, but 2 fails.
		if(totalCellCount < 3 && !direction.equals("Y")) {
			if(showWarn) {
				String msg = String.format(Intl.intl("The total cell count in the %s direction must be greater than 2."),direction);
				showMessageBox(msg);
			}
			return false;
		}
		if(totalCellCount < 3 && direction.equals("Y") && totalCellCount != 1) {
			if(showWarn) {
				String msg = String.format(Intl.intl("The total cell count in the Y direction must be greater than 2 for 3-D simulations."));
				showMessageBox(msg);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Calculates the cell sizes for all directions in the grid (XCells, YCells, ZCells). 
	 * The grid must be verifiably valid before doing this (all cell counts > 0)! This is usually
	 * done in validateData() anyway.
	 */
	@Override
	public void calcCellSizes() {
		int numRows = d_mod.getRowCount();
		
		Vector numXDiv = new Vector();
		Vector numYDiv = new Vector();
		Vector numZDiv = new Vector();
		
		Vector XDiv = new Vector();
		Vector YDiv = new Vector();
		Vector ZDiv = new Vector();
		
		// Rows with an unknown direction are skipped here, so validateData must have rejected them
		// first.
		for(int i = 0; i < numRows; i++) {
			String direction = (String) d_mod.getValueAt(i, 0);
			if (direction.compareToIgnoreCase("X") == 0 || direction.compareToIgnoreCase("NX") == 0) {
				numXDiv.add((Integer) d_mod.getValueAt(i, 1));
				XDiv.add((Double) d_mod.getValueAt(i, 2));
			} else if (direction.compareToIgnoreCase("Y") == 0 || direction.compareToIgnoreCase("NY") == 0) {
				numYDiv.add((Integer) d_mod.getValueAt(i, 1));
				YDiv.add((Double) d_mod.getValueAt(i, 2));		
			} else if (direction.compareToIgnoreCase("Z") == 0 || direction.compareToIgnoreCase("NZ") == 0) {
				numZDiv.add((Integer) d_mod.getValueAt(i, 1));
				ZDiv.add((Double) d_mod.getValueAt(i, 2));
			}
		}
		d_XCells = calcSizes(numXDiv, XDiv);
		d_YCells = calcSizes(numYDiv, YDiv);
		d_ZCells = calcSizes(numZDiv, ZDiv);
	}
		
	/**
	 * Expands the cell counts and sizes into one size entry per cell.
	 */
	private double[] calcSizes(Vector numDiv, Vector div) {
		//first calculate how many cells there are
		int num = 0;
		for(int i = 0; i < numDiv.size(); i++)
			num += ((Integer) numDiv.elementAt(i)).intValue();

		double[] sizes = new double[num];

		int count = 0;
		for(int i = 0; i < numDiv.size(); i++) {
			for(int j = 0; j < ((Integer) numDiv.elementAt(i)).intValue(); j++) {
				sizes[count] = ((Double) div.elementAt(i)).doubleValue();
				count++;
			}
		}
		
		return sizes;
	}
	
	protected void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(d_table, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Shows a message informing the user that the mesh axis length doesn't match the model axis length
	 * @param axis what axis?
	 * @param meshmaker the meshmaker axis dim
	 * @param model the model axis dim
	 * @param tol tolerance to use
	 */
	protected void showDimensionError(String axis, double meshmaker, double model, double tol) {
		String msg = "";
		msg += String.format(Intl.intl("Mesh dimensions do not match model dimensions along the %s axis."), axis) + "\n";
		msg += Intl.intl("Mesh axis length") + ": " + meshmaker + "\n";
		msg += Intl.intl("Model axis length") + ": " + model + "\n";
		msg += Intl.intl("Tolerance") + ": " + tol;
		showMessageBox(msg);
	}
	
	/**
	 * Copies the divisions from a grid to MeshmakerEntries
	 * @param lengths the array of lengths in a grid
	 * @param dispUnit the display units to use
	 * @return a linked list of entries
	 */
	public static MeshmakerEntry buildEntryList(UnitDouble[] lengths, Unit dispUnit) {
		// Neighbouring lengths within the tolerance are merged into one run. For example 0.1, 0.1,
		// 0.2 gives entries (0.1 x 2) -> (0.2 x 1). An empty array returns null.
		final double tol = UnitDouble.convert(TOL, Geometry.LU, dispUnit);
		
		MeshmakerEntry entry = null, root = null;
		
		for(int m = 0; m < lengths.length; m++) {
			double v=lengths[m].getValue(dispUnit);
			if(m == 0) {
				entry = root = new MeshmakerEntry(v);
			} else {
				// Compares against the first value of the run, not the last, so slow drift cannot
				// chain through the tolerance.
				if(theUtil.eq(entry.value, v, tol)) {
					entry.numCells++;
				} else {
					MeshmakerEntry next = new MeshmakerEntry(v);
					entry.next = next;
					entry = next;
				}
			}
		}
		
		return root;
	}
	
	/**
	 * Clears all rows from the table, so it can be re-used.
	 */
	public void clearTable() {
		ResizableTableModel mod = (ResizableTableModel) d_table.getModel();
		// Removes rows from the end so the remaining indices stay valid while deleting.
		for(int m = mod.getRowCount()-1; m >= 0; m--) {
			mod.removeRow(m);
		}
	}
	
	/**
	 * An entry that describes a run of equally sized cells in the meshmaker
	 * table, linked in the order specified in the meshmaker.
	 */
	public static class MeshmakerEntry {
		public final double value;
		public int numCells;
		public MeshmakerEntry next;

		public MeshmakerEntry(double value) {
			this.value = value;
			this.numCells = 1;
			this.next = null;
		}
	}
}
