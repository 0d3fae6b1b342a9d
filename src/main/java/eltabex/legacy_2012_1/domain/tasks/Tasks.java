/*
 * Static factories for replace and delete tasks. Delete groups objects by whether the tree-view
 * entry point for their parent preserves the index on delete. When both groups are present it
 * wraps a DeletePreserveTask and a DeleteTask in one CompositeTask. Replace either hands off to
 * ReplacePreserveTask or deletes the objects and then adds the replacements.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;
import eltabex.legacy_2012_1.util.Util;

public class Tasks {

	public static Task replace(List<? extends IPyroObject> objects, List<? extends IPyroObject> replacements, boolean preserveIndexes) {
		if (objects.isEmpty()) {return EmptyTask.INSTANCE;}
		// Objects and replacements are paired by position, so both lists must have the same
		// length.
		assert objects.size() == replacements.size();
		
		if (!preserveIndexes) {
			CompositeTask task = new CompositeTask(objects.get(0).getDomain());
			task.addTask(delete(objects));
			for (int m = 0; m < objects.size(); m++) {
				// The parent is read while the task is built, before the delete step runs, so each
				// replacement is added to the parent its original had.
				Composite parent = (Composite) objects.get(m).getParent();
				task.addTask(new AddTask(parent, replacements.get(m)));
			}
			return task;
		}else {
			return new ReplacePreserveTask(objects, replacements);
		}
	}

	public static Task replace(IPyroObject object, IPyroObject replacement, boolean preserveIndex) {
		return replace(Arrays.asList(object), Arrays.asList(replacement), preserveIndex);
	}
	
	private static class PreserveIxFilter<T extends IPyroObject> implements IObjectFilter<T>{
		private final boolean d_preserve;
		public PreserveIxFilter(boolean preserve) {d_preserve = preserve;}
		@Override
		public boolean shouldFilter(T o) {
			IPyroObject parent = o.getParent();
			assert parent != null;
			// Matches when the entry point's answer differs from d_preserve; which side
			// Util.filter keeps decides the two groups below.
			return d_preserve != TVEntryPoints.ep(parent).preserveIndexOnDelete(o.getDomain(), parent, o);
		}
	}

	public static Task delete(IPyroObject ... objs) {return delete(Arrays.asList(objs));}
	public static Task delete(Collection<? extends IPyroObject> objs) {
		Collection<? extends IPyroObject> preserveObjs = Util.filter(objs, IPyroObject.class, 
			new PreserveIxFilter(true));
		Collection<? extends IPyroObject> noPreserveObjs = Util.filter(objs, IPyroObject.class, 
			new PreserveIxFilter(false));
		boolean preserve = !preserveObjs.isEmpty(), noPreserve = !noPreserveObjs.isEmpty();
		
		if (preserve && noPreserve) {
			// Both groups are non-empty here, so objs has a first element, and the composite takes
			// its domain.
			CompositeTask task = new CompositeTask(objs.iterator().next().getDomain());
			task.addTask(new DeletePreserveTask(preserveObjs));
			task.addTask(new DeleteTask(noPreserveObjs));
			return task;
		}else if (preserve) {
			return new DeletePreserveTask(objs);
		}else if (noPreserve) {
			return new DeleteTask(objs);
		}else {
			// Returned when both groups are empty.
			return EmptyTask.INSTANCE;
		}
	}
}
