package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * Slice on one face of a grid (one of the Grid.FACE_ constants).
 */
public class GridBoundarySlice extends Slice {
	static final long serialVersionUID = 1L;

	private final Grid d_grid;
	private final int d_gridFace;

	public GridBoundarySlice(Grid grid, int gridFace, IQuantity measurement, boolean includeFlowVector) {
		super(measurement, includeFlowVector);
		d_grid = grid;
		d_gridFace = gridFace;
	}

	public Grid getGrid() {
		return d_grid;
	}

	public int getGridFace() {
		return d_gridFace;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof GridBoundarySlice) || !super.equals(obj))
			return false;
		final GridBoundarySlice s = (GridBoundarySlice) obj;
		// The grid is compared by identity, so a slice on a copy of the grid is not equal to one
		// on the original.
		return s.d_grid == d_grid && s.d_gridFace == d_gridFace;
	}
}
