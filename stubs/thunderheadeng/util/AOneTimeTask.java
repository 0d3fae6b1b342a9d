// Stand-in for the maker's thunderheadeng library (not available): base class for a short task that cannot be undone.
package thunderheadeng.util;

/**
 * A task class that can be subclassed to define a task that cannot be undone.
 */
public abstract class AOneTimeTask
	implements Task
{

	@Override
	public boolean canUndo() { return false; }

	@Override
	public int getEst() { return 0; }

	/**
	 * Not reached, since canUndo() is false. The assert flags a caller that ignores that.
	 */
	@Override
	public void undo() { assert false; }
}
