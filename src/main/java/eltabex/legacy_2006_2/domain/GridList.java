package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Manages the grids (meshes) of the model in their FDS order, keyed by name. The grids are held in
 * the model's saved vector, which setGrids hands over.
 */
public class GridList extends AOrderedPyroDomainManager<String, Grid>
{
	/**
	 * Stays null until setGrids is called.
	 */
	private Vector<Grid> d_grids;

	/**
	 * The mediator argument is not used; the model sets the grids through setGrids.
	 */
	public GridList(PyroMod mediator)
	{
	}

	/**
	 * Use this method to set the internal vector
	 */
	public void setGrids(Vector<Grid> grids)
	{
		// The vector is kept, not copied, so this list and the model share it.
		d_grids = grids;
	}

	protected boolean add(Grid grid)
	{
		// Appends at the end: the index is the current size.
		return add(grid, d_grids.size());
	}

	/**
	 * A grid whose name is already used is refused.
	 */
	protected boolean add(Grid grid, int index)
	{
		// A refused grid changes nothing and fires no event.
		if (contains(grid.getName()))
			return false;
		// Inserted at index so the grid keeps its FDS position. The index must be 0 to size, or
		// Vector throws.
		d_grids.add(index, grid);
		super.add(grid);
		fireDomainEvent(new GridDomainEvent(this, grid, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	protected boolean remove(Grid grid)
	{
		// A grid not in the vector returns false before the base or listeners hear of it.
		if (!d_grids.remove(grid))
			return false;
		super.remove(grid);
		fireDomainEvent(new GridDomainEvent(this, grid, PyroDomainEvent.OBJECT_REMOVED));
		return true;
	}

	private void removeAll(Collection<? extends Grid> grids)
	{
		// Updates stay paused for the whole batch and resume once after the last removal.
		pauseUpdates();
		for (Grid g : grids)
			remove(g);
		resumeUpdates();
	}

	public Task taskAddAll(Collection<? extends Grid> grids)
	{
		return new APyroManAddTask<String, Grid>(this, grids)
		{
			public boolean add(Grid obj)
			{
				return GridList.this.add(obj);
			}

			public boolean remove(Grid obj)
			{
				return GridList.this.remove(obj);
			}
		};
	}

	public Task taskAddAll(Collection<? extends Grid> grids, int startIndex)
	{
		return new APyroManAddAtIndexTask<String, Grid>(this, grids, startIndex)
		{
			public void removeAll(Collection<? extends Grid> objs)
			{
				GridList.this.removeAll(objs);
			}

			public boolean add(Grid obj, int index)
			{
				return GridList.this.add(obj, index);
			}
		};
	}

	public Task taskRemoveAll(List<Grid> grids, List<Grid> replacements)
	{
		return new APyroManReplaceTask<String, Grid>(this, grids, replacements)
		{
			public boolean add(Grid obj)
			{
				return GridList.this.add(obj);
			}

			public boolean remove(Grid obj)
			{
				return GridList.this.remove(obj);
			}
		};
	}

	public boolean contains(String name)
	{
		return get(name) != null;
	}

	/**
	 * Returns null when no grid has the name.
	 */
	public Grid get(String name)
	{
		// Exact, case-sensitive name match. Throws NullPointerException if setGrids has not been
		// called yet.
		for (Grid g : d_grids)
		{
			if (g.getName().equals(name))
				return g;
		}
		return null;
	}

	public Grid get(Grid pyroObj)
	{
		return get(pyroObj.getName());
	}

	/**
	 * Always true: a unique name can always be generated.
	 */
	public boolean canMakeUnique(Grid pyroObj)
	{
		return true;
	}

	public Task taskMakeUnique(Grid pyroObj)
	{
		return new AMakeUniqueNameTask<Grid>(getDomains(), pyroObj)
		{
			protected Task taskMakeUnique(Grid obj)
			{
				// The unique name is built from the grid's current name.
				return obj.taskSetName(APyroDomainManager.getUniqueName(GridList.this, obj.getName()));
			}
		};
	}

	public String describeObject(Grid pyroObj)
	{
		return pyroObj.getName();
	}

	public int size()
	{
		return d_grids.size();
	}

	public boolean isEmpty()
	{
		return d_grids.isEmpty();
	}

	public Grid[] toArray()
	{
		return d_grids.toArray(new Grid[d_grids.size()]);
	}

	public Grid[] toArray(Grid[] array)
	{
		return d_grids.toArray(array);
	}

	public Class<Grid> getVClass()
	{
		return Grid.class;
	}

	public Class<String> getKClass()
	{
		return String.class;
	}

	public Collection<? extends Grid> toCollection()
	{
		return new PyroCollection<Grid>(this);
	}

	public Iterator<Grid> iterator()
	{
		return d_grids.iterator();
	}
}
