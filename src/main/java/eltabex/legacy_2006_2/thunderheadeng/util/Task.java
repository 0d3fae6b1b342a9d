package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Runnable that can report undo support and an estimated time to finish.
 */
public interface Task extends Runnable {
  /** Short Task id */
  public static final int SHORT = 0;
  /** Medium Task id */
  public static final int MEDIUM = 1;
  /** Long Task id */
  public static final int LONG = 2;

  /**
   * Undoes the task.
   */
  public void undo();

  /**
   * Get this task's ability to do an Undo.
   * @return can be undone
   */
  public boolean canUndo();

  /**
   * Get the Estimated Time of Completion of this task.
   * @return ETC
   */
  public int getEst();
}
