package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

/**
 * A Combo Box that handles Grids.
 */
public class GridComboBox extends PyroComboBox<Grid> {
	private static final long serialVersionUID = -2348167595086596113L;

	/**
	 * Creates a new Combo Box that lists instances of {@link Grid} contained
	 * within there corresponding manager.
	 * 
	 * @param manager Corresponding manager
	 */
	public GridComboBox(GridList manager) {
		// No null entry; the first grid is selected by default.
		super(manager, Grid.class);
	}

}
