package eltabex.legacy_2012_1.domain.dependencies;

import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * An object that reports the objects it depends on directly, and can have those references
 * replaced.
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
}
