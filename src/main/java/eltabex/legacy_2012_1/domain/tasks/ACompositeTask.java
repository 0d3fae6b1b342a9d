/*
 * Base for tasks that act on a group of IPyroObject values: the constructors store the group,
 * getObjects returns it as a collection, and the update helpers pause and resume the domain of the
 * first object. Subclasses supply run from Task.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public abstract class ACompositeTask<V extends IPyroObject>
		implements
			Task
{
	private final Object d_objs;
	
	
	public ACompositeTask(V ... objs)
	{
		this(Arrays.asList(objs));
	}
	public ACompositeTask(Collection<? extends V> objs)
	{
		// A single object is stored as is. Any other size, zero included, is copied into an
		// ArrayList, and getObjects tells the two cases apart by that type.
		d_objs = objs.size() == 1 ? objs.iterator().next() : new ArrayList<V>(objs);
	}
	
	@SuppressWarnings("unchecked")
	public Collection<? extends V> getObjects()
	{
		return (d_objs instanceof ArrayList ? (ArrayList<V>)d_objs : Collections.<V>singletonList((V)d_objs));
	}
	
	protected PyroMod getDomain()
	{
		return (getObjects().isEmpty() ? null : getObjects().iterator().next().getDomain());
	}
	protected void pauseUpdates()
	{
		PyroMod domain = getDomain();
		if (domain != null) domain.pauseUpdates();
	}
	protected void resumeUpdates()
	{
		PyroMod domain = getDomain();
		if (domain != null) domain.resumeUpdates();
	}
}
