package eltabex.legacy_2006_2.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * This is an abstract base class for implementation of a task
 * that removes an object from an underlying collection at a particular
 * index.
 *
 */
public abstract class ARemoveAtIndexTask<K,V extends IPyroObject>
    implements Task {

    final IPyroManager<K,V> d_manager;
    private final List<Integer> d_indexes;
    private final Map<Integer,V> d_removedObjects;

    /**
     * A subclass should implement this method to remove the chosen
     * <code>IPyroObject</code> from the underlying collection.
     * <p>
     * The object should be part of the collection before it is
     * removed.
     *
     * @return object removed, or null if the operation failed or was vetoed.
     */
    public abstract V remove(int index);

    /**
     * A subclass should implement this method to add the chosen
     * <code>IPyroObject</code> to the underlying collection.
     * <p>
     * Undo is based on this method.  This method will only be called
     * when the object is not part of the collection.
     *
     * @param obj the object to add.
     * @param index index to add the object at.
     */
    public abstract void add(V obj, int index);

    /**
     * Creates a task object to manage removal of an object from
     * the specified manager.
     * 
     * @param manager the manager to delete from
     * @param indexes indexes of objects to remove
     */
    public ARemoveAtIndexTask(
    		IPyroManager<K,V> manager,
    		Collection<Integer> indexes) {
    	for (int index: indexes) {
    		// An index equal to size() passes this check even though it names no element.
    		assert index <= manager.size() && index >= 0;
    	}
        d_manager = manager;
        // Sorting ascending lets run walk backwards and undo restore in order.
        Integer[] sortedIndexes = indexes.toArray(new Integer[indexes.size()]);
        Arrays.sort(sortedIndexes);
        d_indexes = new VectorFromArray<Integer>(sortedIndexes);
        // A TreeMap keeps removed objects keyed by index in ascending order, which undo relies on.
        d_removedObjects = new TreeMap<Integer, V>();
    }

    /**
     * @return true.
     */
    public boolean canUndo() {
        return true;
    }

    /**
     * @return 0 (how long it will take).
     */
    public int getEst() {
        return Task.SHORT;
    }

    /**
     * Get the IPyroObjects removed.
     * 
     * @return
     */
    protected Collection<V> getObjects() {
        // Values come back in ascending index order.
        return d_removedObjects.values();
    }

    public void undo() {
        ADomainObject.pauseUpdates(d_manager);

        // re-add in ascending index order at the index each object was removed from
        for (Map.Entry<Integer,V> entry: d_removedObjects.entrySet()) {
            add(entry.getValue(), entry.getKey().intValue());
        }
        d_removedObjects.clear();
        ADomainObject.resumeUpdates(d_manager);
    }

    public void run() {
        ADomainObject.pauseUpdates(d_manager);
        // remove from the highest index down so lower indexes stay valid
        ListIterator<Integer> revIt = d_indexes.listIterator(d_indexes.size());
        while(revIt.hasPrevious()) {
            int index = revIt.previous().intValue();
            V removed = remove(index);
            // A null return means failed or vetoed, and that index is not restored on undo.
            if (removed != null) {
            	d_removedObjects.put(index, removed);
            }
        }
        ADomainObject.resumeUpdates(d_manager);
    }
}
