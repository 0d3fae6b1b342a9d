package eltabex.legacy_2006_2;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.TaskManager;

/**
 * Task manager specific to editing objects associated with a domain model.
 * All task execution, undo and redo is synchronized on the domain model's
 * lock object.
 *
 * @see PyroMod
 * @see TaskManager
 * @see Task
 */
public class PyroTaskManager extends TaskManager {
	/** Domain Model instance associated with this edit manager */
	private final PyroMod d_pyMod;
	
	/** Instantiate a domain specific edit manager */
	public PyroTaskManager( PyroMod pyMod ) {
		super();
		this.d_pyMod = pyMod;
	}

	/**
	 * Override task manger exec method, so that we can sync on the domain model
	 * instance. This guarantees that only one task can modify the
	 * domain at a time.
	 */ 
	public void exec( Task ed ) {
		// The domain model's lock object is held for the whole task, so two edits never change the
		// domain at the same time; any code that reads the domain under the same lock sees only
		// whole edits.
		synchronized( this.d_pyMod.getLockObj() ) {
			super.exec( ed );
		}
	}
	
	/**
	 * Override task manger redo method, so that we can sync on the domain model
	 * instance. This guarantees that only one task can modify the
	 * domain at a time.
	 */
	public void redo() {
		// Redo takes the same lock as exec, so a redone task cannot interleave with a new one.
		synchronized( this.d_pyMod.getLockObj() ) {
			super.redo();
		}
	}
	
		/**
	 * Override task manger undo method, so that we can sync on the domain model
	 * instance. This guarantees that only one task can modify the
	 * domain at a time.
	 */ 
	public void undo() {
		// Undo takes the same lock as exec and redo for the same reason.
		synchronized( this.d_pyMod.getLockObj() ) {
			super.undo();
		}
	}

}
