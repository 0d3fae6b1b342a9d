package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;

/**
 * Undoable task to set the current object selection to a different
 * set of objects and undo this change
 */
public class SelectTask extends CompositeTask<PyroMod>
{
	private List<Object> d_oldSel = null;
	private Collection<?> d_objs = null;
	
	
	/**
	 * Select nothing
	 */
	public SelectTask(PyroMod mediator)
	{
		super(mediator);
	}
		
	
	/**
	 * Select one object
	 */
	public SelectTask(PyroMod mediator, Object obj)
	{
		this(mediator, Arrays.asList(obj));
	}
	
	
	/**
	 * Select given objects
	 */
	public SelectTask(PyroMod mediator, Collection<?> objs)
	{
		super(mediator);
		d_objs = new ArrayList<Object>(objs);
	}


	/**
	 * Set the objects to select, null will leave selection as is,
	 * and undo will restore previous selection, empty collection
	 * will remove any selected objects
	 */
	public void setObjectsToSelect(Collection<?> objs)
	{
		d_objs = objs;
	}
	
	
	/**
	 * @see CompositeTask#undo()
	 */
	public void undo()
	{
		pauseUpdates();
		{
		// restore previous selection, then undo subtasks
		if (d_objs != null) {
			for (PyroMod mod : getDomains()) {
				mod.getSelectionModel().setSelection(d_oldSel);
			}
			d_oldSel = null;
		}
		super.undo();
		}
		resumeUpdates();
	}


	/**
	 * @see CompositeTask#run()
	 */
	public void run()
	{
		pauseUpdates();
		{
		// save list of selected objs, select the ones of
		// interest
		super.run();
		// With several domains only the last domain's previous selection is kept for undo.
		if (d_objs != null) {
			for (PyroMod mod : getDomains()) {
				// Copied because the selection model's own list changes when the new selection is
				// set.
				d_oldSel = new ArrayList<Object>(mod.getSelectionModel().getSelection()); 
				mod.getSelectionModel().setSelection(d_objs);
			}
		}
		}
		resumeUpdates();
	}
}
