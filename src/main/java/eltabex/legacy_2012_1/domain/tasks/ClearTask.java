package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

/**
 * This task removes all members from the given Composite group.
 */
public class ClearTask<T extends IPyroObject>
	extends
		AUndoableTask
{
	private final Composite<T> d_group;
	private List<IPyroObject> d_removed;
	
	
	/**
	 * Construct a remove all task.
	 * @param group
	 *		The group to remove all members from.  Must not be <code>null</code>
	 */
	public ClearTask(Composite<T> group)
	{
		d_group = group;
		d_removed = null;
	}
	
	/**
	 * Undoes the remove all operation by re-adding all the former members to the group.
	 */
	public void undo()
	{
		d_group.pauseUpdates();
		d_group.addAll(d_removed);
		// The snapshot taken by run is dropped once restored; each run takes a new one.
		d_removed = null;
		d_group.resumeUpdates();
	}
	
	/**
	 * Execute the remove all operation.
	 */
	public void run()
	{
		d_group.pauseUpdates();
		// Members are copied before clear so that undo can re-add them.
		d_removed = new ArrayList<IPyroObject>(d_group.getMembers());
		d_group.clear();
		d_group.resumeUpdates();
	}
}
