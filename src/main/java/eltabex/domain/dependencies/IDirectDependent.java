package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.Task;

/**
 * An object that reports the objects it depends on directly, and can have those references
 * replaced or updated.
 */
public interface IDirectDependent {

	/** Adds every object this object depends on to deps, each with the kind of its link. */
	public void takeDepSnapshot(DepList deps);

	/**
	 * Removes from objs the candidates that cannot replace old in this object. A null entry stands
	 * for "no replacement" and is kept where clearing the reference is allowed.
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs);

	/** Returns a task that replaces references to old with replacement, or clears them when replacement is null. */
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement);

	/**
	 * Returns a task that brings this object up to date after dep changed, or
	 * {@link thunderheadeng.util.EmptyTask#INSTANCE} when there is nothing to do.
	 */
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes);
}
