package eltabex.domain.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Base of the bridge objects: they depend strongly on the objects they link, so removing one of
 * them removes the bridge too.
 */
public abstract class ABridgeObj extends APyroObject implements IBridgeObj, IDirectDependent {
	static final long serialVersionUID = 1;

	@Override
	public void takeDepSnapshot(DepList deps) {
		List<IPyroObject> objs = new ArrayList<>();
		getBridgedObjects(objs);
		// STRONG links, so deleting any bridged object deletes this bridge as well. DepList drops
		// null entries.
		deps.add(DLink.STRONG, objs);
	}

	/**
	 * A linked object can only be replaced by one of the same type.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Keeps null and the candidates matching the runtime class of old, not just the declared
		// type T.
		Util.keepIfNullOr(objs, old.getClass());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// No reference is swapped. A strongly linked bridge is deleted along with its object, not
		// relinked.
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;	// nothing to update
	}
}
