/*
 * Undoably swaps an object reference for a replacement in every entry of a property map that holds
 * it. run finds the keys by identity (==), not equals, and caches them. It then writes the
 * replacement into each key and fires changedEvt once. undo writes the old object back into the
 * same keys.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class MultiKeyReplTask extends AUndoableTask {
  private final IPyroObject d_obj;
  private final Map<String, Object> d_props;
  private final IPyroObject d_old;
  private final IPyroObject d_replacement;
  private String[] d_replKeys = null;

  public MultiKeyReplTask(IPyroObject obj,
                          Map<String, Object> props,
                          IPyroObject old,
                          IPyroObject replacement)
  {
    d_obj = obj;
    d_props = props;
    d_old = old;
    d_replacement = replacement;
  }

  @Override
  public void run() {
    if (d_replKeys == null) {
      List<String> replKeys = new ArrayList<String>();
      for (Map.Entry<String, Object> entry : d_props.entrySet()) {
        if (entry.getValue() == d_old)
          replKeys.add(entry.getKey());
      }
      d_replKeys = replKeys.toArray(new String[replKeys.size()]);
    }
    setKeys(d_replacement);
  }

  @Override
  public void undo() {
    setKeys(d_old);
    // Clearing the cache makes a later run rescan the map, so it acts on whichever keys hold the
    // old object at that time.
    d_replKeys = null;
  }
  
  protected void setKeys(IPyroObject newObj) {
    assert d_replKeys != null;
    for (String key : d_replKeys) {
      d_props.put(key, newObj);
    }
    d_obj.changedEvt();
  }
}
