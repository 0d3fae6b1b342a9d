/*
 * Undoable deletion that stores each object's parent at construction and removes or re-adds
 * objects through those stored parents, pausing the domain's updates around each pass. Unlike
 * DeletePreserveTask, it records no positions.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Arrays;
import java.util.Collection;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class DeleteTask
		extends
			AUndoableTask
{
	private IPyroObject[] d_deletions;

	public DeleteTask(IPyroObject... objs)
	{
		this(Arrays.asList(objs));
	}

	public DeleteTask(Collection<? extends IPyroObject> objs)
	{
		// Parents and objects alternate in one flat array: for X with parent P and Y with parent Q
		// it holds P, X, Q, Y, and getDomain reads the first parent.
		d_deletions = new IPyroObject[objs.size() * 2];
		int i = 0;
		for (IPyroObject obj : objs)
		{
			d_deletions[i++] = obj.getParent();
			d_deletions[i++] = obj;
		}
	}

	private PyroMod getDomain()
	{
		return d_deletions.length == 0 ? null : d_deletions[0].getDomain();
	}

	private void pauseUpdates()
	{
		PyroMod domain = getDomain();
		if (domain != null)
			domain.pauseUpdates();
	}

	private void resumeUpdates()
	{
		PyroMod domain = getDomain();
		if (domain != null)
			domain.resumeUpdates();
	}

	public void undo()
	{
		pauseUpdates();

		// Undo walks the pairs from the end, so the last object removed is re-added first.
		for (int i = d_deletions.length - 1; i >= 0;)
		{
			IPyroObject obj = d_deletions[i--];
			Composite parent = (Composite) d_deletions[i--];
			boolean added = parent.add(obj);
			assert added;
		}

		resumeUpdates();
	}

	public void run()
	{
		pauseUpdates();

		int i = 0;
		while (i < d_deletions.length)
		{
			Composite parent = (Composite) d_deletions[i++];
			IPyroObject obj = d_deletions[i++];
			boolean removed = parent.remove(obj);
			assert removed;
		}

		resumeUpdates();
	}
}
