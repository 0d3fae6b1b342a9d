package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This class implements an abstract base class for tasks that add
 * collections of <code>PyroObject</code> instances to an
 * <code>IPyroManager</code> or
 * subclass at a specific index.
 * <p>
 * Undoing this task generally involves just removing the objects.
 *
 */
abstract public class APyroManAddAtIndexTask<K,V extends IPyroObject>
	extends APyroManOpTask<K,V> {

	private final Collection<V> d_actuallyAdded;
	private final int d_index;

	/**
	 * We need to remove all from collection.
	 *
	 */
	abstract protected void removeAll(Collection<? extends V> objs);

	/**
	 * Add a single object at a given index.
	 *
	 * @param obj
	 * @param index index to add object at
	 * @return true if object was added
	 */
	abstract protected boolean add(V obj, int index);

	/**
	 * Allocate a new task for an object manager.
	 *
	 */
	public APyroManAddAtIndexTask(
			IPyroManager<K,V> manager,
			Collection<? extends V> objs,
			int index) {
		super(manager, objs);
		// The index may equal size(), meaning append at the end.
		assert index <= manager.size() && index >= 0;
		d_actuallyAdded = new ArrayList<V>(objs.size());
		d_index = index;
	}

	public boolean canUndo() { return true; }

	public int getEst() { return Task.SHORT; }

	public void undo() {
		// Only objects that add() accepted are removed, so vetoed or duplicate objects stay
		// untouched.
		removeAll(d_actuallyAdded);
		d_actuallyAdded.clear();
	}

	public void run() {
		// Updates are paused for the whole batch and resumed after it; an exception from add()
		// would leave them paused.
		ADomainObject.pauseUpdates(getManager());
		// The insert point advances only on a successful add, keeping accepted objects contiguous
		// and in input order; from index 3, adding A, B (rejected), C puts A at 3 and C at 4.
		int addIndex = d_index;

		for (V obj: getObjects()) {
			if (add(obj, addIndex)) {
				d_actuallyAdded.add(obj);
				addIndex++;
			}
		}
		ADomainObject.resumeUpdates(getManager());
	}
}
