/*
 * Sets one enabled flag on a group of objects and can undo it per object. Run saves each object's
 * previous flag in an array parallel to the copied list, then applies the new value, and undo
 * writes those flags back in the same order. Both directions pause mediator updates around the
 * changes, and undo relies on an earlier run having filled the array.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * Set enabled status for some group of objects
 */
public class SetEnabledSomeObjsTask implements Task
{
	private final PyroMod d_mediator;
	private boolean[] d_oldEnabled;
	private final boolean d_newEnabled;
	
	private final List<? extends IPyroObject> d_selectedObjs;
	
	
	public SetEnabledSomeObjsTask(PyroMod med, Collection<? extends IPyroObject> selected, boolean enable)
	{
		d_mediator = med;
		d_newEnabled = enable;
		// Copied so the iteration order matches the saved-flag indices.
		d_selectedObjs = new ArrayList<IPyroObject>(selected);
	}


	/**
	 * @see Undoable#canUndo()
	 */
	public boolean canUndo() 
	{
		return true;
	}


	/**
	 * @see Undoable#undo()
	 */
	public void undo()
	{
		d_mediator.pauseUpdates();
		{
		int index = 0;
		for (IPyroObject obj : d_selectedObjs)
			obj.setEnabled(d_oldEnabled[index++]);
		// Cleared, so each undo needs a fresh run first.
		d_oldEnabled = null;
		}
		d_mediator.resumeUpdates();
	}


	/**
	 * @see Task#getEst()
	 */
	public int getEst()
	{
		return 0;
	}


	/**
	 * @see Runnable#run()
	 */
	public void run() 
	{
		d_mediator.pauseUpdates();
		{
		d_oldEnabled = new boolean[d_selectedObjs.size()];
		int index = 0;
		for (IPyroObject obj : d_selectedObjs) {
			d_oldEnabled[index++] = obj.isEnabled();
			obj.setEnabled(d_newEnabled);
		}
		}
		d_mediator.resumeUpdates();
		}
	}
