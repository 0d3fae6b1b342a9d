/*
 * Keeps an element's settings in a string-keyed map that the constructor seeds with defaults and
 * that setProp updates, raising changedEvt only on a real change. Four properties can hold model
 * objects: TO_NODE, MESH_ID, VENT_FFIELD and FLOW_FIELD_ID. They are reported as weak
 * dependencies. Replacing any of them is handed to MultiKeyReplTask together with the live map. A
 * static diff helper compares two Pers objects key by key and returns the keys whose values
 * differ.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Door extends NamedPyroObject implements IDirectDependent {
	
	static final long serialVersionUID = 1L;
	
    private Map<String, Object> d_props = new HashMap<String, Object>();
    
    public Door(String name) {
        super(name);
        setDefaults(this);
    }
    
    public static void setDefaults(Door obj) {
        obj.setProp("FYI", null);
        obj.setProp("XYZ", null);
        obj.setProp("MESH_ID", null);
        obj.setProp("IOR", 0);
        obj.setProp("TO_NODE", null);
        obj.setProp("EXIT_SIGN", Boolean.FALSE);
        obj.setProp("KEEP_XY", Boolean.FALSE);
        obj.setProp("VENT_FFIELD", null);
        obj.setProp("FLOW_FIELD_ID", null);
        obj.setProp("RGB", null);
        obj.setProp("TIME_OPEN", null);
        obj.setProp("TIME_CLOSE", null);
        // XB defaults to six zero lengths in metres, each a separate UnitDouble instance.
        obj.setProp("XB", new UnitDouble[] {
            new UnitDouble(0.0, SI.METER),
            new UnitDouble(0.0, SI.METER),
            new UnitDouble(0.0, SI.METER),
            new UnitDouble(0.0, SI.METER),
            new UnitDouble(0.0, SI.METER),
            new UnitDouble(0.0, SI.METER)
        });
    }

    /**
     * Returns a list of property keys for which the given persons have inequal
     * values.
     */
    public static Collection<String> diff(Collection<String> props, Pers first, Pers second) {
        
        // A HashSet, so the returned keys have no order and a key listed twice in props is
        // reported once.
        Collection<String> diffs = new HashSet<String>();
        
    	for (String prop : props) {
            if (!theUtil.equal(first.getProp(prop), second.getProp(prop))) {
                diffs.add(prop);
            }
        }
        
    	return diffs;
    }

    public Object getProp(String key) { 
        assert !"ID".equals(key);
        // With assertions enabled, ID and COLOR are refused here and in setProp.
        assert !"COLOR".equals(key);
        return d_props.get(key);
    }

    public Map<String, Object> getProps() { 
        return d_props; 
    }

    public void setProp(String key, Object value) {
        assert !"ID".equals(key);
        assert !"COLOR".equals(key);
        // The map and changedEvt are touched only when theUtil.equal says the new value differs
        // from the stored one.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    public void takeDepSnapshot(DepList deps) {
        // Each of the four values is cast to IPyroObject. A value of another type stored under one
        // of these keys fails here with ClassCastException.
        deps.add(DLink.WEAK, (IPyroObject)getProp("TO_NODE"),
                             (IPyroObject)getProp("MESH_ID"),
                             (IPyroObject)getProp("VENT_FFIELD"),
                             (IPyroObject)getProp("FLOW_FIELD_ID"));
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    	
    	// Passes this door and its live d_props map, not a copy, along with the old and
    	// replacement objects.
    	return new MultiKeyReplTask(this, d_props, old, replacement);
    }
}
