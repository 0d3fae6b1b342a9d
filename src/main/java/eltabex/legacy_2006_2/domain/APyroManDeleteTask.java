package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This class implements an abstract task that removes
 * objects from an <code>IPyroManager</code>.
 *
 */
abstract public class APyroManDeleteTask<K,V extends IPyroObject>
	extends APyroManOpTask<K,V> {

	/**
	 * Add an object to the manager.
	 *
	 * @return true if successful (i.e., not a duplicate)
	 * @param od
	 */
	abstract protected boolean add(V od);

	/**
	 * Remove an object from the manager.
	 *
	 * @return true if successful
	 * @param od
	 */
	abstract protected boolean remove(V od);


	/**
	 * Holds only the objects remove() reported as removed, in removal order.
	 */
	private final Collection<V> d_actuallyRemoved;

	/**
	 * Construct a task that will remove the specified
	 * objects from the specified {@link IPyroManager}
	 * when it is run.
	 *
	 * @param manager entity manager
	 * @param objs objects to delete
	 *
	 */
	public APyroManDeleteTask(
			IPyroManager<K,V> manager,
			Collection<? extends V> objs) {
		super(manager, objs);
		d_actuallyRemoved = new ArrayList<V>(objs.size());
	}

	/**
	 * Return the objects that were actually removed so far.
	 *
	 * @return
	 */
	protected Collection<V> getActuallyRemoved() {
		return d_actuallyRemoved;
	}

	public boolean canUndo() { return true; }

	public int getEst() { return Task.SHORT; }

	public void undo() {
		ADomainObject.pauseUpdates(getManager());
		for (V obj: d_actuallyRemoved) {
			// Only objects that really left the manager are re-added; their original positions are
			// not restored.
			add(obj);
		}
		d_actuallyRemoved.clear();
		ADomainObject.resumeUpdates(getManager());
	}

	public void run() {
		ADomainObject.pauseUpdates(getManager());
		for (V obj: getObjects()) {
			// Objects absent from the manager or vetoed are skipped and are not re-added on undo.
			if (remove(obj)) {
				d_actuallyRemoved.add(obj);
			}
		}
		ADomainObject.resumeUpdates(getManager());
	}

}
