/*
 * Holds an element's settings in a string-keyed map with defaults set at construction. setProp
 * stores a value and raises changedEvt only when it differs from the current one. The dependency
 * snapshot reports MESH_ID, PERS_ID and FLOW_FIELD_ID, plus each object in KNOWN_DOOR_PROBS with a
 * non-null, non-zero weight, all as weak links. For replacement, an Exit goes to KnownExitReplTask
 * aimed at KNOWN_DOOR_PROBS, and anything else goes to MultiKeyReplTask with the live map.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.HashMap;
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

public class Entr extends NamedPyroObject implements IDirectDependent {
    
    static final long serialVersionUID = 1L;

    private Map<String, Object> d_props = new HashMap<String, Object>();

    public Entr(String name) {
        super(name);
        setDefaults(this);
    }
    
    public static void setDefaults(Entr obj) {
        obj.setProp("FYI", null);
        // XB defaults to six zero lengths in metres.
        obj.setProp("XB", new UnitDouble[] { new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER) });
        obj.setProp("MESH_ID", null);
        obj.setProp("PERS_ID", null);
        obj.setProp("IOR", 0);
        obj.setProp("MAX_FLOW", null);
        obj.setProp("MAX_HUMANS", null);
        obj.setProp("TIME_START", null);
        obj.setProp("TIME_STOP", null);
        obj.setProp("AVATAR_RGB", null);
        obj.setProp("FLOW_FIELD_ID", null);
        // Stays null until a map from objects to Double weights is set. takeDepSnapshot reads it
        // with that type.
        obj.setProp("KNOWN_DOOR_PROBS", null);
    }

    public Object getProp(String key) { 
        assert !"ID".equals(key);
        assert !"AVATAR_COLOR".equals(key);
        // With assertions enabled, ID, AVATAR_COLOR and KNOWN_DOOR_NAMES are refused here and in
        // setProp.
        assert !"KNOWN_DOOR_NAMES".equals(key);
        return d_props.get(key);
    }

    public Map<String, Object> getProps() { 
    	return d_props; 
    }

    public void setProp(String key, Object value) {
        assert !"ID".equals(key);
        assert !"AVATAR_COLOR".equals(key);
        assert !"KNOWN_DOOR_NAMES".equals(key);
        // Only a value that theUtil.equal reports as different is stored and announced through
        // changedEvt.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    @SuppressWarnings("unchecked")
	public void takeDepSnapshot(DepList deps) {
        deps.add(DLink.WEAK, (IPyroObject)getProp("MESH_ID"),
                             (IPyroObject)getProp("PERS_ID"),
                             (IPyroObject)getProp("FLOW_FIELD_ID"));
        
        // The generic part of this cast is unchecked, so a map with other key or value types fails
        // only later, inside the loop.
        Map<NamedPyroObject, Double> knownDoorProbs = (Map<NamedPyroObject, Double>)getProp("KNOWN_DOOR_PROBS");
        if (knownDoorProbs != null) {
            for (Map.Entry<NamedPyroObject, Double> entry : knownDoorProbs.entrySet()) {
                // Null and zero weights are skipped. The Double is unboxed for the numeric test,
                // so both 0.0 and -0.0 count as zero. Example: {A=0.5, B=0.0, C=null} links only
                // A.
                if ((entry.getValue() != null) && (entry.getValue() != 0.0)) {
                    deps.add(DLink.WEAK, entry.getKey());
                }
            }
        }
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // An Exit can sit inside the KNOWN_DOOR_PROBS map, so it gets the task that edits that
        // map. Every other type goes through the generic multi-key task.
        if (old instanceof Exit)
        {
            return new KnownExitReplTask(this, d_props, "KNOWN_DOOR_PROBS", old, replacement);
        }
        else
        {
            return new MultiKeyReplTask(this, d_props, old, replacement);
        }
    }
}
