/*
 * Observes event batches and reacts only to changes for one domain class: when objects of that
 * class were added or removed, or a selection change was recorded for it, the subclass receives
 * that class's current selection, flattened from the domain's selection model.
 */
package eltabex.legacy_2012_1.util;

import java.util.Collection;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.Events;
import eltabex.legacy_2012_1.thunderheadeng.util.IEventObserver;
import eltabex.legacy_2012_1.thunderheadeng.util.IEventRecord;

public abstract class ASelectionChangedListener<T extends IPyroObject> implements IEventObserver {

  private final PyroMod d_domain;
  private final Class<T> d_clazz;

  @SuppressWarnings("unchecked")
  public ASelectionChangedListener(PyroMod domain, Class<T> clazz) {
    d_domain = domain;
    d_clazz = clazz;
  }

  protected abstract void updateSelection(Collection<T> selection);

  @Override
  public void update(Events events) {
    IEventRecord<T> changes = events.getEvents(d_clazz);
    // Other kinds of change to this class do not trigger an update.
    if (changes.hasAddedObjs() || changes.hasRemovedObjs() ||
      changes.containsChange(PyroMod.EVT_SEL)) {
      updateSelection(d_domain.getSelectionModel().flatten(d_clazz));
    }
  }
}
