package eltabex.legacy_2006_2.domain;

import java.util.HashSet;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.FDSObjectReorderEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class ReorderObjectsTask implements Task {
	private final PyroMod d_mediator;
	private final FDSComposite d_target;
	private final FDSObject[] d_objs;
	private final int d_insertPt;
	
	public ReorderObjectsTask(PyroMod pyMod, FDSComposite target, FDSObject[] objs, int insertPt) {
		d_mediator = pyMod;
		d_target = target;
		d_objs = objs;
		d_insertPt = insertPt;
	}
	
	public boolean canUndo() {
		return false;
	}

	public void undo() {}

	public int getEst() {
		return Task.MEDIUM;
	}

	/**
	 * Moves the objects under d_target so they sit together, starting at d_insertPt as counted
	 * before the removal.
	 */
	public void run() {
		d_mediator.pauseUpdates();
		d_mediator.pauseUpdates(false);
		
		final Set<FDSComposite> changedParents = new HashSet<FDSComposite>();
		
		changedParents.add(d_target);
		
		FDSComposite oldParent;
		
		// Remove all the objects from their parents
		int curPt = d_insertPt;
		
		oldParent = null;
		for (int i=0; i<d_objs.length; i++) {
			oldParent = d_objs[i].getParent();
			// An object with no parent may be nested inside an earlier listed composite that has
			// already been detached; that composite is then used as the old parent.
			if (oldParent == null) { // Might be a child of someone in list
				for (int j=0; j<i && oldParent == null; j++) {
					// If parent isn't null, j<i, then j will never be i, ok
					// our only problem is if parent == null for all j<i we should still check i
					if (d_objs[j] instanceof FDSComposite && ((FDSComposite)d_objs[j]).isDecendent(d_objs[i])) {
						oldParent = (FDSComposite)d_objs[j];
					}
				}
			}
			
			// Adjust index for deletions from d_target
			if (oldParent == d_target && oldParent.indexOf(d_objs[i])<curPt) {
				curPt--;
			}
			
			changedParents.add(oldParent);
			oldParent.taskRemove(d_objs[i], null).run();
		}
		
		// Inserted in array order at consecutive positions.
		for (int i=0; i<d_objs.length; i++) {
			d_target.taskAdd(d_objs[i], curPt).run();
			curPt++;
		}
		
		Set<FDSObject> objs = new HashSet<FDSObject>(new VectorFromArray<FDSObject>(d_objs));
		Set<FDSObject> changed = new HashSet<FDSObject>();
		changed.addAll(objs);
		changed.addAll(changedParents);
		
		d_mediator.resumeUpdates(new FDSObjectReorderEvent(changedParents, d_target, objs, changed));
		d_mediator.resumeUpdates();
	}
}
