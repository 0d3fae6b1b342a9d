/*
 * Holds one exit's settings as a string-keyed property map, which the constructor fills with
 * defaults. setProp stores a value and fires changedEvt only when theUtil.equal says it differs
 * from the current entry. With assertions enabled, getProp and setProp both reject the keys ID and
 * COLOR. The objects held under MESH_ID, VENT_FFIELD and FLOW_FIELD_ID are reported as DLink.WEAK
 * dependencies. Replacing a dependency is handed to a MultiKeyReplTask, which rewrites whichever
 * map entries hold it.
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

public class Exit extends NamedPyroObject implements IDirectDependent {
  static final long serialVersionUID = 1;

  /**
   * setDefaults first fills this map with Integers, Booleans, a UnitDouble array and nulls; the
   * dependency keys later hold domain objects.
   */
  private Map<String, Object> d_props = new HashMap<String, Object>();

  // Construct an exit with the specified name
  public Exit(String name) {
    super(name);
    setDefaults(this);
  }

  public static void setDefaults(Exit exit) {
    exit.setProp("MESH_ID", null);
    exit.setProp("XYZ", null);
    exit.setProp("IOR", 0);
    exit.setProp("COUNT_ONLY", Boolean.FALSE);
    exit.setProp("VENT_FFIELD", null);
    exit.setProp("FLOW_FIELD_ID", null);
    exit.setProp("RGB", null);
    exit.setProp("TIME_OPEN", null);
    exit.setProp("TIME_CLOSE", null);
    // XB holds six coordinates, each a separate zero-metre UnitDouble, so no two slots share one
    // object.
    exit.setProp("XB", new UnitDouble[] {
        new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER),
        new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER),
        new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER) });
  }

  public static Collection<String> diff(Collection<String> props,
      Pers a, Pers b) {
    Collection<String> diffs = new HashSet<String>();
    for (String prop : props)
      if (!theUtil.equal(a.getProp(prop), b.getProp(prop)))
        diffs.add(prop);
    return diffs;
  }

  public Object getProp(String key) {
    assert !"ID".equals(key);
    assert !"COLOR".equals(key);
    return d_props.get(key);
  }
  
  public Map<String, Object> getProps() {
    // Returns the backing map itself, so writes through it skip the equality check and changedEvt.
    return d_props;
  }
  
  public void setProp(String key, Object value) {
    assert !"ID".equals(key);
    assert !"COLOR".equals(key);
    if (!theUtil.equal(d_props.get(key), value)) {
      d_props.put(key, value);
      changedEvt();
    }
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    // The casts mean these three keys may hold only IPyroObject instances or null; any other value
    // throws ClassCastException here.
    deps.add(DLink.WEAK, (IPyroObject) getProp("MESH_ID"),
        (IPyroObject) getProp("VENT_FFIELD"),
        (IPyroObject) getProp("FLOW_FIELD_ID"));
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,
      Set<T> objs) {
  }

  @Override
  public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
    // The task scans the whole map by identity, so it also rewrites keys other than the three
    // snapshot keys if they hold dep.
    return new MultiKeyReplTask(this, d_props, dep, replacement);
  }
}
