package eltabex.legacy_2006_2.domain;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Presents the objects of type T below one root composite as a manager collection. Adding and most
 * other operations are passed on to the root.
 */
public class FDSObjectManager<T extends FDSObject> implements IPyroManager<T,T> {
	private boolean d_deep;
	private final FDSComposite d_root;
	private final Class<T> d_type;
	
	/**
	 * The count is cached the first time size() runs and is never invalidated, so later additions
	 * or removals do not change it.
	 */
	private int d_size = -1;
	
	public FDSObjectManager(FDSComposite root, boolean deep, Class<T> type) {
		d_root = root;
		d_deep = deep;
		d_type = type;
	}
	
	public Collection<? extends T> toCollection() {
		return new PyroCollection<T>(this);
	}
	
	public boolean contains(T key) {
		return contains(d_root, key, d_deep);
	}
	
	private static boolean contains(FDSComposite root, FDSObject o, boolean deep) {
		// Checks the direct children first, then, when deep, recurses only into children that are
		// composites.
		if (root.contains(o)) return true;
		if (deep) for (FDSObject child : root.toCollection())
			if (child instanceof FDSComposite && contains((FDSComposite)child, o, deep))
				return true;
		return false;
	}
	
	public boolean containsAll(Collection<? extends T> keys) {
		return APyroDomainManager.containsAll(this, keys);
	}

	public T get(T key) { return null; } //lookup by key is not supported

	public int size() {
		if (d_size == -1) {
			d_size = 0;
			Iterator<? extends T> it = iterator();
			while (it.hasNext()) {
				d_size++;
				it.next();
			}
		}
		return d_size;
	}

	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@SuppressWarnings("unchecked")
	public T[] toArray() {
		// The array is created with the runtime class d_type so that the generic cast holds; its
		// length comes from the cached size.
		T [] result = (T [])Array.newInstance(d_type, size());
		return toArray(result);
	}
	
	public T[] toArray(T[] array) {
		int index=0;
		// A caller-supplied array shorter than the number of objects will overflow.
		for (T o : this)
			array[index++] = o;
		return array;
	}

	public Iterator<T> iterator() {
		return new FDSObjectTypeIterator<T>(d_root, d_deep, d_type);
	}

	public Class<T> getVClass() {
		return d_type;
	}

	public Class<T> getKClass() {
		return d_type;
	}

	public boolean canMakeUnique(T pyroObject) {
		return d_root.canMakeUnique(pyroObject);
	}

	public String describeObject(T pyroObject) {
		return d_root.describeObject(pyroObject);
	}

	public Task taskAdd(T pyroObject) {
		return d_root.taskAdd(pyroObject);
	}

	public Task taskAddAll(Collection<? extends T> pyroObjects) {
		return d_root.taskAddAll(pyroObjects);
	}

	public Task taskMakeUnique(T pyroObject) {
		return d_root.taskMakeUnique(pyroObject);
	}

	public void addDomain(PyroMod owner) {
		d_root.addDomain(owner);
	}

	public void removeDomain(PyroMod owner) {
		d_root.removeDomain(owner);
	}

	public Set<PyroMod> getDomains() {
		return d_root.getDomains();
	}

	public Task taskRemove(T pyroObject, T replacement) {
		// Wraps single objects in lists; a null replacement still becomes a one-element list, so
		// the branch that expects replacements is taken.
		return taskRemoveAll(new VectorFromArray<T>(pyroObject), new VectorFromArray<T>(replacement));
	}

	public Task taskRemoveAll(final List<T> pyroObjects, final List<T> replacements) {
		return new CompositeTask<PyroMod>(d_root.getDomains()) {
			protected void queueBeginRuntimeTasks() {
				// With no replacement list, each object is just removed from its parent; objects
				// that have no parent are skipped.
				if (replacements == null) {
					for (FDSObject obj : pyroObjects) {
						FDSComposite parent = obj.getParent();
						if (parent != null) addTask(parent.taskRemove(obj, null));
					}
				} else {
					// The replacements are paired with the objects by position, so both lists must
					// have the same length.
					assert replacements.size() == pyroObjects.size();
					Iterator<T> replIt = replacements.iterator();
					for (FDSObject obj : pyroObjects) {
						FDSObject replacement = replIt.next();
						FDSComposite parent = obj.getParent();
						if (parent != null) addTask(parent.taskRemove(obj, replacement));
					}
				}
			}
		};
	}
}
