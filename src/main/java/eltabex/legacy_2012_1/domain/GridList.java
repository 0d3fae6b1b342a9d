/*
 * A Composite typed to Grid, named by the caller or by default with the localized "Meshes" label.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.Intl;

public class GridList extends Composite<Grid> {
	static final long serialVersionUID = 1L;

	public GridList() {
		super(Intl.intl("Meshes"), Grid.class);
	}

	public GridList(String name) {
		super(name, Grid.class);
	}	
}
