package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Manages a keyed collection of IPyroObjects.
 * 
 * @param <K>
 *            The class of the keys to look up objects in this manager.
 * @param <V>
 *            The class of the objects stored by this object.
 */
public interface IPyroManager<K, V extends IPyroObject> extends Iterable<V>, IDomainObject<PyroMod> {

	/**
	 * Returns a Task that adds <code>obj</code> to this manager.
	 * 
	 * @param obj
	 *            the object to add
	 * @return a Task that adds obj to the manager
	 */
	public Task taskAdd(V obj);

	/**
	 * Returns a Task that adds each object in the Collection to this manager.
	 * 
	 * @param objs
	 *            the objects to add
	 * @return a Task that adds <code>objs</code> to the manager
	 */
	public Task taskAddAll(Collection<? extends V> objs);

	/**
	 * Removes an object and adds another.
	 * 
	 * @param obj
	 *            the object to remove
	 * @param replacementObj
	 *            the object to add
	 * @return the Task that will do this
	 */
	public Task taskRemove(V obj, V replacementObj);

	/**
	 * Removes a Collection of objects and adds others.
	 * 
	 * @param obj
	 *            the objects to remove
	 * @param replacementObj
	 *            the objects to add
	 * @return the Task that will do this
	 */
	public Task taskRemoveAll(List<V> obj, List<V> replacementObj);

	/**
	 * Whether or not the manager has an object with the given key.
	 * 
	 * @param key
	 * @return true if an object with the given key is present
	 */
	public boolean contains(K key);

	/**
	 * @param keys
	 *            The collection of keys to check.
	 * @return {@code true} if all keys in keys are present in this manager.
	 */
	public boolean containsAll(Collection<? extends K> keys);

	/**
	 * Retrieves the object for the given key.
	 * 
	 * @param key
	 * @return the object with the specified key
	 */
	public V get(K key);

	/**
	 * Retrieves an object in this manager equal to the passed object (typically
	 * one of a prototype).
	 * 
	 * @param protoObj
	 *            An object equal to an object in this manager.
	 * @return The object in this manager
	 */
	public V get(V protoObj);

	/**
	 * Tests whether or not a uniqueness operation would change an object.
	 * 
	 * @param forObj
	 * @return true if this object can be made unique
	 */
	public boolean canMakeUnique(V forObj);

	/**
	 * Returns a Task which makes forObj unique by changing it in some way.
	 * 
	 * @param forObj
	 * @return A Task that will make forObj unique.
	 */
	public Task taskMakeUnique(V forObj);

	/**
	 * Returns an human-readable description of the object.
	 * 
	 * @param obj
	 *            the object to describe
	 * @return its human-readable description
	 */
	public String describeObject(V obj);

	/**
	 * @return the number of IPyroObjects this manager manages.
	 */
	public int size();

	/**
	 * @return True if this Manager contains no objects
	 */
	public boolean isEmpty();

	/**
	 * @return An array of IPyroObjects contained by the manager.
	 */
	public V[] toArray();

	/**
	 * Follows the Collection.toArray(T[]) contract: the given array is filled if it is large
	 * enough; otherwise a new array is returned.
	 */
	public V[] toArray(V[] array);

	/**
	 * Gives the runtime class of the values, which the generic parameter alone cannot supply after
	 * erasure.
	 */
	public Class<V> getVClass();
	/**
	 * Gives the runtime class of the keys, for the same reason.
	 */
	public Class<K> getKClass();

	/**
	 * Returns the managed objects as a Collection. IsofList returns a new PyroCollection over
	 * itself.
	 */
	public Collection<? extends V> toCollection();
}
