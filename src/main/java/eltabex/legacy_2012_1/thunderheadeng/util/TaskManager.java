/*
 * Runs Task objects and keeps two stacks of described tasks for undo and redo, notifying observers
 * after every exec or undo. A new exec clears the redo stack, and undo moves the top task onto it.
 * redo replays through the same exec path with the redo stack kept intact, so undo and redo can
 * alternate. The task's time estimate decides whether a wait cursor is shown around run() or
 * undo().
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Observable;
import java.util.Stack;

import eltabex.Intl;

import thunderheadeng.gui.Application;

/** Manages tasks for doing/undoing/redoing, and shows a wait cursor
  * as necessary for a given task.
  */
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
	
	/**
	 * Fills the localised pattern with the top task's description; an empty stack or a null
	 * description gives the bare localised word.
	 */
	public String describeUndo() { return !d_undo.isEmpty() && d_undo.peek().desc != null ? String.format(Intl.intl("Undo %s"), d_undo.peek().desc) : Intl.intl("Undo"); } 
	public String describeRedo() { return !d_redo.isEmpty() && d_redo.peek().desc != null ? String.format(Intl.intl("Redo %s"), d_redo.peek().desc) : Intl.intl("Redo"); } 
	
	public void clearHistory() {d_undo.clear(); d_redo.clear();} 
	public void clearRedoHistory() {d_redo.clear();} 
	public void clearUndoHistory() {d_undo.clear();} 
	
	////////////////////////////////////////////////////////////
	
	public void exec(Task tsk, String desc) {exec(new DescribedTask(tsk, desc), false);} 
	private void exec(DescribedTask tsk, boolean isRedo)
	{
		// Only a new action discards the redo history; a replay from redo() must keep what is left
		// of it.
		if (!isRedo) d_redo.clear();
		
		// A task that cannot be undone wipes the undo history, so no earlier task can be undone
		// past it.
		if (tsk.task.canUndo()) d_undo.push(tsk);
		else d_undo.clear();
	
		// The task is already on the stack here. Any estimate other than the three constants runs
		// nothing, and the assert only fires when assertions are enabled.
		switch(tsk.task.getEst())
		{
			case Task.SHORT : runShort(tsk.task); break;
			case Task.MEDIUM: runMed(tsk.task); break;
			case Task.LONG  : runLong(tsk.task); break;
		
			default: assert false; break;
		} //end of switch()

		// Observers are told after every run, so undo/redo menu labels and states can refresh.
		setChanged();
		notifyObservers();
	} //end of exec()
	private void runShort(Task tsk) {tsk.run();} 
	/**
	 * Only MEDIUM tasks get the wait cursor; SHORT and LONG tasks run bare.
	 */
	private void runMed(Task tsk) 
	{
		Application.getApp().beginWaitCursor();
		tsk.run();
		Application.getApp().endWaitCursor();
	} //end of runMed()
	private void runLong(Task tsk) {tsk.run();}
	
	////////////////////////////////////////////////////////////
	
	private void undoShort(Task tsk) {tsk.undo();} 
	private void undoMed(Task tsk) 
	{
		Application.getApp().beginWaitCursor();
		tsk.undo();
		Application.getApp().endWaitCursor();
	} //end of undoMed()
	private void undoLong(Task tsk) {tsk.undo();}
	////////////////////////////////////////////////////////////
	
	public boolean canUndo() { return !d_undo.empty(); } 
	/**
	 * Precondition is canUndo(). The task goes onto the redo stack before its undo runs.
	 */
	public void undo()
	{
		assert canUndo();
		
		DescribedTask tsk = d_undo.pop();
		assert tsk.task.canUndo();
				
		d_redo.push(tsk);
	
		switch(tsk.task.getEst())
		{
			case Task.SHORT : undoShort(tsk.task); break;
			case Task.MEDIUM: undoMed(tsk.task); break;
			case Task.LONG  : undoLong(tsk.task); break;
		
			default: assert false; break;
		} //end of switch()

		setChanged();
		notifyObservers();
	} //end of undo()
	
	////////////////////////////////////////////////////////////
	
	public boolean canRedo() { return !d_redo.empty(); } 
	public void redo()
	{
		assert canRedo();

		// Passes true so the redo stack is kept, and exec puts the task back on the undo stack if
		// it can still be undone.
		exec(d_redo.pop(), true);
	} //end of redo()
	
	////////////////////////////////////////////////////////////
	
} //end of class TaskManager
