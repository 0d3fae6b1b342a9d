package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;

/**
 * Event about grids. Added and removed grids are reported with the GridList holding them.
 */
public class GridDomainEvent extends PyroDomainEvent<GridList, Grid> {

	public GridDomainEvent(final Grid grid, final int eventType) {
		super(grid, Grid.class, eventType);
	}

	/**
	 * Several grids in one event carry no GridList; only the single-grid form names the list
	 * holding it.
	 */
	public GridDomainEvent(final Collection<? extends Grid> grids, final int eventType) {
		super(grids, Grid.class, eventType);
	}

	public GridDomainEvent(final GridList parent, final Grid grid, final int eventType) {
		super(parent, grid, Grid.class, eventType);
	}
}
