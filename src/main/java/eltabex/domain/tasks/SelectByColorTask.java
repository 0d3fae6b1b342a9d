/*
 * Selects every obstruction, flattened to AFDSObject, that shares at least one color with any of
 * the given objects, replacing the current selection. Undo restores the given objects as the
 * selection. The given objects are copied at construction, so undo sees the list as it was then.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.AFDSObject;

import thunderheadeng.util.ATask;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectByColorTask extends ATask
{
   private final PyroMod d_mediator;
   private final Collection<? extends AFDSObject> d_selObjs;

   public SelectByColorTask(PyroMod med, Collection<? extends AFDSObject> objs)
   {
      super(true);
      d_mediator = med;
      d_selObjs = new ArrayList<>(objs);
   }

   @Override
   public void run()
   {
      d_mediator.pauseUpdates();

      Set<IPyroObject> toSelect = new LinkedIdentityHashSet<>();
      Set<Color> selColors = new HashSet<>();
      // Objects with no colors add nothing to this set, and obstructions with no colors are never
      // selected.
      for(AFDSObject obj : d_selObjs)
         Collections.addAll(selColors, obj.getColors());

      Collection<AFDSObject> objs = d_mediator.getObstructions().flatten(AFDSObject.class);
      for(AFDSObject obj : objs)
         for(Color c : obj.getColors())
            if(selColors.contains(c))
            {
               // Stop at the first matching color; the identity set also keeps each object once.
               toSelect.add(obj);
               break;
            }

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
