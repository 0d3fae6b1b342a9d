package eltabex.domain;

import eltabex.Intl;

/**
 * The meshes (grids) of the model. Meshes may be grouped in nested GridLists, e.g. the pieces of
 * a split mesh.
 */
public class GridList extends Composite<Grid> {
	static final long serialVersionUID = 1L;

	public GridList() {
		// The default name goes through Intl like other user text.
		this(Intl.intl("Meshes"));
	}

	public GridList(String name) {
		super(name, Grid.class);
	}
}
