/*
 * Reads walk the tree with FDSObjectTypeIterator, deep or shallow as d_deep says, while adds,
 * uniqueness checks, descriptions and domain membership go straight to the root. Removal instead
 * builds a CompositeTask that removes each object through its own parent, with an optional
 * replacement paired by position. size, isEmpty and both toArray forms each start a new walk, so
 * they see the tree as it is at that call.
 */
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
 * Presents the objects of one type held under an FDSComposite as a manager; changes are delegated to the
 * composite.
 */
public class FDSObjectManager<T extends FDSObject> implements IPyroManager<T, T> {

	/**
	 * Decides whether contains and iteration descend into nested composites.
	 */
	private boolean d_deep;
	private final FDSComposite d_root;
	private final Class<T> d_type;
	/**
	 * The count is found by a full iteration on each call of size(), so later adds or removes are
	 * reflected in it.
	 */
	private int d_size = -1;

	public FDSObjectManager(final FDSComposite root, final boolean deep, final Class<T> type) {
		d_root = root;
		d_deep = deep;
		d_type = type;
	}

	@Override
	public Collection<? extends T> toCollection() {
		return new PyroCollection<T>(this);
	}

	@Override
	public boolean contains(final T key) {
		return contains(d_root, key, d_deep);
	}

	/**
	 * Checks the root's direct members first, then, in deep mode, searches each child composite
	 * depth-first and stops at the first match.
	 */
	private static boolean contains(final FDSComposite root, final FDSObject o, final boolean deep) {
		if (root.contains(o)) {
			return true;
		}

		if (deep == true) {
			for (FDSObject child : root.toCollection()) {
				// Try again for children.
				if (child instanceof FDSComposite && contains((FDSComposite) child, o, deep) == true) {
					return true;
				}
			}
		}

		// If the recursive routine found it, we have already returned true.
		return false;
	}

	@Override
	public boolean containsAll(final Collection<? extends T> keys) {
		return APyroDomainManager.containsAll(this, keys);
	}

	@Override
	public T get(final T key) {
		return null;
	}

	@Override
	public int size() {
		d_size = -1;
		if (d_size == -1) {
			d_size = 0;
			for (T o : this) {
				++d_size;
			}
		}
		return d_size;
	}

	@Override
	public boolean isEmpty() {
		// Takes only one step of the iterator instead of a full count.
		return !iterator().hasNext();
	}

	@Override
	public T[] toArray() {
		@SuppressWarnings("unchecked")
		T[] a = (T[]) Array.newInstance(d_type, size());
		return toArray(a);
	}

	@Override
	public T[] toArray(final T[] array) {
		int index = 0;
		// array must have room for every object the iterator yields, and it is filled from index 0
		// and returned as is.
		for (T o : this) {
			array[index++] = o;
		}
		return array;
	}

	@Override
	public Iterator<T> iterator() {
		return new FDSObjectTypeIterator<T>(d_root, d_deep, d_type);
	}

	@Override
	public Class<T> getVClass() {
		return d_type;
	}

	@Override
	public Class<T> getKClass() {
		return d_type;
	}

	@Override
	public boolean canMakeUnique(final T pyroObject) {
		return d_root.canMakeUnique(pyroObject);
	}

	@Override
	public String describeObject(final T pyroObject) {
		return d_root.describeObject(pyroObject);
	}

	@Override
	public Task taskAdd(final T pyroObject) {
		return d_root.taskAdd(pyroObject);
	}

	@Override
	public Task taskAddAll(final Collection<? extends T> pyroObjects) {
		return d_root.taskAddAll(pyroObjects);
	}

	@Override
	public Task taskMakeUnique(final T pyroObject) {
		return d_root.taskMakeUnique(pyroObject);
	}

	@Override
	public void addDomain(final PyroMod domain) {
		d_root.addDomain(domain);
	}

	@Override
	public void removeDomain(final PyroMod domain) {
		d_root.removeDomain(domain);
	}

	@Override
	public Set<PyroMod> getDomains() {
		return d_root.getDomains();
	}

	@Override
	public Task taskRemove(final T pyroObject, final T replacement) {
		// Wraps the object and its replacement as one-element lists so taskRemoveAll does the
		// work.
		return taskRemoveAll(new VectorFromArray<T>(pyroObject), new VectorFromArray<T>(replacement));
	}

	@Override
	public Task taskRemoveAll(final List<T> pyroObjects, final List<T> replacements) {
		// The task spans the root's domains, and parents are looked up inside
		// queueBeginRuntimeTasks, not when the task is built.
		return new CompositeTask<PyroMod>(d_root.getDomains()) {

			@Override
			protected void queueBeginRuntimeTasks() {
				if (replacements == null) {
					for (FDSObject obj : pyroObjects) {
						FDSComposite parent = obj.getParent();
						// Objects with no parent are skipped.
						if (parent != null) {
							addTask(parent.taskRemove(obj, null));
						}
					}
				}
				else {
					// Replacements pair with objects by position, and the length check runs only
					// when assertions are enabled.
					assert replacements.size() == pyroObjects.size();
					Iterator<T> replIt = replacements.iterator();
					for (FDSObject obj : pyroObjects) {
						FDSObject replacement = replIt.next();
						FDSComposite parent = obj.getParent();
						if (parent != null) {
							addTask(parent.taskRemove(obj, replacement));
						}
					}
				}
			}
		};
	}

}
