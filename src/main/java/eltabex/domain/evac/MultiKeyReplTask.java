package eltabex.domain.evac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Replace an object that is referenced by multiple keys.
 * 
 * Used, e.g. to remove dependencies stored in a property map.
 */
public class MultiKeyReplTask extends AUndoableTask {
  /**
   * Matching is by identity, so an equal but distinct object under a key is left alone.
   */
  private final IPyroObject d_obj;
  private final Map<String, Object> d_props;
  private final IPyroObject d_old, d_replacement;
  private String[] d_replKeys = null;
  
  public MultiKeyReplTask(IPyroObject obj, Map<String, Object> props, IPyroObject old, IPyroObject repl){
    d_obj = obj;
    d_props = props;
    d_old = old;
    d_replacement = repl;
  }
  @Override
  public void run() {
    // The keys are found once and kept, so redo sets the same keys even though they now hold the
    // replacement rather than old.
    if (d_replKeys == null){
      // Get a list of all keys containing old
      List<String> replKeys = new ArrayList<String>();
      for (Map.Entry<String, Object> entry : d_props.entrySet()){
        if (entry.getValue() == d_old){
          replKeys.add(entry.getKey());
        }
      }
      // With no matching keys the array is empty and only the change event fires.
      d_replKeys = replKeys.toArray(new String[replKeys.size()]);
    }

    setKeys(d_replacement);
  }
  @Override
  public void undo() {
    // Undo restores old on exactly the keys that run changed.
    setKeys(d_old);
    // Cleared so the next run searches the map again.
    d_replKeys = null;
  }
  /** Set all {@code d_replKeys}, if present, to newObj. */
  protected void setKeys(IPyroObject newObj){
    // Only valid after run has filled the key list.
    assert d_replKeys != null;
    for (String key : d_replKeys){
      d_props.put(key, newObj);
    }
    d_obj.changedEvt();
  }
}
