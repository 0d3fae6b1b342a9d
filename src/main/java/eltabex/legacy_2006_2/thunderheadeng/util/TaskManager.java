package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Observable;
import java.util.Stack;

import thunderheadeng.gui.Application;

/**
 * TaskManager manages GUI tasks that can be undone and redone.
 * TaskManager only keeps track of Tasks that have been executed by TaskManager.exec
 */

public class TaskManager extends Observable
{
  // undo and redo stacks
  private final Stack<Task> d_undo = new Stack<Task>();
  private final Stack<Task> d_redo = new Stack<Task>();

  public TaskManager()
  {
  }

  // clearHistory removes all undo/redo history,
  // but leaves current document intact.
  public void clearHistory()
  {
    d_undo.clear();
    d_redo.clear();
  }

  // clearRedoHistory clears out the redo stack
  public void clearRedoHistory()
  {
    d_redo.clear();
  }

  // clearUndoHistory clears out the undo history stack.
  public void clearUndoHistory()
  {
    d_undo.clear();
  }

  // exec executes a Task and manages its undo/redo history
  public void exec(Task tsk)
  {
    exec(tsk, false);
  }

  // exec executes a Task and manages its undo/redo history
  private void exec(Task tsk, boolean isRedo)
  {
    // effectively, the redo stack is only valid
    // until a new command is executed
    if (!isRedo)
      d_redo.clear();

    // A task that cannot be undone makes all earlier undo entries unreachable, so the whole undo
    // stack is dropped rather than only skipping this task.
    if (tsk.canUndo())
      d_undo.push(tsk);
    else
      d_undo.clear();

    // task duration estimate: 0 short, 1 medium, 2 long
    switch (tsk.getEst())
    {
    // An estimate outside 0..2 runs nothing; with assertions disabled the history has still been
    // updated above.
    case Task.SHORT:
      runShort(tsk);
      break;
    case Task.MEDIUM:
      runMed(tsk);
      break;
    case Task.LONG:
      runLong(tsk);
      break;
    default:
      assert(false);
    }

    // Observers are notified after every exec, including a redo, so undo/redo buttons can refresh
    // from canUndo and canRedo.
    setChanged();
    notifyObservers();
  }

  private void runShort(Task tsk)
  {
    tsk.run();
  }

  private void runMed(Task tsk)
  {
    // If run throws, endWaitCursor is never reached and the wait cursor stays on.
    Application.getApp().beginWaitCursor();
    tsk.run();
    Application.getApp().endWaitCursor();
  }

  private void runLong(Task tsk)
  {
    tsk.run();
  }

  private void undoShort(Task tsk)
  {
    tsk.undo();
  }

  private void undoMed(Task tsk)
  {
    Application.getApp().beginWaitCursor();
    tsk.undo();
    Application.getApp().endWaitCursor();
  }

  private void undoLong(Task tsk)
  {
    tsk.undo();
  }

  // canUndo returns true iff undo() can be performed
  public boolean canUndo()
  {
    return !d_undo.empty();
  }

  // undo undoes the last performed operation
  public void undo()
  {
    // make sure there's a command to undo
    assert(canUndo());
    Task tsk = d_undo.pop();
    assert(tsk.canUndo());
    // The task moves to the redo stack before undo runs, so it is kept for redo even if its undo
    // throws.
    d_redo.push(tsk);

    // task duration estimate: 0 short, 1 medium, 2 long
    switch (tsk.getEst())
    {
    case Task.SHORT:
      undoShort(tsk);
      break;
    case Task.MEDIUM:
      undoMed(tsk);
      break;
    case Task.LONG:
      undoLong(tsk);
      break;
    default:
      assert(false);
    }

    setChanged();
    notifyObservers();
  }

  // canRedo returns true iff redo() can be performed
  public boolean canRedo()
  {
    return !d_redo.empty();
  }

  // redo redoes the last undone operation
  public void redo()
  {
    // make sure there's a command to redo
    assert(canRedo());
    Task tsk = d_redo.pop();
    // Redo goes through exec with isRedo set, which keeps the rest of the redo stack and pushes
    // the task back onto the undo stack.
    exec(tsk, true);
  }
}
