/*
 * Undoable swap of one value for another: run passes the replacement to the subclass's set, and
 * undo passes back the old value.
 */
package eltabex.legacy_2012_1.domain.tasks;

import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public abstract class AReplaceRefTask<T>
	extends
		AUndoableTask
{
	private final T d_old, d_repl;
	
	
	protected abstract void set(T val);
	
	
	@SuppressWarnings("unchecked")
	public AReplaceRefTask(Object old, Object repl)
	{
		d_old = (T)old;
		d_repl = (T)repl;
	}
	
	public void undo()
	{
		set(d_old);
	}
	
	public void run()
	{
		set(d_repl);
	}
}
