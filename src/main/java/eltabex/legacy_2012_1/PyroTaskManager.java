package eltabex.legacy_2012_1;

import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.TaskManager;

/**
 * Task manager for editing the objects of a domain model. Task execution, undo and redo hold the
 * model's lock object and run with the model's updates paused, so each edit reaches observers as
 * one notification and no two edits change the model at the same time.
 */
public class PyroTaskManager extends TaskManager {

	private final PyroMod d_pyMod;

	public PyroTaskManager(PyroMod pyMod) {
		d_pyMod = pyMod;
	}

	@Override
	public void exec(Task tsk, String desc) {
		// The lock is taken before pausing, so the pause and resume of one edit never interleave
		// with another thread's edit.
		synchronized (d_pyMod.getLockObj()) {
			d_pyMod.pauseUpdates();
			super.exec(tsk, desc);
			d_pyMod.resumeUpdates();
		}
	}

	@Override
	public void undo() {
		synchronized (d_pyMod.getLockObj()) {
			d_pyMod.pauseUpdates();
			super.undo();
			d_pyMod.resumeUpdates();
		}
	}

	@Override
	public void redo() {
		synchronized (d_pyMod.getLockObj()) {
			d_pyMod.pauseUpdates();
			super.redo();
			d_pyMod.resumeUpdates();
		}
	}
}
