/*
 * Undoable task that hides every object the object manager held when the task was built, then
 * shows only the selected ones. run records each object's prior visibility in an array parallel to
 * that snapshot, and undo replays it in the same order. Both are bracketed by pauseUpdates and
 * resumeUpdates on the mediator.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Hide all obstructions except the selected ones; undo restores the previous visibility.
 */
public class FilterObstructionsTask implements Task
{
	private final PyroMod d_mediator;
	private final Collection<FDSObject> d_selObjs;
	private boolean[] d_oldVisible;
	private final FDSObject[] d_allObjs;

	public FilterObstructionsTask(PyroMod mediator, FDSObject[] selObjs)
	{
		d_mediator = mediator;
		d_selObjs = FDSComposite.toCollection(selObjs);
		d_allObjs = d_mediator.getFDSObjectManager().toArray();
	}

	@Override
	public boolean canUndo()
	{
		return true;
	}

	@Override
	public void undo()
	{
		d_mediator.pauseUpdates();

		int ctr = 0;

		// Restore the property settings to their old values
		//
		for (FDSObject o : d_allObjs)
			o.setVisible(d_oldVisible[ctr++]);

		// Clearing the saved flags means each undo needs a run before it, since the loop above
		// indexes this array.
		d_oldVisible = null;

		d_mediator.resumeUpdates();
	}

	@Override
	public int getEst()
	{
		return Task.SHORT;
	}

	@Override
	public void run()
	{
		d_oldVisible = new boolean[d_allObjs.length];

		d_mediator.pauseUpdates();

		int ctr = 0;

		for (FDSObject o : d_allObjs) {
			d_oldVisible[ctr++] = o.isVisible();
			o.setVisible(false);
		}

		for (FDSObject o : d_selObjs) {
			o.setVisible(true);
		}

		d_mediator.resumeUpdates();
	}
}
