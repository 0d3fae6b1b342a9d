package eltabex.legacy_2006_2.domain;

import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * A task that gives an object a name not yet used in its manager. The renaming task is built when
 * the task first runs, so the name chosen is unique at that moment.
 *
 * @param <V> the type of the object renamed
 */
public abstract class AMakeUniqueNameTask<V> extends CompositeTask<PyroMod> {

	/**
	 * Only the object is held; the new name comes from the subclass when the task runs.
	 */
	private final V d_obj;

	/**
	 * @return a task that renames obj to a unique name
	 */
	protected abstract Task taskMakeUnique(V obj);

	public AMakeUniqueNameTask(Set<PyroMod> domains, V obj) {
		super(domains);
		d_obj = obj;
	}

	/**
	 * Called when the composite begins running, not when it is built.
	 */
	protected void queueBeginRuntimeTasks() {
		addTask(taskMakeUnique(d_obj));
	}
}
