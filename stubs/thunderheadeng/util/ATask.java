// Stand-in for the maker's thunderheadeng library (not available): base Task with a fixed time estimate and undo flag.
package thunderheadeng.util;

/**
 * Abstract class for <tt>Task</tt> implementations.
 */
public abstract class ATask
	implements Task
{
	private final boolean d_undoable;
	private final int d_estimate;

	/**
	 * Defaults are an estimate of 0 and not undoable.
	 */
	public ATask() {
		this(0, false);
	}

	public ATask(int estimate) {
		this(estimate, false);
	}

	public ATask(boolean undoable) {
		this(0, undoable);
	}

	public ATask(int estimate, boolean undoable) {
		d_estimate = estimate;
		d_undoable = undoable;
	}

	@Override
	public boolean canUndo() { return d_undoable; }

	@Override
	public int getEst() { return d_estimate; }

}
