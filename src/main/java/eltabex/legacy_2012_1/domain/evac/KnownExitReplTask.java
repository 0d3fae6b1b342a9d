/*
 * Undoably moves one object's probability entry in a map over to a replacement object. The map is
 * not held directly; run and undo each look it up in a property map under the given key. run saves
 * both prior values in fields so undo can put them back, so undo relies on a preceding run. Both
 * steps end by firing changedEvt on the owning object.
 */
package eltabex.legacy_2012_1.domain.evac;

import java.util.Map;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

public class KnownExitReplTask extends AUndoableTask {
  private final IPyroObject d_obj;
  private final Map<String, Object> d_props;
  private final String d_knownDoorProbsKey;
  private final IPyroObject d_old;
  private final IPyroObject d_replacement;
  private Double d_oldVal;
  private Double d_replVal;

  public KnownExitReplTask(IPyroObject keyObj,
      Map<String, Object> props, String knownDoorProbsKey, IPyroObject old,
      IPyroObject replacement) {
    d_obj = keyObj;
    d_props = props;
    d_knownDoorProbsKey = knownDoorProbsKey;
    d_old = old;
    d_replacement = replacement;
  }

  @Override
  public void run() {
    @SuppressWarnings("unchecked")
    Map<NamedPyroObject, Double> knownDoorProbs =
      (Map<NamedPyroObject, Double>) d_props.get(d_knownDoorProbsKey);
    assert knownDoorProbs != null;
    // If d_old had no entry, d_oldVal is null and the replacement keeps its own value, if any.
    d_oldVal = knownDoorProbs.remove(d_old);
    if (d_replacement != null) {
      d_replVal = knownDoorProbs.get(d_replacement);
      // If both values exist they are summed. Example: old 0.2 and replacement 0.3 leave the
      // replacement at 0.5, while old 0.2 with no replacement entry gives 0.2.
      Double newVal = d_oldVal == null ? d_replVal
        : d_replVal != null
        ? Double.valueOf(d_replVal.doubleValue() + d_oldVal.doubleValue())
        : d_oldVal;
      knownDoorProbs.put((NamedPyroObject) d_replacement, newVal);
    }
    d_obj.changedEvt();
  }

  @Override
  public void undo() {
    @SuppressWarnings("unchecked")
    Map<NamedPyroObject, Double> knownDoorProbs =
      (Map<NamedPyroObject, Double>) d_props.get(d_knownDoorProbsKey);
    assert knownDoorProbs != null;
    knownDoorProbs.put((NamedPyroObject) d_old, d_oldVal);
    if (d_replacement != null) {
      // A replacement that had no entry before run has its entry removed, which returns the map to
      // its earlier set of keys.
      if (d_replVal == null) knownDoorProbs.remove(d_replacement);
      else knownDoorProbs.put((NamedPyroObject) d_replacement, d_replVal);
    }
    d_obj.changedEvt();
  }
}
