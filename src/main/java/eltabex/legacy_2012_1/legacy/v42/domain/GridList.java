/*
 * Legacy v42 grid container built on the list-style ADepPyroList rather than a unique map; its
 * override supplies a new current-domain GridList as its Composite group.
 */
package eltabex.legacy_2012_1.legacy.v42.domain;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroList;

public class GridList extends ADepPyroList<Grid> implements Serializable {
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Grid> newGroup() {
		return new eltabex.legacy_2012_1.domain.GridList();
	}
	
}
