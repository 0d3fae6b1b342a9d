/*
 * Replaces the selection with every obstruction whose BIM type matches a type carried by the given
 * objects, plus those given objects that are model objects. Undo restores the objects given to the
 * constructor as the selection. Both directions clear and reselect with updates paused.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IModelObj;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.util.AUndoableTask;

public class SelectByBIMTypeTask extends AUndoableTask
{
   private final PyroMod d_mediator;
   private final Collection<? extends IPyroObject> d_selObjs;

   public SelectByBIMTypeTask(PyroMod pyMod, Collection<? extends IPyroObject> objs)
   {
      d_mediator = pyMod;
      // A read-only view rather than a copy, so later changes to the caller's collection show
      // through in undo.
      d_selObjs = Collections.unmodifiableCollection(objs);
   }

   @Override
   public void run()
   {
      d_mediator.pauseUpdates();

      Set<IModelObj> initModelObjs = d_selObjs.stream().
            filter(o -> o instanceof IModelObj).
            map(o -> (IModelObj) o).
            collect(Collectors.toSet());

      // UNKNOWN is excluded, so objects without a known type add no matches; they stay selected
      // only because they are added back directly.
      Set<BIMType> typesToSelect = initModelObjs.stream().
            filter(obj -> !obj.getBIMType().equals(BIMType.UNKNOWN)).
            map(obj -> obj.getBIMType()).
            collect(Collectors.toSet());

      Set<IModelObj> toSelect = new HashSet<>();

      // select obstructions with the same type
      toSelect.addAll(d_mediator.getObstructions().flatten().stream().
            filter(obj -> typesToSelect.contains(obj.getBIMType())).
            collect(Collectors.toSet()));
      // Non-model objects from the original selection are left out of the new selection.
      toSelect.addAll(initModelObjs);

      d_mediator.getSelectionModel().clearSelection();
      d_mediator.getSelectionModel().selectAll(toSelect);
      d_mediator.resumeUpdates();
   }

   @Override
   public void undo()
   {
      d_mediator.pauseUpdates();
      d_mediator.getSelectionModel().clearSelection();
      d_mediator.getSelectionModel().selectAll(d_selObjs);
      d_mediator.resumeUpdates();
   }
}
