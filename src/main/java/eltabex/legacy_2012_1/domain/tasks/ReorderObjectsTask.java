package eltabex.legacy_2012_1.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Moves objects to a given position
 * within a target composite
 */
public class ReorderObjectsTask  extends DeletePreserveTask
{
	private final Composite<? extends IPyroObject> d_target;
	private final int d_insertPt;
	
	
	/**
	 * Init to move given objects to
	 * given position in target
	 */
	public ReorderObjectsTask(Composite<? extends IPyroObject> target, 
		int insertPt, IPyroObject ... objs)
	{
		this(target, insertPt, Arrays.asList(objs));
	}
		
	
	/**
	 * Init to move given objects to
	 * given position in target
	 */
	public ReorderObjectsTask(Composite<? extends IPyroObject> target, 
		int insertPt, Collection<? extends IPyroObject> objs)
	{
		super(objs);
		d_target = target;
		d_insertPt = insertPt;
	}


	/**
	 * @see Undoable#undo()
	 */
	public void undo()
	{
		// Undo takes the reverse path but sends the same change events as run.
		run(false);
	}


	/**
	 * @see Runnable#run()
	 */
	public void run()
	{
		run(true);
	}
	
	
	/**
	 * Run or undo the task
	 */
	public void run(boolean ascend)
	{
		// The first pause/resume pair wraps the structural change; the second pair batches the
		// change events sent afterwards.
		d_target.getDomain().pauseUpdates(false);
		if (ascend)
			doAction();
		else
			undoAction();
		d_target.getDomain().resumeUpdates();
		d_target.getDomain().pauseUpdates();
		d_target.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
		// Every old parent and moved object is notified, even when the old parent is the target
		// itself.
		for (MoveRecord mr : getRecords()) {
			mr.oldParent.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
			mr.moveObj.changedEvt(PyroMod.EVT_PARENT_CHANGED);
		}
		d_target.getDomain().resumeUpdates();
	}

	
	/**
	 * Do the primary undoable action of the task
	 */
	public void doAction()
	{
		// find the last remaining object before the insertion index
		Set<IPyroObject> toInsert = new LinkedIdentityHashSet<IPyroObject>();
		for (MoveRecord pair : getRecords())
			toInsert.add(pair.moveObj);
		IPyroObject insertAfter = null;
		Iterator<IPyroObject> objit = d_target.getMembers().iterator();
		// Only the first d_insertPt members are scanned, skipping those being moved, so the anchor
		// is the last member that stays in place ahead of the insertion point.
		for (int ix = 0; objit.hasNext() && ix < d_insertPt; ix++) {
			IPyroObject obj = objit.next();
			if (!toInsert.contains(obj))
				insertAfter = obj;
		}
		
		// delete
		super.run();
		
		// add back in at desired place
		int insertIx = 0;
		// With no anchor the objects go to the front; otherwise to one past the anchor's index
		// after the deletion.
		if (insertAfter != null) {
			insertIx = 1;
			for (Object obj : d_target.getMembers()) {
				if (obj == insertAfter)
					break;
				insertIx++;
			}
		}
		new InsertTask<>(d_target, insertIx, toInsert).run();
	}
	
	
	/**
	 * Undo the last action of the task
	 */
	public void undoAction()
	{
		// do in reverse, as order in the (target) parent
		// is preserved and should remain that way through
		// insert/delete
		List<MoveRecord> recs = getRecords();
		// Objects are removed in reverse record order before the base class restores them to their
		// original parents.
		for (int m = recs.size() - 1; m >= 0; m--)
		{
			// get record, remove obj from target
			MoveRecord rec = recs.get(m);
			d_target.remove(rec.moveObj);
		}
		
		// restore any directly deleted objects
		super.undo();
	}
}
