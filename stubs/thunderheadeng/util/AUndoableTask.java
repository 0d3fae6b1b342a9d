// Stand-in for the maker's thunderheadeng library (not available): base class for a short task that can always be undone.
package thunderheadeng.util;

/**
 * A task class that can be subclassed to define an undoable task.
 *
 * This task is undoable by definition, so it does not need to implement <tt>canUndo()</tt>.
 * The default estimated time for this task is zero.
 */
public abstract class AUndoableTask
	implements Task
{

	/**
	 * Fixed to true, so subclasses must provide undo() themselves.
	 */
	@Override
	public boolean canUndo() { return true; }

	@Override
	public int getEst() { return 0; }
}
