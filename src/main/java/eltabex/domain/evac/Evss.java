/*
 * Keeps a named object's settings in a string-keyed map whose defaults are a zero-meter XB array
 * and heights, factors of 1.0 for FAC_V0_UP, FAC_V0_DOWN and FAC_V0_HORI, and an ESC_SPEED of zero
 * meters per second. setProp fires changedEvt only on a real change. MESH_ID is the single
 * dependency reported, so taskReplaceDep can rewrite that property without checking which object
 * is being replaced.
 */
package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Evss extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Evss(String name)
	{
		super(name);
		setDefaults(this);
	}
	
	public static void setDefaults(Evss obj) 
	{
		obj.setProp("FYI",null);
		obj.setProp("XB",new UnitDouble[]{
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER)
		});
		obj.setProp("IOR",0);
		obj.setProp("MESH_ID",null);
		obj.setProp("HEIGHT",new UnitDouble(0.0,SI.METER));
		obj.setProp("HEIGHT0",new UnitDouble(0.0,SI.METER));
		obj.setProp("FAC_V0_UP",1.0);
		obj.setProp("FAC_V0_DOWN",1.0);
		obj.setProp("FAC_V0_HORI",1.0);
		// The unit is built as meters divided by seconds, so the default speed carries a velocity
		// unit rather than a bare number.
		obj.setProp("ESC_SPEED",new UnitDouble(0.0,SI.METER.divide(SI.SECOND)));
	}
	
	public Object getProp(String key) 
	{
		assert !"ID".equals(key);
		return d_props.get(key);
	}
	
	public void setProp(String key,Object value) 
	{
		assert !"ID".equals(key);
		if(!theUtil.equal(d_props.get(key),value)) {
			d_props.put(key,value);
			changedEvt();
		}
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		Object mesh = getProp("MESH_ID");
		// MESH_ID is expected to hold a mesh object or null; the cast fails for anything else.
		deps.add(DLink.WEAK,(IPyroObject)mesh);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {};
	
	@Override
	public Task taskReplaceDep(final IPyroObject old,final IPyroObject replacement) 
	{
		// run sets MESH_ID to replacement and undo sets it back to the captured old, not to any
		// value set after the task ran.
		return new AUndoableTask() {
			@Override
			public void run() 
			{
				setProp("MESH_ID",replacement);
			}
			
			@Override
			public void undo() 
			{
				setProp("MESH_ID",old);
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
