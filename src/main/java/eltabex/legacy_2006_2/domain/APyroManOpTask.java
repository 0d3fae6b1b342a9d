package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Vector;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * This class implements an abstract base for manager operations.
 * <p>
 * There are many operations that add, remove, clear or otherwise operate
 * on one/many entities to one Manager back end.  This class implements
 * a base-class that stores the original manager and the objects to
 * operate on.
 *
 */
abstract public class APyroManOpTask<K,V extends IPyroObject> implements Task {
	/** the original objects (stored internally for undo/redo) */
	private final Collection<? extends V> d_objs;

	/** original manager */
	private final IPyroManager<K,V> d_manager;


	/**
	 * Creates a manager operation for a single object.
	 *
	 * @param manager manager to act upon
	 * @param obj object to act upon
	 */
	public APyroManOpTask(
			IPyroManager<K,V> manager,
			V obj) {
		// Wraps one object into a list so both constructors share the collection path.
		this(manager, new VectorFromArray<V>(obj));
	}

	/**
	 * Creates a manager operation for objects.
	 *
	 * @param manager manager to act upon
	 * @param objs objects to act upon
	 */
	public APyroManOpTask(
			IPyroManager<K,V> manager,
			Collection<? extends V> objs) {
		// A copy is taken so later changes to the caller's collection do not alter what run or
		// undo act on.
		d_objs = new Vector<V>(objs);
		d_manager = manager;
	}

	/**
	 * @return objects passed in constructor, to be operated on.
	 */
	public Collection<? extends V> getObjects() { return d_objs; }
	/**
	 * @return manager passed in constructor.
	 */
	public IPyroManager<K,V> getManager() { return d_manager; }
}
