package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Empty Task to use as an indicator of the point you would have been in
 * some process, even if there was nothing to really watch where you were.
 */
public class EmptyTask implements Task {
  /**
   * Get this task's ability to do an Undo.
   * @return can be undone
   */
  public boolean canUndo() {
    // Nothing is ever done, so undo is always allowed.
    return true;
  }

  /**
   * Get the Estimated Time of Completion of this task.
   * @return ETC
   */
  public int getEst() {
    // Reports no remaining work.
    return Task.SHORT;
  }

  /**
   * Runs the task.
   */
  public void run() {}

  /**
   * Undoes the task, since the task can do an undo.
   */
  public void undo() {}
}
