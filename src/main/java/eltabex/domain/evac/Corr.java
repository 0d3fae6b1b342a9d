/*
 * Holds a named object's settings as string-keyed values in one map, seeded with defaults in the
 * constructor. Every write goes through setProp, which stores the value and fires changedEvt only
 * when it differs from the current one. TO_NODE is the only property reported as a dependency, and
 * the replacement task swaps exactly that property, with undo restoring the captured old object.
 */
package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Corr extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Corr(String name)
	{
		super(name);
		// Runs after super(name) and the field initializer, so d_props already exists when the
		// defaults go through setProp.
		setDefaults(this);
	}
	
	public static void setDefaults(Corr obj) 
	{
		obj.setProp("FYI",null);
		obj.setProp("MAX_HUMANS_INSIDE",0);
		obj.setProp("TO_NODE",null);
		obj.setProp("XB1",null);
		obj.setProp("XB2",null);
		obj.setProp("FAC_SPEED",1.0);
		obj.setProp("EFF_LENGTH",null);
	}
	
	/**
	 * Return the subset of specified props for which p1 and p2 differ.
	 */
	public static Collection<String> diff(Collection<String> props,Pers p1,Pers p2)
	{
		Collection<String> diffs = new HashSet<>();
		for(String prop : props) {
			if(!theUtil.equal(p1.getProp(prop),p2.getProp(prop))) {
				diffs.add(prop);
			}
		}
		return diffs;
	}
	
	public Object getProp(String key) 
	{
		assert !"ID".equals(key);
		assert !"XB".equals(key);
		return d_props.get(key);
	}
	
	public void setProp(String key,Object value) 
	{
		assert !"ID".equals(key);
		assert !"XB".equals(key);
		// Unchanged values are skipped, so re-setting a property to what it already holds raises
		// no change event.
		if(!theUtil.equal(d_props.get(key),value)) {
			d_props.put(key,value);
			changedEvt();
		}
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		// The cast needs TO_NODE to hold an IPyroObject or null; any other stored value throws
		// ClassCastException here.
		IPyroObject toNode = (IPyroObject)getProp("TO_NODE");
		deps.add(DLink.WEAK,toNode);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {};
	
	@Override
	public Task taskReplaceDep(final IPyroObject old,final IPyroObject replacement) 
	{
		// run and undo set TO_NODE from the captured arguments, so undo puts back old even if
		// TO_NODE was changed again after run.
		return new AUndoableTask() {
			@Override
			public void run() 
			{
				setProp("TO_NODE",replacement);
			}
			@Override
			public void undo() 
			{
				setProp("TO_NODE",old);
			}
		};
	}
	
	@Override
	public Task taskUpdateDep(final IPyroObject dep,final Collection<Object> changes) 
	{
		return EmptyTask.INSTANCE;
	}
	
	static final long serialVersionUID = 1L;
}
