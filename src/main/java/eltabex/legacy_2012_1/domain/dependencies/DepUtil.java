package eltabex.legacy_2012_1.domain.dependencies;

import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * Helpers for working with a {@link DepSnapshot}.
 */
public class DepUtil {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private DepUtil() {
	}

	/**
	 * Returns a task that makes source refer to replacement instead of old (or drop the reference
	 * when replacement is null). A source that is not itself a model object, such as a ramp or a
	 * signal pin, cannot report the change, so the model objects that hold it (found through ds)
	 * are notified instead whenever the task is run or undone.
	 */
	public static Task getReplacementTask(DepSnapshot ds, IDirectDependent source, IPyroObject old, IPyroObject replacement) {
		Task task = source.taskReplaceDep(old, replacement);
		// A model object reports its own change, so its task is returned unwrapped.
		if (source instanceof IPyroObject)
			return task;
		// The ancestors are looked up once, when the task is made, not each time it runs.
		return new NotifyingTask(task, ds.getAncestors(IPyroObject.class, source));
	}

	/** Runs a task, then tells the given objects that they changed. */
	private static class NotifyingTask implements Task {
		private final Task d_task;
		private final Set<IPyroObject> d_changed;

		NotifyingTask(Task task, Set<IPyroObject> changed) {
			d_task = task;
			d_changed = changed;
		}

		@Override
		public void run() {
			d_task.run();
			// Holders are told after the change on both run and undo, so they see the current
			// state either way.
			notifyChanged();
		}

		@Override
		public void undo() {
			d_task.undo();
			notifyChanged();
		}

		private void notifyChanged() {
			for (IPyroObject obj : d_changed)
				obj.changedEvt();
		}

		@Override
		public boolean canUndo() {
			// Undo support and cost estimate are those of the wrapped task.
			return d_task.canUndo();
		}

		@Override
		public int getEst() {
			return d_task.getEst();
		}
	}
}
