package eltabex;

import thunderheadeng.util.Task;

/**
 * Replaces the model's data with a new model holding only the defaults ("New"). It cannot be
 * undone: the task manager drops the undo history, whose tasks refer to the discarded objects.
 */
public class ResetModelTask implements Task, PyroTaskManager.BypassWriteProtection {

	private final PyroMod d_pyMod;

	public ResetModelTask(PyroMod pyMod) {
		d_pyMod = pyMod;
	}

	@Override
	public void run() {
		d_pyMod.resetModel(true);
	}

	@Override
	public boolean canUndo() {
		// Not undoable: the old model's objects are discarded.
		return false;
	}

	@Override
	public void undo() {
		// Must never be called. With assertions enabled this fails because canUndo is false.
		assert canUndo();
	}

	@Override
	public int getEst() {
		return Task.SHORT;
	}
}
