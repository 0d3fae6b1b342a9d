/*
 * Undoable batch rename that gives each object a unique name within a composite. The first run
 * computes the names once, treating as taken the name of every INamed object from the manager's
 * flatten plus each name already chosen. The rename method then swaps d_names with the current
 * names, so the array holds new and old names in turn, and undo and redo are the same swap.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class AutoRenameTask<V extends INamed>
		extends
			AUndoableTask
{
	private final Composite<? super V> d_mgr;
	private final INamed[] d_objects;
	private String[] d_names;

	public AutoRenameTask(Composite<? super V> mgr, V... objs)
	{
		this(mgr, Arrays.asList(objs));
	}

	public AutoRenameTask(Composite<? super V> mgr, Collection<? extends V> objs)
	{
		d_mgr = mgr;
		d_objects = objs.toArray(new INamed[objs.size()]);
	}

	@Override
	public void undo()
	{
		rename();
	}

	@Override
	public void run()
	{
		if (d_names == null)
		{
			Set<String> forbiddenNames = new HashSet<String>();
			for (Object obj : d_mgr.flatten())
				if (obj instanceof INamed)
					forbiddenNames.add(((INamed) obj).getName());

			d_names = new String[d_objects.length];
			for (int i = 0; i < d_objects.length; i++)
			{
				String newName = Util.getUniqueName(d_mgr, (V) d_objects[i], forbiddenNames);
				forbiddenNames.add(newName);
				d_names[i] = newName;
			}
		}
		rename();
	}

	private void rename()
	{
		d_mgr.pauseUpdates();
		for (int i = 0; i < d_objects.length; i++)
		{
			String oldName = d_objects[i].getName();
			String newName = d_names[i];
			// Example: with d_names [B1] and an object named B, the swap renames the object to B1
			// and leaves B in d_names, ready for undo.
			d_names[i] = oldName;
			d_objects[i].setName(newName);
		}
		d_mgr.resumeUpdates();
	}
}
