/*
 * A slice tied to one face of a grid, holding that grid and face index. It passes an empty string
 * as the fourth argument of the Slice constructor.
 */
package eltabex.domain.output;

import eltabex.domain.Grid;
import eltabex.domain.quantity.IQuantity;

public class GridBoundarySlice extends Slice {

    static final long serialVersionUID = 1L;

    private final Grid d_grid;
    private final int d_gridFace;

    public GridBoundarySlice(Grid grid, int gridFace, IQuantity measurement, boolean includeFlowVector, boolean cellCentered) {
        super(measurement, includeFlowVector, cellCentered, "");
        d_grid = grid;
        d_gridFace = gridFace;
    }

    public Grid getGrid() {
        return d_grid;
    }

    public int getGridFace() {
        return d_gridFace;
    }
}
