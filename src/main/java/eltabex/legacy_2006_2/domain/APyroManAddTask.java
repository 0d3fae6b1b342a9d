package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This class implements an abstract base class for tasks that add
 * collections of <code>PyroObject</code> instances to an
 * <code>IPyroManager</code> or
 * subclass.
 * <p>
 * Undoing this task involves removing the objects from the Manager.
 *
 */
abstract public class APyroManAddTask<K, V extends IPyroObject>
        extends APyroManOpTask<K,V> {

    /**
     * Records only objects add() accepted, so undo never removes something that was already
     * present.
     */
    private final Collection<V> d_actuallyAdded;

    /**
     * Add a single object.
     *
     * @param obj
     * @return true if object was added
     */
    abstract protected boolean add(V obj);

    /**
     * Removes a specific object.
     *
     * @param obj object to remove.
     * @return true if object was removed.
     *
     */
    abstract protected boolean remove(V obj);

    /**
     * Allocate a new task for an object manager.
     *
     */
    public APyroManAddTask(
            IPyroManager<K,V> manager,
            Collection<? extends V> objs) {
        super(manager, objs);
        // allocate collection for the objects
        d_actuallyAdded = new ArrayList<V>(objs.size());
    }

    public boolean canUndo() { return true; }

    public int getEst() { return Task.SHORT; }

    public void undo() {
        // Updates stay paused while removing so listeners see one change instead of one per
        // object.
        ADomainObject.pauseUpdates(getManager());
        for (V obj: d_actuallyAdded) {
            remove(obj);
        }
        // Cleared so a later run starts with empty bookkeeping.
        d_actuallyAdded.clear();
        ADomainObject.resumeUpdates(getManager());
    }

    public void run() {
        ADomainObject.pauseUpdates(getManager());

        for (V obj: getObjects()) {
            // A false return, such as a duplicate, leaves the object out of undo.
            if (add(obj)) {
                d_actuallyAdded.add(obj);
            }
        }
        ADomainObject.resumeUpdates(getManager());
    }
}
