package eltabex.gui.output;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ClearTask;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;

/**
 * Helpers of the output dialogs.
 */
public class guiOutputUtil {

	private guiOutputUtil() {
	}

	/**
	 * A task that replaces all objects of the list with the new ones, run and undone as one step.
	 */
	public static <T extends IPyroObject> Task taskReplaceObjs(Composite<T> list, Collection<? extends T> newObjs) {
		// The task belongs to the list's domain so it runs and undoes with the model.
		CompositeTask<PyroMod> task = new CompositeTask<>(list.getDomain());
		// Clearing comes first, so the list ends up holding only the new objects.
		task.addTask(new ClearTask<T>(list));
		// With no new objects the task only clears the list.
		if (!newObjs.isEmpty())
			task.addTask(new AddTask<T>(list, newObjs));
		return task;
	}
}
