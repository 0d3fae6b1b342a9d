// Stand-in for the maker's thunderheadeng library (not available): runs tasks and keeps the undo/redo history, showing a wait cursor for medium tasks.
package thunderheadeng.util;

import java.util.Observable;
import java.util.Stack;

import thunderheadeng.gui.Application;

/** Manages tasks for doing/undoing/redoing, and shows a wait cursor
  * as necessary for a given task. Observers are notified after each change of the history.
  */
@SuppressWarnings("deprecation")
public class TaskManager extends Observable
{
	private static class DescribedTask
	{
		public final Task task;
		public final String desc;

		public DescribedTask(Task t, String desc) {task = t; this.desc = desc;}
	} //end of sub-class DescribedTask

	private final Stack<DescribedTask> d_undo;
	private final Stack<DescribedTask> d_redo;

	public TaskManager()
	{	d_undo = new Stack<>();
		d_redo = new Stack<>();
	} //end of ctor

	public String describeUndo() { return !d_undo.isEmpty() && d_undo.peek().desc != null ? String.format("Undo %s", d_undo.peek().desc) : "Undo"; }
	public String describeRedo() { return !d_redo.isEmpty() && d_redo.peek().desc != null ? String.format("Redo %s", d_redo.peek().desc) : "Redo"; }

	public void clearHistory() {d_undo.clear(); d_redo.clear(); setChanged(); notifyObservers();}

	////////////////////////////////////////////////////////////

	public void exec(Task tsk, String desc) {exec(new DescribedTask(tsk, desc), false);}
	private void exec(DescribedTask tsk, boolean isRedo)
	{
		// A fresh command invalidates the redo chain; redo() passes true so that the remaining
		// redo entries survive.
		if (!isRedo) d_redo.clear();

		// A task that cannot be undone wipes the whole undo history, since earlier tasks can no
		// longer be reversed past it.
		if (tsk.task.canUndo()) d_undo.push(tsk);
		else d_undo.clear();

		run(tsk.task);

		setChanged();
		notifyObservers();
	} //end of exec()

	/**
	 * Runs a task without recording it in the history (the undo and redo stacks are left as they
	 * are).
	 */
	public void run(Task tsk)
	{
		if (tsk.getEst() == Task.MEDIUM)
		{
			Application.getApp().beginWaitCursor();
			try { tsk.run(); }
			finally { Application.getApp().endWaitCursor(); }
		}
		else tsk.run();
	} //end of run()

	////////////////////////////////////////////////////////////

	public boolean canUndo() { return !d_undo.empty(); }
	public void undo()
	{
		assert canUndo();

		DescribedTask tsk = d_undo.pop();
		assert tsk.task.canUndo();

		// The task moves to the redo stack before undo() runs, so an exception from undo still
		// leaves it there.
		d_redo.push(tsk);

		if (tsk.task.getEst() == Task.MEDIUM)
		{
			Application.getApp().beginWaitCursor();
			try { tsk.task.undo(); }
			finally { Application.getApp().endWaitCursor(); }
		}
		else tsk.task.undo();

		setChanged();
		notifyObservers();
	} //end of undo()

	////////////////////////////////////////////////////////////

	public boolean canRedo() { return !d_redo.empty(); }
	public void redo()
	{
		assert canRedo();

		// Re-executing through exec pushes the task back onto the undo stack without clearing the
		// redo stack.
		exec(d_redo.pop(), true);
	} //end of redo()

} //end of class TaskManager
