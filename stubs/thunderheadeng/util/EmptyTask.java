// Stand-in for the maker's thunderheadeng library (not available): the shared Task that does nothing.
package thunderheadeng.util;

/** A Task that does nothing. */
public final class EmptyTask implements Task {
	public static final EmptyTask INSTANCE = new EmptyTask();

	private EmptyTask() {
	}

	@Override
	public boolean canUndo() {
		// Undo does nothing, so reporting that it can be undone is harmless.
		return true;
	}

	@Override
	public int getEst() {
		return 0;
	}

	@Override
	public void undo() {
	}

	@Override
	public void run() {
	}
}
