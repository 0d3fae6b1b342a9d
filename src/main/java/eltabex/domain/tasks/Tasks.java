package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Provides static methods for creating tasks for manipulating IPyroObjects.
 */
public class Tasks {
    /**
     * Creates a new task that removes the specified objects from their respective containers and adds the specified replacements.
     * The replacements will be added at the same indexes as the replaced objects unless preserveIndex is false.
     */
    public static Task replace(List<? extends IPyroObject> objects,
            List<? extends IPyroObject> replacements, boolean preserveIndex) {

        // An empty input gives the shared no-op task, even if the replacement list is not empty.
        if (objects.isEmpty())
            return EmptyTask.INSTANCE;

        // The lists are paired by position: objects[m] is replaced by replacements[m].
        assert objects.size() == replacements.size();

        if (!preserveIndex) {
            // The domain is taken from the first object, so all objects are expected to share it.
            CompositeTask task = new CompositeTask(objects.get(0).getDomain());
            // Everything is deleted before any replacement is added, so each replacement is
            // appended to the end of its parent.
            task.addTask(delete(objects));

            for (int m = 0; m < objects.size(); ++m) {
                // The parent is read when the task is built, before the delete runs.
                IPyroObject parent = objects.get(m).getParent();
                task.addTask(new AddTask<>(parent, replacements.get(m)));
            }

            return task;
        }
        return new ReplacePreserveTask(objects, replacements);
    }

    /**
     * Creates a new task that removes the specified object from its container and adds the specified replacement.
     * The replacement will be added at the same index as the replaced object unless preserveIndex is false.
     *
     * @return the new task
     */
    public static Task replace(IPyroObject object, IPyroObject replacement, boolean preserveIndex) {
        return replace(Arrays.asList(object), Arrays.asList(replacement), preserveIndex);
    }

    /**
     * Returns a Task that will delete all given objects from their respective parents. Does not modify the input array.
     */
    public static Task delete(IPyroObject... objs) {
        return delete(Arrays.asList(objs));
    }

    /**
     * Returns a Task that will delete all given objects from their respective parents. Does not modify the input Collection.
     * Whether an object's index is preserved in its parent is decided by the parent's tree view entry point.
     */
    public static Task delete(Collection<? extends IPyroObject> objs) {
        assert !objs.contains(null) : "Attempting to delete null object. See case 28897.";
        // With assertions off, null entries are dropped here instead of causing a failure.
        objs = theUtil.filter(objs, obj -> obj != null);

        // The objects are split by whether their parent's entry point keeps indexes on delete, and
        // each group gets its own kind of delete task.
        Collection<? extends IPyroObject> preserveObjs = theUtil.filter(objs, new PreserveIxFilter(true));
        Collection<? extends IPyroObject> noPreserveObjs = theUtil.filter(objs, new PreserveIxFilter(false));

        boolean preserve = !preserveObjs.isEmpty();
        boolean noPreserve = !noPreserveObjs.isEmpty();

        if (preserve && noPreserve) {
            // Mixed groups share one composite, so a single undo restores both.
            CompositeTask task = new CompositeTask(objs.iterator().next().getDomain());
            task.addTask(new DeletePreserveTask(preserveObjs));
            task.addTask(new DeleteTask(noPreserveObjs));

            return task;
        }

        if (preserve)
            return new DeletePreserveTask(objs);
        if (noPreserve)
            return new DeleteTask(objs);

        // Reached only when every entry was null or the collection was empty.
        return EmptyTask.INSTANCE;
    }

    private static class PreserveIxFilter<T extends IPyroObject> implements Predicate<T> {
        private final boolean d_preserve;

        public PreserveIxFilter(boolean preserve) {
            d_preserve = preserve;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean test(T o) {
            IPyroObject parent = o.getParent();
            assert parent != null;
            // Each parent's entry point decides the group, so sibling objects can end up in
            // different groups.
            return d_preserve == TVEntryPoints.ep(parent).preserveIndexOnDelete(o
                    .getDomain(), parent, o);
        }
    }
}
