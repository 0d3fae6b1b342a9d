/*
 * Swaps one element of a set for another as an undoable step and fires the owning object's change
 * event after both run and undo.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class SetReplacementTask<T> extends AUndoableTask{
	
	private final IPyroObject d_obj;
	private final Set<T> d_objs;
	private final Object d_old, d_repl;
	/**
	 * Records whether run actually inserted the replacement, so undo removes it only then; it is
	 * false when the replacement is null or was already in the set.
	 */
	private boolean d_added = false;
	
	public SetReplacementTask(IPyroObject obj, Set<T> objs, Object old, Object repl) {
		d_obj = obj;
		d_objs = objs;
		d_old = old;
		d_repl = repl;
	}
	
	@Override
	public void undo() {
		if (d_added) {d_objs.remove(d_repl);}
		d_objs.add((T) d_old);
		d_obj.changedEvt();
	}
	
	@Override
	public void run() {
		d_added = false;
		d_objs.remove(d_old);
		if (d_repl != null) {
			d_added = d_objs.add((T) d_repl);
		}
		d_obj.changedEvt();
	}
}
