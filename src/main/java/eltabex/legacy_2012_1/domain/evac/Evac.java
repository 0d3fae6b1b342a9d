/*
 * Holds an element's settings in a string-keyed map. The constructor seeds the defaults and then
 * sets the given Pers as PERS_ID. setProp raises changedEvt only on a real change. The dependency
 * snapshot reports PERS_ID as a required link. MESH_ID, FLOW_FIELD_ID and each object with a
 * non-null, non-zero weight in KNOWN_DOOR_PROBS are reported as weak links. Replacing an Exit goes
 * to KnownExitReplTask on KNOWN_DOOR_PROBS, and anything else goes to MultiKeyReplTask.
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

public class Evac extends NamedPyroObject implements IDirectDependent {
    
    static final long serialVersionUID = 1L;
 
    private Map<String, Object> d_props = new HashMap<String, Object>();

    public Evac(String name, Pers type) {
        super(name);
        setDefaults(this);
        // Must run after setDefaults, which resets PERS_ID to null. Swapping the two lines would
        // drop the given type.
        setProp("PERS_ID", type);
    }
    
    public static void setDefaults(Evac obj) {
        obj.setProp("FYI", null);
        // XB defaults to six zero lengths in metres.
        obj.setProp("XB", new UnitDouble[] { new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER) });
        obj.setProp("MESH_ID", null);
        obj.setProp("NUMBER_INITIAL_PERSONS", 0);
        obj.setProp("PERS_ID", null);
        obj.setProp("ANGLE", null);
        obj.setProp("AVATAR_RGB", null);
        obj.setProp("FLOW_FIELD_ID", null);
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
        // Stores the value and raises changedEvt only when theUtil.equal finds it different from
        // the current one.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    @SuppressWarnings("unchecked")
	public void takeDepSnapshot(DepList deps) {
        deps.add(DLink.WEAK, (IPyroObject)getProp("MESH_ID"),
                             (IPyroObject)getProp("FLOW_FIELD_ID"));
        // PERS_ID is the only property reported as REQUIRED. Mesh, flow field and known doors are
        // weak links.
        deps.add(DLink.REQUIRED, (IPyroObject)getProp("PERS_ID"));
        // The generic part of the cast is unchecked, so wrong key or value types surface only
        // inside the loop.
        Map<NamedPyroObject, Double> knownDoorProbs = (Map<NamedPyroObject, Double>)getProp("KNOWN_DOOR_PROBS");
        if (knownDoorProbs != null) {
            for (Map.Entry<NamedPyroObject, Double> entry : knownDoorProbs.entrySet()) {
                // Skips null and zero weights, compared numerically after unboxing. Example:
                // {A=0.5, B=0.0} links only A.
                if ((entry.getValue() != null) && (entry.getValue() != 0.0)) {
                    deps.add(DLink.WEAK, entry.getKey());
                }
            }
        }
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // An Exit may be a key of KNOWN_DOOR_PROBS, so it gets the map-editing task. Any other
        // type uses the multi-key task.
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
