/*
 * Keeps an element's settings in a string-keyed map that the constructor fills with defaults.
 * setProp raises changedEvt only when a value actually changes. MESH_ID, PERS_ID and EVAC_ID are
 * reported as weak dependencies, and replacing any of them is delegated to MultiKeyReplTask with
 * the live map.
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

public class Evho extends NamedPyroObject implements IDirectDependent {
    
    static final long serialVersionUID = 1L;
 
    private Map<String, Object> d_props = new HashMap<String, Object>();

    public Evho(String name) {
        super(name);
        setDefaults(this);
    }
    
    public static void setDefaults(Evho obj) {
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
        obj.setProp("EVAC_ID", null);
    }

    public Object getProp(String key) { 
        // With assertions enabled, only the ID key is refused here and in setProp.
        assert !"ID".equals(key);
        return d_props.get(key);
    }

    public Map<String, Object> getProps() {
        return d_props; 
    }

    public void setProp(String key, Object value) {
        assert !"ID".equals(key);
        // An equal value, as judged by theUtil.equal, leaves the map unchanged and raises no
        // changedEvt.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    public void takeDepSnapshot(DepList deps) {
        // Each value is cast to IPyroObject, so a value of another type under these keys throws
        // ClassCastException here.
        deps.add(DLink.WEAK, (IPyroObject)getProp("MESH_ID"),
                             (IPyroObject)getProp("PERS_ID"),
                             (IPyroObject)getProp("EVAC_ID"));
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Hands over the live d_props map, not a copy, with this object and the old and
        // replacement objects.
        return new MultiKeyReplTask(this, d_props, old, replacement);
    }
}
