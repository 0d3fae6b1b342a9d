/*
 * Reorders a composite's members with Util.sort, and undoes this by restoring the order captured
 * just before sorting. Updates on the target are paused while either reorder happens.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.util.Util;

public class SortByNameTask extends AUndoableTask{
	
	private final Composite<? extends IPyroObject> d_target;
	private List<IPyroObject> d_originalOrder;
	
	public SortByNameTask(Composite<? extends IPyroObject> target) {
		this.d_target = target; this.d_originalOrder = null;
	}
	
	@Override
	public void undo() {
		d_target.pauseUpdates();
		d_target.reorder(d_originalOrder);
		d_originalOrder = null;
		d_target.resumeUpdates();
	}
	
	@Override
	public void run() {
		d_target.pauseUpdates();
		// Copied before sorting, so the saved order is not changed by the reorder below.
		d_originalOrder = new ArrayList<>(d_target.getMembers());
		List<IPyroObject> newOrder = Util.sort(d_target.getMembers());
		d_target.reorder(newOrder);
		d_target.resumeUpdates();
	}
}
