package eltabex.domain.evac;

import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Replace or remove an object in the {@code KNOWN_DOOR_PROBS} associations.
 * 
 * <p> This is used, e.g. to keep associations between exits and {@code KNOWN_DOOR_PROBS} up to date.
 */
public class KnownExitReplTask extends AUndoableTask {
  private final IPyroObject d_obj;
  private final Map<String, Object> d_props;
  private final String d_knownDoorProbsKey;
  private final IPyroObject d_old, d_replacement;
  private Double d_oldVal, d_replVal;
  
  public KnownExitReplTask(IPyroObject obj, Map<String, Object> props, String knownDoorProbsKey, 
	      IPyroObject old, IPyroObject repl){
    d_obj = obj;
    d_props = props;
    d_knownDoorProbsKey = knownDoorProbsKey;
    d_old = old;
    d_replacement = repl;
  }
  @Override
  public void run() {
    @SuppressWarnings("unchecked")
    Map<NamedPyroObject, Double> knownDoorProbs = (Map<NamedPyroObject, Double>) d_props.get(d_knownDoorProbsKey);
    assert knownDoorProbs != null;

    // The old value is kept for undo; it is null if old had no entry.
    d_oldVal = knownDoorProbs.remove(d_old);
    if (d_replacement != null){
      // Map any entries to the replacement instead:
      d_replVal = knownDoorProbs.get(d_replacement);
      // When both objects have entries their values are summed; for example 0.25 on old and 0.5 on
      // the replacement leaves 0.75 on the replacement.
      Double newVal = (d_replVal == null) ? d_oldVal : (d_oldVal == null) ? d_replVal : Double.valueOf(d_replVal + d_oldVal);
      // If neither had an entry, d_oldVal is null and the replacement gets a null value.
      knownDoorProbs.put((NamedPyroObject)d_replacement, newVal);
    }

    // An empty association map is stored as null rather than as an empty map.
    if (knownDoorProbs.isEmpty()){
      // Empty => set to null
      d_props.put(d_knownDoorProbsKey, null);
    }
    d_obj.changedEvt();
  }
  @Override
  public void undo() {
    // run may have replaced an emptied map with null, so a fresh insertion-ordered map is created
    // before old is restored.
    if (d_props.get(d_knownDoorProbsKey) == null){
      d_props.put(d_knownDoorProbsKey, new LinkedHashMap<NamedPyroObject, Double>());
    }
    @SuppressWarnings("unchecked")
    Map<NamedPyroObject, Double> knownDoorProbs = (Map<NamedPyroObject, Double>) d_props.get(d_knownDoorProbsKey);
    // Old goes back even if run found no entry for it, in which case it now maps to null.
    knownDoorProbs.put((NamedPyroObject)d_old, d_oldVal);
    if (d_replacement != null){
      // If the replacement had no entry before run, its key is removed rather than set back to
      // null.
      if (d_replVal == null){
        knownDoorProbs.remove(d_replacement);
      }else{
        knownDoorProbs.put((NamedPyroObject)d_replacement, d_replVal);
      }
    }
    d_obj.changedEvt();
  }
}
