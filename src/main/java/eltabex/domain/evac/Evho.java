/*
 * Stores a named object's settings in a string-keyed map seeded with defaults: a zero-meter XB
 * array and null MESH_ID, PERS_ID and EVAC_ID. setProp fires changedEvt only when a value actually
 * changes. Those three ID properties are its weak dependencies, and any replacement is handed to
 * MultiKeyReplTask together with the live property map.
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
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Evho extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Evho(String name)
	{
		super(name);
		setDefaults(this);
	}
	
	public static void setDefaults(Evho obj) 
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
		obj.setProp("MESH_ID",null);
		obj.setProp("PERS_ID",null);
		obj.setProp("EVAC_ID",null);
	}
	
	public Object getProp(String key) 
	{
		// With assertions enabled only the ID key is rejected, fewer keys than Entr and Evac
		// guard.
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
		// Each ID property is cast to IPyroObject, so it must hold such an object or null rather
		// than a plain name.
		deps.add(DLink.WEAK,(IPyroObject)getProp("MESH_ID"),(IPyroObject)getProp("PERS_ID"),(IPyroObject)getProp("EVAC_ID"));
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {};
	
	@Override
	public Task taskReplaceDep(IPyroObject old,IPyroObject replacement) 
	{
		// The map is passed by reference, so the task acts on this object's stored properties
		// directly.
		return new MultiKeyReplTask(this,d_props,old,replacement);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep,Collection<Object> changes) 
	{
		return EmptyTask.INSTANCE;
	}
	
	static final long serialVersionUID = 1L;
}
