package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Represents a PyroObjectManager in which there is a well-defined ordering.
 *  
 * @param <K>
 *            The class of the keys to look up objects in this manager.
 * @param <V>
 *            The class of the objects stored by this object.
 */
public interface IOrderedPyroManager<K, V extends IPyroObject> extends IPyroManager<K, V> {

	/**
	 * Returns the index of this IPyroObject within the manager.
	 * 
	 * @param obj -
	 *            the object to look up
	 * @return the index it resides in the manager at.
	 */
	public int indexOf(V obj);

	/**
	 * Returns a Task that adds <code>obj</code> to the Manager at the
	 * specified <code>index</code>.
	 * 
	 * @param obj -
	 *            the object to add
	 * @param index -
	 *            the index to put it in
	 * @return a Task that adds obj to the manager
	 */
	public Task taskAdd(V obj, int index);

	/**
	 * Returns a Task that adds each object in the Collection to this manager
	 * at successive positions starting at <code>startIndex</code>.
	 * 
	 * @param objs -
	 *            the objects to add
	 * @param startIndex -
	 *            the index to put the first object in
	 * @return a Task that adds <code>objs</code> to the manager
	 */
	public Task taskAddAll(Collection<? extends V> objs, int startIndex);
}
