package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Provides an abstract base for tasks which build a collection and
 * then remove all from the manager.
 * <p>
 * The undo operation re-addes objects to the Manager.
 */
public abstract class APyroManClearTask<K,V extends IPyroObject>
        implements Task {

    private final Collection<V> d_allCleared;
    private final IPyroManager<K,V> d_manager;

    /**
     * Re-add the objects.
     */
    abstract protected void addAll(Collection<V> objs);

    /**
     * Need to remove the objects.
     */
    abstract protected void removeAll(Collection<V> objs);

    /**
     * Allocate the task.
     *
     */
    public APyroManClearTask(
            IPyroManager<K,V> manager) {
        // Empty until run(), which snapshots the manager's contents.
        d_allCleared = new ArrayList<V>();
        d_manager = manager;
    }

    /**
     * @return true because we fully suppor the add operation
     */
    public boolean canUndo() { return true; }

    /**
     * Cleanup tasks are fast.
     *
     * @return 0
     */
    public int getEst() { return Task.SHORT; }

    /**
     * Restores all objects to the Manager.
     *
     */
    public void undo() {
        // Objects are re-added as one batch in the order captured by run().
        addAll(d_allCleared);
        d_allCleared.clear();
    }

    /**
     * Removes all objects from the manager.
     */
    public void run() {

        // The contents are copied before removal so removeAll does not iterate over the collection
        // it changes.
        d_allCleared.addAll(d_manager.toCollection());

        removeAll(d_allCleared);

    }

}
