/*
 * Stores an element's settings in a string-keyed property map that the constructor fills with
 * defaults and that setProp changes, raising changedEvt only when a value really differs. TO_NODE
 * is the one property it reports to the dependency system. The undoable task it returns for a
 * dependency replacement rewrites that same key. A static diff helper compares two Pers objects
 * key by key.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Corr extends NamedPyroObject implements IDirectDependent {

    static final long serialVersionUID = 1L;
    
    /**
     * Holds every property value. getProps hands out this same map, so writes made through it skip
     * the equality check and raise no changedEvt.
     */
    private Map<String, Object> d_props = new HashMap<String, Object>();

    public Corr(String name) {
        super(name);
        // Defaults go through setProp, so they take the same change-check path as later edits.
        setDefaults(this);
    }

    public static void setDefaults(Corr obj) {
        obj.setProp("FYI", null);
        obj.setProp("MAX_HUMANS_INSIDE", 0);
        obj.setProp("TO_NODE", null);
        obj.setProp("XB1", null);
        obj.setProp("XB2", null);
        obj.setProp("FAC_SPEED", 1.0);
        obj.setProp("EFF_LENGTH", null);
    }

    /**
     * Returns a list of property keys for which the given persons have inequal
     * values.
     */
    public static Collection<String> diff(Collection<String> props, Pers first, Pers second) {
        
        // A HashSet, so the result has no order and a differing key appears once even if props
        // lists it twice.
        Collection<String> diffs = new HashSet<String>();
        
    	for (String prop : props) {
            if (!theUtil.equal(first.getProp(prop), second.getProp(prop))) {
                diffs.add(prop);
            }
        }
        
    	return diffs;
    }

    public Object getProp(String key) { 
        // With assertions enabled, asking for ID or XB fails here, and setProp refuses the same
        // two keys.
        assert !"ID".equals(key);
        assert !"XB".equals(key);
        return d_props.get(key); 
    }

    public Map<String, Object> getProps() { 
        return d_props; 
    }

    public void setProp(String key, Object value) {
        assert !"ID".equals(key);
        assert !"XB".equals(key);
        // Stores only a value that theUtil.equal reports as different, so setting the current
        // value again raises no changedEvt.
        if (!theUtil.equal(d_props.get(key), value)) {
            d_props.put(key, value);
            changedEvt();
        }
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        IPyroObject toNode = (IPyroObject)getProp("TO_NODE");
        // Reports whatever TO_NODE currently holds as a weak link.
        deps.add(DLink.WEAK, toNode);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {

        // run sets TO_NODE to replacement and undo sets it to old. Both go through setProp, so
        // each raises changedEvt when the value actually changes.
        return new AUndoableTask() {

            public void run() {
                Corr.this.setProp("TO_NODE", replacement);
            }

            public void undo() {
                Corr.this.setProp("TO_NODE", old);
            }
        };
    }
}
