package eltabex.gui.grid;

import eltabex.domain.Grid;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/**
 * One way of dividing a mesh into cells (uniform, meshmaker, ...), offered as a page of the
 * {@link GridPanel}; the panel holds the bounds, the creator the divisions.
 */
public interface GridCreator {

	/** @return the page with the creator's fields */
	public guiPanel getPanel();

	/** @return the name of the method, shown to choose it */
	public String getPanelName();

	/** Shows the divisions of the grid, or the defaults for null. */
	public void setValues(Grid g);

	/** @return true if a grid can be created from the values entered */
	public boolean validateData(boolean showWarn, boolean allowModify);

	/**
	 * Creates the grid from the values entered; validateData must have passed.
	 */
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt);

	/** Updates the cell sizes from the values entered and the panel's bounds. */
	public void calcCellSizes();
}
