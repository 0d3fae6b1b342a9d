/*
 * Runs its composite subtasks and then sets the selection of each domain to the stored objects,
 * all within one pause of updates.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class SelectTask extends CompositeTask<PyroMod> {
	private Collection<?> d_objs = null;
	
	public SelectTask(PyroMod mediator) {
		super(mediator);
	}
	
	public SelectTask(PyroMod mediator, Object obj) {
		this(mediator, new VectorFromArray(obj));
	}
	
	public SelectTask(PyroMod mediator, Collection<?> objs) {
		super(mediator);
		d_objs = new Vector<Object>(objs);
	}

	public void setObjectsToSelect(Collection<?> objs) {
		d_objs = objs;
	}
	
	public void run() {
		pauseUpdates();
		super.run();
		// A null collection, as left by the single-argument constructor, means only the subtasks
		// run and no selection is changed.
		if (d_objs != null) {
			for (PyroMod mod : getDomains())
				mod.setSelection(d_objs);
		}
		resumeUpdates();
	}
}
