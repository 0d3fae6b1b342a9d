package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Abstract class for <tt>Task</tt> implementations, holding the estimate and the undo flag.
 */
public abstract class ATask
	implements Task
{
	private final boolean d_undoable;
	private final int d_estimate;

	/**
	 * Both values are fixed at construction; canUndo and getEst only read them.
	 */
	public ATask(int estimate, boolean undoable) {
		d_estimate = estimate;
		d_undoable = undoable;
	}

	public boolean canUndo() { return d_undoable; }

	public int getEst() { return d_estimate; }

}
