package eltabex.domain.evac;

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

/**
 * Evacuation exit whose settings live in a string-keyed property map; object-valued entries double
 * as weak dependency links.
 */
public class Exit extends NamedPyroObject implements IDirectDependent, IEvacObj {
  static final long serialVersionUID = 1l;
  private Map<String, Object> d_props = new HashMap<String, Object>();

  public Exit(String name) {
    super(name);

    // Every known key is put into the map here, so getProp returns null for unset keys rather than
    // the key simply being absent.
    setDefaults(this);
  }
  public static void setDefaults(Exit e) {
    e.setProp("MESH_ID", null);
    e.setProp("XYZ", null);
    e.setProp("IOR", 0);
    e.setProp("COUNT_ONLY", Boolean.FALSE);
    e.setProp("VENT_FFIELD", null);
    e.setProp("FLOW_FIELD_ID", null);
    e.setProp("RGB", null);
    e.setProp("TIME_OPEN", null);
    e.setProp("TIME_CLOSE", null);
    // XB holds six lengths, all starting at 0 m.
    e.setProp("XB", new UnitDouble[]{new UnitDouble(0, SI.METER),
        new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER),
        new UnitDouble(0, SI.METER)});

  }

  /**
   * Compute differences between two Pers
   *
   * @param propKeys list of keys to compare
   * @param p1 a Pers
   * @param p2 a Pers
   * @return any keys whose value differs between the two Pers
   */
  public static Collection<String> diff(Collection<String> propKeys, Pers p1, Pers p2) {
    // A set, so a key named twice in propKeys is reported at most once; an empty propKeys gives an
    // empty result.
    Collection<String> diffs = new HashSet<String>();
    for (String prop : propKeys) {
      if (!theUtil.equal(p1.getProp(prop), p2.getProp(prop))) {
        diffs.add(prop);
      }
    }
    return diffs;
  }

  //--------------------------------------------------------------------------
  // Property access:
  //--------------------------------------------------------------------------

  /** Get the value of the given evac door property */
  public Object getProp(String propKey) {
    // ID and COLOR are held by the named object itself, not by this map.
    assert (!"ID".equals(propKey));
    assert (!"COLOR".equals(propKey));

    return d_props.get(propKey);
  }

  /** Set the value of the given evac door property */
  public void setProp(String propKey, Object propVal) {
    assert (!"ID".equals(propKey));
    assert (!"COLOR".equals(propKey));

    // Setting an equal value stores nothing and fires no change event, so repeated sets do not
    // churn listeners.
    if (!theUtil.equal(d_props.get(propKey), propVal)) {
        d_props.put(propKey, propVal);
        changedEvt();
    }
  }

  
  
  //--------------------------------------------------------------------------
  // IDirectDependent
  //--------------------------------------------------------------------------
  /** Take a snapshot of the objects that this object depends on */
  @Override
  public void takeDepSnapshot(DepList out_sources) {
    // Weak links to whatever objects are stored under these keys; each value must be an
    // IPyroObject or null, or the cast fails.
    out_sources.add(DLink.WEAK,
        (IPyroObject) getProp("MESH_ID"),(IPyroObject) getProp("VENT_FFIELD"),(IPyroObject) getProp("FLOW_FIELD_ID"));
  }
  /** Remove objects that cannot be used to replace {@code old} */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> out_objects) {}
  /** Get a task to replace {@code old} with {@code replacement} */
  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    // Every map entry holding the old object by identity is swapped, however many keys refer to
    // it.
    return new MultiKeyReplTask(this, d_props, old, replacement);
  }

  /**
   * Changes inside a dependency need no update here, so nothing is done.
   */
  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes){
     return EmptyTask.INSTANCE;
  }

}
