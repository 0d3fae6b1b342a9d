/*
 * Edits a non-uniform grid as table rows of direction, cell count and cell size, and converts
 * between those rows and a Grid. setValues groups a grid's per-axis divisions into rows.
 * createGrid expands the rows back into one size per cell and pairs them with the bounds passed
 * in. validateData checks the rows through the base class, then requires each axis's summed cell
 * sizes to match the owning panel's max minus min within a tolerance.
 */
package eltabex.gui.grid;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A creator that uses the meshmaker approach to creating a grid
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator {
	/**
	 * The owning panel, read in validateData for the bounds each axis must span.
	 */
	private GridPanel d_gridDlg;
	
	/** The current grid, if any */
	private Grid d_currentGrid;
	
	public MeshmakerGridCreatorFDS(GridPanel gridDlg) {
		super();
		d_gridDlg = gridDlg;
		// Starts with an empty table and no current grid.
		this.setValues(null);
	}
	
	@Override
	public String getPanelName() {
		return Intl.intl("Non-uniform");
	}
	
	@Override
	public void setValues(Grid g) {
		d_currentGrid = g;
		this.clearTable();
		Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		
		if(g != null) {
			// Consecutive divisions equal within the converted tolerance merge into one entry; for
			// example, sizes 0.5, 0.5, 0.25 become two rows: 2 cells of 0.5, then 1 cell of 0.25.
			MeshmakerEntry xEntries = buildEntryList(g.getXDivisions(), unit);
			MeshmakerEntry yEntries = buildEntryList(g.getYDivisions(), unit);
			MeshmakerEntry zEntries = buildEntryList(g.getZDivisions(), unit);
			
			MeshmakerEntry current;
			// One row counter runs across all three loops, so X rows come first, then Y rows, then
			// Z rows.
			int row = 0;
			
			// write the X, Y, and Z entries
			for(current = xEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("X"), row, 0);
				d_table.getModel().setValueAt((current.numCells), row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}

			for(current = yEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("Y"), row, 0);
				d_table.getModel().setValueAt((current.numCells), row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}

			for(current = zEntries; current != null; current = current.next) {
				d_table.getModel().setValueAt(new String("Z"), row, 0);
				d_table.getModel().setValueAt((current.numCells), row, 1);
				d_table.getModel().setValueAt(current.value, row, 2);
				row++;
			}
		}
	}
	
	@Override
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt) {
		// Sizes are recomputed from the table as it is now, so edits made after validation are
		// still used.
		calcCellSizes();
		
		// Create the sizes as unit values
		Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		UnitDouble[] xs = new UnitDouble[d_XCells.length];
		UnitDouble[] ys = new UnitDouble[d_YCells.length];
		UnitDouble[] zs = new UnitDouble[d_ZCells.length];
		for(int i = 0; i < xs.length; i++) xs[i] = new UnitDouble(d_XCells[i], unit);
		for(int i = 0; i < ys.length; i++) ys[i] = new UnitDouble(d_YCells[i], unit);
		for(int i = 0; i < zs.length; i++) zs[i] = new UnitDouble(d_ZCells[i], unit);

		return new Grid("Mesh", minPt, maxPt, xs, ys, zs);
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify)) return false;
		
		// Runs only after base validation passes, so every row has a recognized direction and a
		// positive count and size.
		calcCellSizes();
		Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
		
		// Now check to see that the dimensions of the lengths match the dimensions of the mesh
		double extent = 0, xLen, yLen, zLen;

		// With min X 0 and max X 4, xLen is 4, so the rows X 2×1.5 and X 1×1.0 sum to 4 and pass.
		xLen = d_gridDlg.getMax(GridPanel.X).get(dispUnit) - d_gridDlg.getMin(GridPanel.X).get(dispUnit);
		yLen = d_gridDlg.getMax(GridPanel.Y).get(dispUnit) - d_gridDlg.getMin(GridPanel.Y).get(dispUnit);
		zLen = d_gridDlg.getMax(GridPanel.Z).get(dispUnit) - d_gridDlg.getMin(GridPanel.Z).get(dispUnit);

		//check mesh against model bounding box
		for(int i = 0; i < d_XCells.length; i++)
			extent += d_XCells[i];
		// TOL is in geometry length units and is converted so it compares in the same display unit
		// as the lengths.
		double tol = UnitDouble.convert(TOL, Geometry.LU, dispUnit);

		if(Math.abs(extent - xLen) > tol) {
			if(showWarn) showDimensionError("X", extent, xLen, tol);
			return false;
		}

		extent = 0;
		for(int i = 0; i < d_YCells.length; i++)
			extent += d_YCells[i];
		
		if(Math.abs(extent - yLen) > tol) {
			if(showWarn) showDimensionError("Y", extent, yLen, tol);
			return false;
		}

		extent = 0;
		for(int i = 0; i < d_ZCells.length; i++)
			extent += d_ZCells[i];
		
		if(Math.abs(extent - zLen) > tol) {
			if(showWarn) showDimensionError("Z", extent, zLen, tol);
			return false;
		}
		
		return true;
	}
}
