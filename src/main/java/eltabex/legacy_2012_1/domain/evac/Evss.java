/*
 * Keeps an element's settings in a string-keyed map whose defaults include zero heights in metres,
 * three factors of 1.0 and a zero speed in metres per second. setProp raises changedEvt only when
 * a value really changes. MESH_ID is the single dependency it reports. The undoable replacement
 * task rewrites MESH_ID.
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
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Evss extends NamedPyroObject implements IDirectDependent {
    
    static final long serialVersionUID = 1L;
 
    private Map<String, Object> d_props = new HashMap<String, Object>();

    public Evss(String name) {
        super(name);
        setDefaults(this);
    }
    
    public static void setDefaults(Evss obj) {
        obj.setProp("FYI", null);
        // XB defaults to six zero lengths in metres.
        obj.setProp("XB", new UnitDouble[] { new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER),
                                             new UnitDouble(0.0, SI.METER) });
        obj.setProp("IOR", 0);
        obj.setProp("MESH_ID", null);
        // HEIGHT and HEIGHT0 both start as zero in metres, as separate UnitDouble instances.
        obj.setProp("HEIGHT", new UnitDouble(0.0, SI.METER));
        obj.setProp("HEIGHT0", new UnitDouble(0.0, SI.METER));
        obj.setProp("FAC_V0_UP", 1.0);
        obj.setProp("FAC_V0_DOWN", 1.0);
        obj.setProp("FAC_V0_HORI", 1.0);
        // The unit is metres divided by seconds, built from the SI units.
        obj.setProp("ESC_SPEED", new UnitDouble(0.0, SI.METER.divide(SI.SECOND)));
    }

    public Object getProp(String key) { 
        assert !"ID".equals(key);
        return d_props.get(key);
    }

    public Map<String, Object> getProps() {
        return d_props; 
    }

    public void setProp(String key, Object value) {
        // With assertions enabled, ID is refused here and in getProp.
        assert !"ID".equals(key);
        // Only a value that theUtil.equal reports as different is stored and announced through
        // changedEvt.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    public void takeDepSnapshot(DepList deps) {
        Object mesh = getProp("MESH_ID");
        // The cast throws ClassCastException if MESH_ID holds something other than an IPyroObject.
        deps.add(DLink.WEAK, (IPyroObject)mesh);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {

        // run puts replacement into MESH_ID and undo writes old back, both through setProp so
        // changedEvt fires when the value changes.
        return new AUndoableTask() {

            public void run() {
                Evss.this.setProp("MESH_ID", replacement);
            }

            public void undo() {
                Evss.this.setProp("MESH_ID", old);
            }
        };
    }
}
