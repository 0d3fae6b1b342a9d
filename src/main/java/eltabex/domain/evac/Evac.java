/*
 * Holds a named object's settings in a string-keyed map, seeded with defaults and then given the
 * Pers passed to the constructor as PERS_ID. setProp writes the value and fires changedEvt only
 * for a real change. PERS_ID is the one required dependency, while the mesh, the flow field and
 * each KNOWN_DOOR_PROBS key with a non-null, nonzero probability are weak. Replacing an Exit uses
 * KnownExitReplTask on KNOWN_DOOR_PROBS; other replacements use MultiKeyReplTask.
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

public class Evac extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Evac(String name,Pers type)
	{
		super(name);
		setDefaults(this);
		// Must follow setDefaults, which sets PERS_ID to null; in the other order the given type
		// would be overwritten.
		setProp("PERS_ID",type);
	}
	
	public static void setDefaults(Evac obj) 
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
		obj.setProp("NUMBER_INITIAL_PERSONS",0);
		obj.setProp("PERS_ID",null);
		obj.setProp("ANGLE",null);
		obj.setProp("AVATAR_RGB",null);
		obj.setProp("FLOW_FIELD_ID",null);
		obj.setProp("KNOWN_DOOR_PROBS",null);
	}
	
	public Object getProp(String key) 
	{
		assert !"ID".equals(key);
		assert !"AVATAR_COLOR".equals(key);
		assert !"KNOWN_DOOR_NAMES".equals(key);
		return d_props.get(key);
	}
	
	public void setProp(String key,Object value) 
	{
		assert !"ID".equals(key);
		assert !"AVATAR_COLOR".equals(key);
		assert !"KNOWN_DOOR_NAMES".equals(key);
		if(!theUtil.equal(d_props.get(key),value)) {
			d_props.put(key,value);
			changedEvt();
		}
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		deps.add(DLink.WEAK,(IPyroObject)getProp("MESH_ID"),(IPyroObject)getProp("FLOW_FIELD_ID"));
		// PERS_ID is linked as REQUIRED while the rest are WEAK, the only required link among
		// these classes.
		deps.add(DLink.REQUIRED,(IPyroObject)getProp("PERS_ID"));
		Map<NamedPyroObject,Double> knownDoorProbs = (Map<NamedPyroObject,Double>)getProp("KNOWN_DOOR_PROBS");
		if (knownDoorProbs != null) {
			for (Map.Entry<NamedPyroObject,Double> entry : knownDoorProbs.entrySet()) {
				// Null is checked before the unboxing comparison, so entries like {x=0.0} or
				// {x=null} add no link, while {x=0.3} does.
				if (entry.getValue() != null && entry.getValue() != 0.0)
					deps.add(DLink.WEAK,entry.getKey());
			}
		}
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {};
	
	@Override
	public Task taskReplaceDep(IPyroObject old,IPyroObject replacement) 
	{
		if (old instanceof Exit)
			return new KnownExitReplTask(this,d_props,"KNOWN_DOOR_PROBS",old,replacement);
		else
			return new MultiKeyReplTask(this,d_props,old,replacement);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep,Collection<Object> changes) 
	{
		return EmptyTask.INSTANCE;
	}
	
	static final long serialVersionUID = 1L;
}
