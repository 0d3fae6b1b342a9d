package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Similar to {@link AddTask} but objects are added at a particular position among the group's members.
 */
public class InsertTask<T extends IPyroObject>
	extends
		AddTask<T>
{
	private final int d_ix;
	
	
	public InsertTask(Composite<?> group, int ix, T ... objs)
	{
		// Arrays.asList wraps the varargs array as a fixed-size list without copying it.
		this(group, ix, Arrays.asList(objs));
	}
	public InsertTask(Composite<?> group, int ix, Collection<? extends T> objs)
	{
		super(group, objs);
		d_ix = ix;
	}
	
	
	public void run()
	{
		// The new order is computed from the members before the add, so d_ix counts positions among
		// the existing members only.
		List<IPyroObject> newOrder = new ArrayList<IPyroObject>(getParent().getMembers());
		// d_ix must lie from 0 to the current member count; outside that range addAll throws
		// IndexOutOfBoundsException before anything is added.
		newOrder.addAll(d_ix, getObjects());
		pauseUpdates();
		// Adding appends; the reorder puts the objects at d_ix. Undo (inherited) only removes them.
		super.run();
		getParent().reorder(newOrder);
		resumeUpdates();
	}
}
