/*
 * Holds a named object's settings in a string-keyed map with defaults, including a zero-meter XB
 * array and a KNOWN_DOOR_PROBS map from objects to probabilities. On deserialization, entries with
 * a null or zero probability are dropped, and a map left empty is replaced by null. Dependencies
 * are the mesh, PERS_ID and flow field plus every key of KNOWN_DOOR_PROBS, all weak. Replacing an
 * Exit goes to KnownExitReplTask for that map, while any other replacement goes to
 * MultiKeyReplTask.
 */
package eltabex.domain.evac;

import java.io.IOException;
import java.io.ObjectInputStream;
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

public class Entr extends NamedPyroObject implements IDirectDependent, IEvacObj
{
	private Map<String,Object> d_props = new HashMap<>();
	
	public Entr(String name)
	{
		super(name);
		setDefaults(this);
	}
	
	/**
	 * Remove known doors with a null or zero probability.
	 */
	private void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException
	{
		// The fields, including the property map, must be restored before any property can be
		// read.
		ois.defaultReadObject();
		Map<NamedPyroObject,Double> knownDoorProbs = (Map<NamedPyroObject,Double>)getProp("KNOWN_DOOR_PROBS");
		if (knownDoorProbs != null) {
			// Iterates over a copy of the keys, because removing entries while walking the map's
			// own key set could throw ConcurrentModificationException.
			Collection<NamedPyroObject> keys = new HashSet<>(knownDoorProbs.keySet());
			for (NamedPyroObject key : keys) {
				// The null test comes first, so a null Double is never unboxed; for example
				// {a=0.5, b=0.0, c=null} is left as {a=0.5}.
				if (knownDoorProbs.get(key) == null || knownDoorProbs.get(key) == 0.0)
					knownDoorProbs.remove(key);
			}
			// If nothing survives, say from {b=0.0}, the property becomes null, the same as the
			// default; this goes through setProp and so fires changedEvt.
			if (knownDoorProbs.isEmpty())
				setProp("KNOWN_DOOR_PROBS",null);
		}
	}
	
	public static void setDefaults(Entr obj) 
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
		obj.setProp("IOR",0);
		obj.setProp("MAX_FLOW",null);
		obj.setProp("MAX_HUMANS",null);
		obj.setProp("TIME_START",null);
		obj.setProp("TIME_STOP",null);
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
		deps.add(DLink.WEAK,(IPyroObject)getProp("MESH_ID"),(IPyroObject)getProp("PERS_ID"),(IPyroObject)getProp("FLOW_FIELD_ID"));
		// Unlike Evac, every key is linked here, even one whose probability is null or zero.
		Map<NamedPyroObject,Double> knownDoorProbs = (Map<NamedPyroObject,Double>)getProp("KNOWN_DOOR_PROBS");
		if (knownDoorProbs != null) {
			for (Map.Entry<NamedPyroObject,Double> entry : knownDoorProbs.entrySet())
				deps.add(DLink.WEAK,entry.getKey());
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
