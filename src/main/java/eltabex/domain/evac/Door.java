/*
 * Keeps a named object's settings in a string-keyed map seeded with defaults, including a
 * six-element XB array of zero-meter values. setProp stores a value and fires changedEvt only when
 * it differs from the current one. Four properties, TO_NODE, MESH_ID, VENT_FFIELD and
 * FLOW_FIELD_ID, are reported as weak dependencies. Replacing any dependency is delegated to
 * MultiKeyReplTask, which receives this object together with its live property map.
 */
package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Door extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Door(String name)
	{
		super(name);
		setDefaults(this);
	}
	
	public static void setDefaults(Door obj) 
	{
		obj.setProp("FYI",null);
		obj.setProp("XYZ",null);
		obj.setProp("MESH_ID",null);
		obj.setProp("IOR",0);
		obj.setProp("TO_NODE",null);
		obj.setProp("EXIT_SIGN",Boolean.FALSE);
		obj.setProp("KEEP_XY",Boolean.FALSE);
		obj.setProp("VENT_FFIELD",null);
		obj.setProp("FLOW_FIELD_ID",null);
		obj.setProp("RGB",null);
		obj.setProp("TIME_OPEN",null);
		obj.setProp("TIME_CLOSE",null);
		// XB defaults to six coordinates, each 0.0 in SI meters, so readers of a fresh object get
		// a full array to work with.
		obj.setProp("XB",new UnitDouble[]{
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER),
			new UnitDouble(0.0,SI.METER)
		});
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
		assert !"COLOR".equals(key);
		return d_props.get(key);
	}
	
	public void setProp(String key,Object value) 
	{
		assert !"ID".equals(key);
		assert !"COLOR".equals(key);
		if(!theUtil.equal(d_props.get(key),value)) {
			d_props.put(key,value);
			changedEvt();
		}
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		// All four lookups are cast to IPyroObject, so each of these keys must hold such an object
		// or null, or the snapshot throws ClassCastException.
		deps.add(DLink.WEAK,(IPyroObject)getProp("TO_NODE"),(IPyroObject)getProp("MESH_ID"),(IPyroObject)getProp("VENT_FFIELD"),(IPyroObject)getProp("FLOW_FIELD_ID"));
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {};
	
	@Override
	public Task taskReplaceDep(IPyroObject old,IPyroObject replacement) 
	{
		// Hands over the map itself rather than a copy, so any change the task makes lands
		// directly in this object's properties.
		return new MultiKeyReplTask(this,d_props,old,replacement);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep,Collection<Object> changes) 
	{
		return EmptyTask.INSTANCE;
	}
	
	static final long serialVersionUID = 1L;
}
