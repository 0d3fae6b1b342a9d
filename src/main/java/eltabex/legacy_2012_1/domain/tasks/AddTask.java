/*
 * Undoable addition of objects to one parent composite. Run adds them in order and undo removes
 * them from last to first, each pass wrapped in a pause and a resume of the domain's updates.
 * Subclasses reach the parent and the domain through getParent and getDomain.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class AddTask<V extends IPyroObject>
	extends
		AUndoableTask
{
	private final Object d_objs;
	private final Composite<V> d_parent;
	
	
	public AddTask(Composite<?> parent, V ... objs)
	{
		this(parent, Arrays.asList(objs));
	}
	public AddTask(Composite<?> parent, Collection<? extends V> objs)
	{
		d_parent = (Composite<V>)parent;
		// One object is stored on its own and any other count as an ArrayList copy; getObjects
		// wraps a lone object in a one-element list.
		d_objs = objs.size() == 1 ? objs.iterator().next() : new ArrayList<V>(objs);
	}
	
	
	@SuppressWarnings("unchecked")
	public List<? extends V> getObjects()
	{
		return (d_objs instanceof ArrayList ? (ArrayList<V>)d_objs : Arrays.<V>asList((V)d_objs));
	}
	
	protected PyroMod getDomain()
	{
		return d_parent.getDomain();
	}
	protected Composite<V> getParent()
	{
		return d_parent;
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
	
	public void undo()
	{
		pauseUpdates();
		List<? extends V> objs = getObjects();
		for (int i=objs.size()-1; i>=0; i--) remove(d_parent, objs.get(i));
		resumeUpdates();
	}
	public void run()
	{
		pauseUpdates();
		for (V obj : getObjects()) add(d_parent, obj);
		resumeUpdates();
	}
	
	protected void remove(Composite<V> parent, V obj)
	{
		d_parent.remove(obj);
	}
	protected void add(Composite<V> parent, V obj)
	{
		// The assert checks that the parent's add reported success; with assertions enabled, a
		// false result throws AssertionError.
		boolean added = d_parent.add(obj);
		assert added;
	}
}
